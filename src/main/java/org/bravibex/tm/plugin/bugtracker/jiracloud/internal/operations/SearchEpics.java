/*
 * Searches for epics whose summary matches the given text. It builds a JQL query, sends it to the
 * search resource under the base URI, parses the result into BasicEntity items and sorts them by
 * key before returning.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations;

import java.net.URI;
import java.util.Comparator;
import java.util.List;

import jiracloud.com.sun.ws.rs.core.UriBuilder;

import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtendedJiraRestClient;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtensionClient;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json.BasicEntity;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json.EpicLinkListJsonParser;

public class SearchEpics extends JiraRestClientOperation<Iterable<BasicEntity>> {

	private static final String JIRA_SEARCH_API_ENDPOINT = "/search";
	/**
	 * The quoted, escaped search text is appended to this prefix; "bug" gives issuetype = Epic AND
	 * summary~'bug'.
	 */
	private static final String JQL_QUERY_PARAM = "issuetype = Epic AND summary~";
	private final ExtendedJiraRestClient extClient;
	private String searchString;
	private final EpicLinkListJsonParser parser = new EpicLinkListJsonParser();

	public SearchEpics(ExtendedJiraRestClient client, String searchString) {
		super(client);
		this.extClient = client;
		this.searchString = searchString;

	}

	@Override
	public Iterable<BasicEntity> doIt() {
		ExtensionClient extension = extClient.getExtensionClient();
		URI baseURI = extension.getBaseURI();
		// The escaped text is wrapped in single quotes; the input Bob's becomes summary~'Bob\'s'.
		URI epicsURI = UriBuilder.fromUri(baseURI)
				.path(JIRA_SEARCH_API_ENDPOINT)
				.queryParam("jql", new StringBuilder(JQL_QUERY_PARAM)
						.append(String.format("'%s'", escapeJqlString(searchString)))
						.toString())
				.build();

		List<BasicEntity> epics = extension.getAndParse(epicsURI, this.parser).claim();
		// Sorts in place, so the parsed list must be modifiable. Keys compare as strings, so
		// "P-10" sorts before "P-9".
		sortEpics(epics);

		return epics;
	}

	// escapes backslashes and single quotes so the search string stays inside its quoted JQL literal
	private static String escapeJqlString(String value) {
		// A null result here is formatted by String.format as the text null, giving
		// summary~'null'.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first; otherwise the backslashes added before quotes would be
		// doubled again.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	private void sortEpics(List<BasicEntity> epics){
		epics.sort(Comparator.comparing(BasicEntity::getKey));
	}
}
