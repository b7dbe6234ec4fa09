package org.bravibex.tm.plugin.bugtracker.jiracloud.internal;

import static org.bravibex.tm.plugin.bugtracker.jiracloud.PluginTestSupport.ALICE;
import static org.bravibex.tm.plugin.bugtracker.jiracloud.PluginTestSupport.ALICE_ID;
import static org.bravibex.tm.plugin.bugtracker.jiracloud.PluginTestSupport.ALICE_TOKEN;
import static org.bravibex.tm.plugin.bugtracker.jiracloud.PluginTestSupport.BOB;
import static org.bravibex.tm.plugin.bugtracker.jiracloud.PluginTestSupport.BOB_ID;
import static org.bravibex.tm.plugin.bugtracker.jiracloud.PluginTestSupport.BOB_TOKEN;
import static org.bravibex.tm.plugin.bugtracker.jiracloud.PluginTestSupport.CONTEXT;
import static org.bravibex.tm.plugin.bugtracker.jiracloud.PluginTestSupport.JIRA;
import static org.bravibex.tm.plugin.bugtracker.jiracloud.PluginTestSupport.connector;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import jiracloud.com.atlassian.jira.rest.client.api.RestClientException;
import jiracloud.com.atlassian.jira.rest.client.api.domain.Issue;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.IssueInputBuilder;
import jiracloud.org.codehaus.jackson.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.context.MessageSource;
import org.bravibex.csp.core.bugtracker.core.BugTrackerNoCredentialsException;
import org.bravibex.csp.core.bugtracker.core.BugTrackerRemoteException;
import org.bravibex.csp.core.bugtracker.spi.AdvancedBugTrackerConnector;
import org.bravibex.tm.bugtracker.advanceddomain.AdvancedProject;
import org.bravibex.tm.bugtracker.advanceddomain.DelegateCommand;
import org.bravibex.tm.bugtracker.advanceddomain.Field;
import org.bravibex.tm.bugtracker.advanceddomain.FieldValue;
import org.bravibex.tm.bugtracker.advanceddomain.InputType;
import org.bravibex.tm.domain.servers.AuthenticationProtocol;
import org.bravibex.tm.domain.servers.OAuth2Credentials;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.exceptions.CloudExceptionHandler;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.CustomJiraClientFactory;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtendedJiraRestClient;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations.GetIssues;

class ConnectorRulesTest {

	@Test
	void userNamesBecomeAccountIdsBeforeCreation() {
		// Alice's issue names users by display name or part of one. The blank item between the
		// commas of the user array is expected to be dropped, leaving two account ids in input
		// order.
		JiraAdvancedIssue byAlice = bug();
		set(byAlice, "assignee", null, "Bob");
		set(byAlice, "customfield_10036", "user", "Bob Builder");
		set(byAlice, "customfield_10037", "user-array", "Bob Builder, ,Alice Admin");
		// Bob's issue has an empty assignee and a reporter named as Alice. The assertions below
		// expect the stored assignee to be Alice's account and the reporter to be Bob's, the
		// account that creates the issue.
		JiraAdvancedIssue byBob = bug();
		set(byBob, "assignee", null, "");
		set(byBob, "reporter", null, "Alice Admin");

		JsonNode named = created(connector(ALICE, ALICE_TOKEN), byAlice);
		JsonNode unnamed = created(connector(BOB, BOB_TOKEN), byBob);

		assertEquals(BOB_ID, named.path("assignee").path("accountId").asText());
		assertEquals(BOB_ID, named.path("customfield_10036").path("accountId").asText());
		assertEquals(List.of(BOB_ID, ALICE_ID), named.path("customfield_10037").findValuesAsText("accountId"));
		assertEquals(ALICE_ID, unnamed.path("assignee").path("accountId").asText());
		assertEquals(BOB_ID, unnamed.path("reporter").path("accountId").asText());
	}

	@Test
	void creationErrorsAreTranslated() {
		// A number field holding a word fails before any request is sent.
		JiraAdvancedIssue notANumber = bug();
		set(notANumber, "customfield_10033", "number", "twelve");
		// This issue carries two faults at once, an unknown user and an option id the field does
		// not have, so both refusals are expected in one message.
		JiraAdvancedIssue refused = bug();
		set(refused, "assignee", null, "zed");
		set(refused, "customfield_10030", "select_option", "Critical").setId("99999");

		BugTrackerRemoteException conversion = assertThrows(BugTrackerRemoteException.class, () -> connector(ALICE, ALICE_TOKEN).createIssue(notANumber));
		String jira = assertThrows(BugTrackerRemoteException.class, () -> connector(ALICE, ALICE_TOKEN).createIssue(refused)).getMessage();

		// Compares classes exactly, so a subclass of BugTrackerRemoteException would fail this
		// check.
		assertEquals(BugTrackerRemoteException.class, conversion.getClass());
		assertEquals(message("exception.squash.number.conversion", "twelve"), conversion.getMessage());
		// The combined message starts with the generic unknown-error text and then carries each
		// translated Jira error.
		assertTrue(jira.startsWith(message("exception.squash.unknownexception")), jira);
		assertTrue(jira.contains(message("exception.squash.notfound.user", "zed")), jira);
		assertTrue(jira.contains(message("exception.squash.invalidoption")), jira);
	}

