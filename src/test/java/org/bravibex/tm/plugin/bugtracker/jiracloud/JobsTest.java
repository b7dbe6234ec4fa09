/*
 * End-to-end tests of the connector against the JIRA fixture of PluginTestSupport: each test calls
 * a connector method as a user with a token, then checks either the returned host entities or what
 * the fixture stored for an issue. Expected values such as project DEMO, its issue types, sprints,
 * options and issues come from that fixture's data, so they change together with it.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud;

import static org.bravibex.tm.plugin.bugtracker.jiracloud.PluginTestSupport.ALICE;
import static org.bravibex.tm.plugin.bugtracker.jiracloud.PluginTestSupport.ALICE_ID;
import static org.bravibex.tm.plugin.bugtracker.jiracloud.PluginTestSupport.ALICE_TOKEN;
import static org.bravibex.tm.plugin.bugtracker.jiracloud.PluginTestSupport.BOB_ID;
import static org.bravibex.tm.plugin.bugtracker.jiracloud.PluginTestSupport.JIRA;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

import jiracloud.org.codehaus.jackson.JsonNode;

import org.bravibex.csp.core.bugtracker.core.BugTrackerNoCredentialsException;
import org.bravibex.csp.core.bugtracker.net.AuthenticationCredentials;
import org.bravibex.csp.core.bugtracker.spi.AdvancedBugTrackerConnector;
import org.bravibex.csp.core.bugtracker.spi.BugTrackerInterfaceDescriptor;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedIssue;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedProject;
import org.bravibex.tm.bugtracker.advanceddomain.DelegateCommand;
import org.bravibex.tm.bugtracker.advanceddomain.Field;
import org.bravibex.tm.bugtracker.advanceddomain.FieldValue;
import org.bravibex.tm.bugtracker.advanceddomain.InputType;
import org.bravibex.tm.bugtracker.definition.Attachment;
import org.bravibex.tm.domain.servers.BasicAuthenticationCredentials;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.JiraAdvancedIssue;
import org.junit.jupiter.api.Test;

class JobsTest {

	/**
	 * Asks PluginTestSupport for a connector on every call, with the ALICE credentials.
	 */
	private static AdvancedBugTrackerConnector alice() {
		return PluginTestSupport.connector(ALICE, ALICE_TOKEN);
	}

	/**
	 * orElseThrow throws NoSuchElementException when no field has that id, so a missing field
	 * fails the test.
	 */
	private static Field field(List<Field> fields, String id) {
		return fields.stream().filter(f -> f.getId().equals(id)).findFirst().orElseThrow();
	}

	/**
	 * Renders each value as "id=scalar", e.g. id "1" and scalar "High" give "1=High", so arrays of
	 * values compare as strings.
	 */
	private static String[] scalars(FieldValue... values) {
		return Arrays.stream(values).map(v -> v.getId() + "=" + v.getScalar()).toArray(String[]::new);
	}

	/**
	 * Same first-match-or-throw rule as field, for the elements of a JSON array.
	 */
	private static JsonNode element(JsonNode array, Predicate<JsonNode> test) {
		return StreamSupport.stream(array.spliterator(), false).filter(test).findFirst().orElseThrow();
	}

	@Test
	void credentialsCheckAcceptsBasicAndRefusesAWrongToken() {
		alice().checkCredentials(new BasicAuthenticationCredentials(ALICE, ALICE_TOKEN.toCharArray()));
		// A wrong token must surface as BugTrackerNoCredentialsException, not as another failure.
		assertThrows(BugTrackerNoCredentialsException.class,
				() -> alice().checkCredentials(new AuthenticationCredentials(ALICE, "wrong-token".toCharArray())));
	}

	@Test
	void projectLookupByKeyAndByIdGivesOneSchemePerIssueTypeWithWidgetsOptionsAndCommands() {
		AdvancedProject byKey = alice().findProject("DEMO");
		assertEquals("DEMO", byKey.getId());
		assertEquals("Demo project", byKey.getName());
		// Comparing as lists makes the order of the scheme keys part of the check, not only their
		// names.
		assertEquals(List.of("issuetype:Bug", "issuetype:Task"), List.copyOf(byKey.getSchemes().keySet()));
		List<Field> bug = byKey.getFieldScheme("issuetype:Bug");
		Field priority = field(bug, "priority");
		assertEquals(InputType.DROPDOWN_LIST, priority.getRendering().getInputType().getName());
		// Priority is an optional dropdown, so the converter puts the "-1" none option, the
		// CloudEntityMapping no-value id, ahead of Jira's allowed values.
		assertArrayEquals(new String[] { "-1=None", "1=High", "2=Medium", "3=Low" }, scalars(priority.getPossibleValues()));
		// The sprint options follow the order in which the sprints are fetched, not their ids:
		// "Sprint 0" comes last.
		assertArrayEquals(new String[] { "-1=None", "1=Sprint 1", "2=Sprint 2", "3=Sprint 0" },
				scalars(field(bug, "customfield_10020").getPossibleValues()));
		// The assignee search is bound to the project key, as built by DelegateCommands.
		assertEquals("searchassignable:DEMO", field(bug, "assignee").getRendering().getInputType().getConfiguration().get(InputType.ONCHANGE));

		AdvancedProject byId = alice().findProjectById("10000");
		assertEquals("DEMO", byId.getId());
		// Lookup by numeric id must reach the same project; only the scheme names are compared.
		assertEquals(byKey.getSchemes().keySet(), byId.getSchemes().keySet());
	}

	@Test
	void reportTemplateTakesTheFirstSchemeWithEmptyValuesAndThePrefilledReporter() {
		AdvancedIssue template = (AdvancedIssue) alice().createReportIssueTemplate("Demo project");
		assertEquals("DEMO", template.getProject().getId());
		assertEquals("issuetype:Bug", template.getCurrentScheme());
		// The template holds one entry per field of the first scheme, all empty except the
		// reporter.
		assertEquals(template.getProject().getFieldScheme("issuetype:Bug").size(), template.getFieldValues().size());
		template.getFieldValues().forEach((id, value) -> {
			if (id.equals("reporter")) {
				assertEquals("Alice Admin", value.getScalar());
			} else {
				// The field id is the failure message, so a wrongly prefilled field is named.
				assertNull(value, id);
			}
		});
	}

	@Test
	void issueCreationSendsTheFilledTemplateConverted() {
		JiraAdvancedIssue issue = (JiraAdvancedIssue) alice().createReportIssueTemplate("Demo project");
		issue.setCurrentScheme("issuetype:Bug");
		// Every empty value becomes "-1", the no-value id, before the real values are set.
		issue.getFieldValues().replaceAll((id, value) -> value != null ? value : new FieldValue("-1", null));
		issue.setFieldValue("summary", new FieldValue("summary", "string", "Cart total is wrong"));
		issue.setFieldValue("priority", new FieldValue("1", "High"));
		issue.setFieldValue("assignee", new FieldValue("assignee", "user", "Bob"));
		FieldValue platforms = new FieldValue("customfield_10031", "option-array", null);
		// Multi-select options are sent by their option ids, 10110 and 10112; the fixture stores
		// their values, as checked below.
		platforms.setComposite(new FieldValue[] { new FieldValue("10110", "Linux"), new FieldValue("10112", "macOS") });
		issue.setFieldValue("customfield_10031", platforms);
		// The sprint is sent by its id "2"; the stored array holds the sprint named "Sprint 2".
		issue.setFieldValue("customfield_10020", new FieldValue("2", "json-array", "Sprint 2"));
		// A number sent as the text "12.5" must be stored as the number 12.5.
		issue.setFieldValue("customfield_10033", new FieldValue("customfield_10033", "number", "12.5"));
		issue.setDescription("Cart total\nTwo items cost 30.");
		issue.setComment("# Add | two items");

		AdvancedIssue created = alice().createIssue(issue);

		JsonNode fields = JIRA.storedIssue(created.getId()).get("fields");
		assertEquals("Cart total is wrong", fields.get("summary").asText());
		// The expected text shows the description's first line as panel title, its other lines, a
		// blank line, then the comment without its "#" and "|".
		assertEquals("{panel:title= Cart total}\nTwo items cost 30.\n\nAdd two items\n {panel}", fields.get("description").asText());
		assertEquals("High", fields.get("priority").get("name").asText());
		// The assignee given by name must end up as that user's account id.
		assertEquals(BOB_ID, fields.get("assignee").get("accountId").asText());
		assertEquals(ALICE_ID, fields.get("reporter").get("accountId").asText());
		assertEquals(List.of("Linux", "macOS"), fields.get("customfield_10031").findValuesAsText("value"));
		assertEquals("Sprint 2", fields.get("customfield_10020").get(0).get("name").asText());
		assertEquals(12.5, fields.get("customfield_10033").asDouble());
		// The created issue comes back converted, with the values that were sent.
		assertEquals("Cart total is wrong", created.getFieldValue("summary").getScalar());
	}

	@Test
	void issueDisplayGivesTheValuesAndAReadOnlyProjectStub() {
		AdvancedIssue issue = alice().findIssue("DEMO-3");
		assertEquals("Login fails with an expired password", issue.getFieldValue("summary").getScalar());
		assertEquals("High", issue.getFieldValue("priority").getScalar());
		assertEquals("In Progress", issue.getFieldValue("status").getScalar());
		assertEquals("Bob Builder", issue.getFieldValue("assignee").getScalar());
		assertEquals("DEMO", issue.getProject().getId());
		assertEquals("Demo project", issue.getProject().getName());
		// The project of a displayed issue is the read-only stub, whose five fields keep this
		// order.
		assertEquals(List.of("summary", "priority", "status", "assignee", "description"),
				issue.getProject().getFieldScheme(issue.getCurrentScheme()).stream().map(Field::getId).toList());
	}

	@Test
	void knownIssuesRefreshGivesLiveDeletedAndMovedIssues() {
		List<AdvancedIssue> issues = alice().findIssues(List.of("DEMO-4", "DEMO-999", "OPS-7"));
		// Ids stay the keys asked for and in the asked order, even for the moved OPS-7.
		assertEquals(List.of("DEMO-4", "DEMO-999", "OPS-7"), issues.stream().map(AdvancedIssue::getId).toList());
		assertEquals("Set up the payment sandbox", issues.get(0).getFieldValue("summary").getScalar());
		// A deleted key comes back as a stub whose summary is the deleted-issue message with the
		// key filled in.
		assertEquals("The issue DEMO-999 was deleted from Jira.", issues.get(1).getFieldValue("summary").getScalar());
		// OPS-7 now lives as DEMO-3; the changelog's key change sets newKey.
		assertEquals("DEMO-3", ((JiraAdvancedIssue) issues.get(2)).getNewKey());
		assertEquals("Login fails with an expired password", issues.get(2).getFieldValue("summary").getScalar());
	}

	@Test
	void issueUrlIsTheBrowsePageOfTheKey() throws Exception {
		// The view URL is the site URL plus "/browse/" and the key.
		assertEquals(new URL(JIRA.getUrl() + "/browse/DEMO-3"), alice().makeViewIssueUrl("DEMO-3"));
	}

	@Test
	void attachmentsReachTheIssue() {
		byte[] content = "stack trace".getBytes();
		alice().forwardAttachments("DEMO-1", List.of(new Attachment("jobs-test.log", new ByteArrayInputStream(content))));
		JsonNode attachment = element(JIRA.storedIssue("DEMO-1").get("fields").get("attachment"),
				a -> a.path("filename").asText().equals("jobs-test.log"));
		// The stored size must equal the bytes sent: 11 for "stack trace".
		assertEquals(content.length, attachment.get("size").asInt());
	}

	@Test
	void searchesOfTheTemplateCommandsFindUsersAndEpics() {
		AdvancedIssue template = (AdvancedIssue) alice().createReportIssueTemplate("Demo project");
		List<Field> fields = template.getProject().getFieldScheme(template.getCurrentScheme());
		String[][] searches = { { "assignee", "bob", BOB_ID + "=Bob Builder" }, { "reporter", "ali", ALICE_ID + "=Alice Admin" },
				{ "customfield_10014", "pay", "DEMO-2=Payment epic" } };
		for (String[] search : searches) {
			// Each search runs the command the template put on the field, with the typed text as
			// argument.
			String command = field(fields, search[0]).getRendering().getInputType().getConfiguration().get(InputType.ONCHANGE);
			FieldValue found = (FieldValue) alice().executeDelegateCommand(new DelegateCommand(command, search[1]));
			// Each search must give exactly one match: "accountId=display name" for users,
			// "key=summary" for epics.
			assertArrayEquals(new String[] { search[2] }, scalars(found.getComposite()), search[0]);
		}
	}

	@Test
	void requirementLinksGoOnAfterAFailedOne() {
		// Linking DEMO-404 fails, yet the call must not throw and must still link DEMO-2.
		alice().linkIssues("OPS-1", List.of("DEMO-404", "DEMO-2"));
		JsonNode link = element(JIRA.storedIssue("OPS-1").get("fields").get("issuelinks"),
				l -> l.path("outwardIssue").path("key").asText().equals("DEMO-2"));
		assertEquals("Blocks", link.path("type").path("name").asText());
	}

	@Test
	void labelsOfTheReportFormAndIssueTable() {
		BugTrackerInterfaceDescriptor labels = alice().getInterfaceDescriptor();
		// The labels are listed in one order so a single assertion reports every mismatch.
		assertEquals(List.of("Priority", "Assignee", "Summary", "Description", "Status"), List.of(labels.getReportPriorityLabel(),
				labels.getReportAssigneeLabel(), labels.getReportSummaryLabel(), labels.getReportDescriptionLabel(), labels.getTableStatusHeader()));
	}
}
