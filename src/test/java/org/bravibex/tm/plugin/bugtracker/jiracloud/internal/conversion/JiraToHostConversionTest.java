/*
 * Jira-to-host conversion of field metadata, read through a connector from the DEMO project's Bug
 * scheme and indexed by field id. Each check covers a field's widget, data type and ONCHANGE
 * search command, a date format, or the option lists, including the "None" entry given to selects.
 * Alice and Bob are compared because only Alice is expected to get the reporter search.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.conversion;

import static org.bravibex.tm.plugin.bugtracker.jiracloud.PluginTestSupport.ALICE;
import static org.bravibex.tm.plugin.bugtracker.jiracloud.PluginTestSupport.ALICE_TOKEN;
import static org.bravibex.tm.plugin.bugtracker.jiracloud.PluginTestSupport.BOB;
import static org.bravibex.tm.plugin.bugtracker.jiracloud.PluginTestSupport.BOB_TOKEN;
import static org.bravibex.tm.plugin.bugtracker.jiracloud.PluginTestSupport.connector;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.bravibex.tm.bugtracker.advanceddomain.Field;
import org.bravibex.tm.bugtracker.advanceddomain.FieldValue;
import org.bravibex.tm.bugtracker.advanceddomain.InputType;

class JiraToHostConversionTest {

	@Test
	void schemeGivesWidgetsDataTypesOptionsAndSearches() {
		Map<String, Field> bug = bugScheme(ALICE, ALICE_TOKEN);

		// The assignee and epic searches carry the project key. The reporter search does not.
		assertInput(bug, "assignee", "text_field", "user", "searchassignable:DEMO");
		assertInput(bug, "customfield_10014", "text_field", "any", "searchepics:DEMO");
		assertInput(bug, "reporter", "text_field", "user", "searchreporter");
		assertInput(bug, "labels", "free_tag_list", "string-array", null);
		assertInput(bug, "customfield_10032", "cascading_select", "option-with-child", null);
		assertEquals("yyyy-MM-dd", bug.get("duedate").getRendering().getInputType().getConfiguration().get(InputType.FORMAT));
		assertEquals(List.of("10001=Bug"), options(bug.get("issuetype").getPossibleValues()));
		// Select and sprint options begin with a "-1=None" entry ahead of Jira's own options.
		assertEquals(List.of("-1=None", "10100=Blocker", "10101=Major", "10102=Minor"),
				options(bug.get("customfield_10030").getPossibleValues()));
		assertEquals(List.of("-1=None", "1=Sprint 1", "2=Sprint 2", "3=Sprint 0"), options(bug.get("customfield_10020").getPossibleValues()));
		// A cascading field's children sit in the composite of their parent option, here the first
		// one.
		assertEquals(List.of("10121=Login page", "10122=Cart"),
				options(bug.get("customfield_10032").getPossibleValues()[0].getComposite()));
	}

	@Test
	void reporterHasNoSearchWithoutUserPickerPermission() {
		// Bob's account lacks the user-picker permission, so the reporter search disappears while
		// the assignee search stays.
		Map<String, Field> bug = bugScheme(BOB, BOB_TOKEN);

		assertInput(bug, "reporter", "text_field", "user", null);
		assertInput(bug, "assignee", "text_field", "user", "searchassignable:DEMO");
	}

	private static Map<String, Field> bugScheme(String email, String token) {
		// Collectors.toMap throws IllegalStateException if the scheme repeats a field id.
		return connector(email, token).findProject("DEMO").getFieldScheme("issuetype:Bug").stream()
				.collect(Collectors.toMap(Field::getId, Function.identity()));
	}

	private static void assertInput(Map<String, Field> scheme, String id, String widget, String dataType, String onchange) {
		InputType input = scheme.get(id).getRendering().getInputType();
		// The field id is the assertion message, so a failure names the field. An expected null
		// onchange means the configuration holds no ONCHANGE value.
		assertEquals(List.of(widget, dataType), List.of(input.getName(), input.getDataType()), id);
		assertEquals(onchange, input.getConfiguration().get(InputType.ONCHANGE), id);
	}

	private static List<String> options(FieldValue[] values) {
		// Renders each option as "id=scalar" so lists compare in order as plain strings.
		return Arrays.stream(values).map(value -> value.getId() + "=" + value.getScalar()).toList();
	}
}