	@Test
	void refusedAndMissingAnswersAreTranslated() {
		CloudExceptionHandler handler = CONTEXT.getBean("jiraCloudExceptionHandler", CloudExceptionHandler.class);

		BugTrackerRemoteException denied = assertThrows(BugTrackerNoCredentialsException.class, () -> connector(ALICE, "wrong-token").findProject("DEMO"));
		BugTrackerRemoteException missing = handler.handleRestException(new RestClientException("gone", new IOException(), List.of(), 404));

		assertEquals(message("exception.squash.accessdenied"), denied.getMessage());
		// A 404 gives the unknown-error text, one space, then the issue-not-found text.
		assertEquals(message("exception.squash.unknownexception") + " " + message("exception.squash.notfound.issue"), missing.getMessage());
	}

	@Test
	void onchangeCommandComesBackToItsProjectAndAnUnknownOneToNothing() {
		// Reads the ONCHANGE command that the OPS project's assignee field carries, as the host
		// would before autocompleting.
		String onchange = field(connector(ALICE, ALICE_TOKEN).findProject("OPS"), "assignee").getRendering().getInputType()
				.getConfiguration().get(InputType.ONCHANGE);

		// Sending that command back with empty text must list OPS's assignable users, here only
		// Bob.
		FieldValue assignable = (FieldValue) connector(ALICE, ALICE_TOKEN).executeDelegateCommand(new DelegateCommand(onchange, ""));
		// An unrecognised command yields an empty FieldValue (null id, null scalar, no composite),
		// not null or an exception.
		FieldValue unknown = (FieldValue) connector(ALICE, ALICE_TOKEN).executeDelegateCommand(new DelegateCommand("searchversions:OPS", ""));

		assertEquals(List.of(BOB_ID), Arrays.stream(assignable.getComposite()).map(FieldValue::getId).toList());
		assertNull(unknown.getId());
		assertNull(unknown.getScalar());
		assertEquals(0, unknown.getComposite().length);
	}

	@Test
	void oauth2FindsItsCloudIdAtTheGatewayAndKeepsItsProtocolWhenAnotherTrackerIsInitialized() {
		AdvancedBugTrackerConnector oauth2 = connector(AuthenticationProtocol.OAUTH_2, new OAuth2Credentials("bearer", "alice-oauth2-token"));
		// A second, Basic-authenticated connector is set up between the OAuth2 authentication and
		// its use, so the lookup below proves the first one kept its protocol.
		connector(ALICE, ALICE_TOKEN);
		AdvancedProject demo = oauth2.findProject("DEMO");

		assertEquals("Demo project", demo.getName());
		// Sprint options are expected here as None, Sprint 0, Sprint 1, Sprint 2. The Basic scheme
		// in JiraToHostConversionTest expects Sprint 1, Sprint 2, Sprint 0 instead.
		assertEquals(List.of("None", "Sprint 0", "Sprint 1", "Sprint 2"),
				Arrays.stream(field(demo, "customfield_10020").getPossibleValues()).map(FieldValue::getScalar).toList());
	}

	@Test
	void keysOfMoreThanOnePageAllComeBackFromOneBatch() {
		// The Basic header is built by hand because this test skips the connector and drives the
		// client factory directly.
		String basic = "Basic " + Base64.getEncoder().encodeToString((ALICE + ":" + ALICE_TOKEN).getBytes());
		ExtendedJiraRestClient client = new CustomJiraClientFactory().create(URI.create(JIRA.getUrl()), builder -> builder.setHeader("Authorization", basic));
		List<String> keys = new ArrayList<>();
		// 51 issues are created, which by the test's name is more than one page of search results.
		for (int i = 0; i < 51; i++) {
			keys.add(client.getIssueClient().createIssue(new IssueInputBuilder("DEMO", 10002L).setSummary("Page " + i).build()).claim().getKey());
		}

		// GetIssues must return all keys in the order given, not just the first page.
		assertEquals(keys, new GetIssues(client, keys).doIt().stream().map(Issue::getKey).toList());
	}

	/**
	 * Builds a Bug for project DEMO with only a summary. Callers add the fields under test.
	 */
	private static JiraAdvancedIssue bug() {
		AdvancedProject demo = new AdvancedProject();
		demo.setId("DEMO");
		JiraAdvancedIssue issue = new JiraAdvancedIssue();
		issue.setProject(demo);
		issue.setCurrentScheme("issuetype:Bug");
		set(issue, "summary", "string", "Rule check");
		return issue;
	}

	/**
	 * Returns the stored FieldValue so a caller can chain setId, as the refused issue does with
	 * its option.
	 */
	private static FieldValue set(JiraAdvancedIssue issue, String key, String typename, String scalar) {
		FieldValue value = new FieldValue(key, typename, scalar);
		issue.setFieldValue(key, value);
		return value;
	}

	private static JsonNode created(AdvancedBugTrackerConnector connector, JiraAdvancedIssue issue) {
		return JIRA.storedIssue(connector.createIssue(issue).getId()).get("fields");
	}

	private static Field field(AdvancedProject project, String fieldId) {
		// Returns the first field with that id in the Bug scheme. It throws NoSuchElementException
		// if the scheme lacks it.
		return project.getFieldScheme("issuetype:Bug").stream().filter(field -> field.getId().equals(fieldId)).findFirst().orElseThrow();
	}

	private static String message(String key, Object... arguments) {
		// Formats the key with the given arguments in the JVM default locale, through the
		// plug-in's own message source bean.
		return CONTEXT.getBean("jiraCloudConnectorMessageSource", MessageSource.class).getMessage(key, arguments, Locale.getDefault());
	}
}
