/*
 * Host-to-Jira conversion, checked without a server. A JiraAdvancedIssue goes through the
 * plug-in's converter for issue type 10001, and the resulting field inputs are flattened by plain
 * into ordinary maps and lists. This lets expectations be written as Map.of and List.of values,
 * which compare by content. The cases cover the description's wiki markup, the shape each data
 * type takes, and which empty values are sent as null and which are left out.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.conversion;

import static org.bravibex.tm.plugin.bugtracker.jiracloud.PluginTestSupport.CONTEXT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jiracloud.com.atlassian.jira.rest.client.api.domain.input.ComplexIssueInputFieldValue;

import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedProject;
import org.bravibex.tm.bugtracker.advanceddomain.FieldValue;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.JiraAdvancedIssue;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.exceptions.NumberConversionException;

class HostToJiraConversionTest {

	private final SquashToJiraCloudEntityConverter converter = CONTEXT.getBean(SquashToJiraCloudEntityConverter.class);

	@Test
	void descriptionGetsPanelsAndTranslatedLabels() throws Exception {
		JiraAdvancedIssue issue = issue();
		// The input carries a title line, a "Description :" label, a step heading between "===="
		// lines, and dashed Action, Expected result and Script headers.
		issue.setDescription("Login fails\nDescription : the page stays blank.\n====\nStep 1\n====\n"
				+ "------------------- Action -------------------\nOpen the page\n"
				+ "---------------- Expected result ----------------\nThe form shows\n"
				+ "--------------- Script ---------------\nlogin.robot");

		// The title and each step become panels with a leading space in their titles. The
		// description label turns italic, the dashed headers turn bold, and a short rule separates
		// the action from the expected result.
		assertEquals("{panel:title= Login fails}\n_Description :_ the page stays blank.\n{panel}{panel:title= Step 1} \n\n"
				+ "*Action*\nOpen the page\n---------- \n *Expected result*\nThe form shows\n*Script*\nlogin.robot\n {panel}",
				fields(issue).get("description"));
	}

	@Test
	void typedFieldsTakeJiraShapes() throws Exception {
		JiraAdvancedIssue issue = issue();
		set(issue, "customfield_10033", "number", "12.5");
		set(issue, "customfield_10032", "option-with-child", "Front end, Cart");
		set(issue, "customfield_10031", "option-array", null).setComposite(
				new FieldValue[] { new FieldValue("10110", "Linux"), new FieldValue("10112", "macOS") });
		set(issue, "customfield_10037", "user-array", "a, ,b");
		set(issue, "timetracking", "timetracking", null).setComposite(
				new FieldValue[] { new FieldValue("originalEstimate", "2h"), new FieldValue("remainingEstimate", "") });
		set(issue, "customfield_10035", "datetime", "2024-06-03 14:30");
		// Dates are converted in Joda's default zone, so it is pinned to UTC for the call and
		// restored in finally, keeping other tests unaffected. Under UTC, "2024-06-03 14:30"
		// becomes "2024-06-03T14:30:00.000+0000".
		DateTimeZone zone = DateTimeZone.getDefault();
		DateTimeZone.setDefault(DateTimeZone.UTC);
		Map<String, Object> fields;
		try {
			fields = fields(issue);
		} finally {
			DateTimeZone.setDefault(zone);
		}

		// The number text becomes a double. "Front end, Cart" splits into a parent value with a
		// child. The blank middle user in "a, ,b" is skipped.
		assertEquals(12.5, fields.get("customfield_10033"));
		assertEquals(Map.of("value", "Front end", "child", Map.of("value", "Cart")), fields.get("customfield_10032"));
		assertEquals(List.of(Map.of("id", "10110"), Map.of("id", "10112")), fields.get("customfield_10031"));
		assertEquals(List.of(Map.of("id", "a"), Map.of("id", "b")), fields.get("customfield_10037"));
		// Time tracking with an original estimate is sent whole, keeping the empty remaining
		// estimate as "".
		assertEquals(Map.of("originalEstimate", "2h", "remainingEstimate", ""), fields.get("timetracking"));
		assertEquals("2024-06-03T14:30:00.000+0000", fields.get("customfield_10035"));
	}

	@Test
	void emptyValuesAreSentAsNullOrLeftOut() throws Exception {
		JiraAdvancedIssue issue = issue();
		set(issue, "customfield_10030", "dropdown_list", "None").setId("-01");
		set(issue, "customfield_10020", "json-array", "Sprint 2").setId("2");
		set(issue, "customfield_10036", "user", "nobody").setId("-1");
		set(issue, "timetracking", "timetracking", null).setComposite(
				new FieldValue[] { new FieldValue("originalEstimate", " "), new FieldValue("remainingEstimate", "") });

		Map<String, Object> fields = fields(issue);

		// The drop-down set to id "-01" must still be sent, with a null value.
		assertTrue(fields.containsKey("customfield_10030"));
		assertNull(fields.get("customfield_10030"));
		// The sprint's option id "2" is sent as a Long.
		assertEquals(2L, fields.get("customfield_10020"));
		// The user with id "-1" is left out rather than sent as null, unlike the drop-down above.
		assertFalse(fields.containsKey("customfield_10036"));
		// Time tracking whose estimates are both blank is left out entirely.
		assertFalse(fields.containsKey("timetracking"));
	}

	/**
	 * Only the project is set. The converter gets the issue type id as an argument instead.
	 */
	private static JiraAdvancedIssue issue() {
		JiraAdvancedIssue issue = new JiraAdvancedIssue();
		AdvancedProject project = new AdvancedProject();
		project.setId("DEMO");
		issue.setProject(project);
		return issue;
	}

	private static FieldValue set(JiraAdvancedIssue issue, String key, String typename, String scalar) {
		FieldValue value = new FieldValue(key, typename, scalar);
		issue.setFieldValue(key, value);
		return value;
	}

	private Map<String, Object> fields(JiraAdvancedIssue issue) throws NumberConversionException {
		Map<String, Object> fields = new HashMap<>();
		// Each field input's value is flattened so its map and list wrappers compare by content.
		converter.squash2jiraIssue(issue, 10001L).getFields().forEach((id, input) -> fields.put(id, plain(input.getValue())));
		return fields;
	}

	private static Object plain(Object value) {
		// Complex values become HashMaps, recursing into members so nested values such as a
		// cascading child flatten too.
		if (value instanceof ComplexIssueInputFieldValue) {
			Map<String, Object> map = new HashMap<>();
			((ComplexIssueInputFieldValue) value).getValuesMap().forEach((key, member) -> map.put(key, plain(member)));
			return map;
		}
		// Lists are flattened element by element. Anything else, such as strings, numbers or null,
		// is kept as it is.
		return value instanceof List ? ((List<?>) value).stream().map(HostToJiraConversionTest::plain).toList() : value;
	}
}
