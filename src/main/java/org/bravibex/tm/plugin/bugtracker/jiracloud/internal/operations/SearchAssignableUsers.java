/*
 * Lists users who can be assigned issues in one project and whose names match a prefix. It calls
 * the assignable-user search resource and parses the JSON array into BasicUser objects.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations;

import java.net.URI;

import jiracloud.com.atlassian.jira.rest.client.api.domain.BasicUser;
import jiracloud.com.atlassian.jira.rest.client.internal.json.BasicUserJsonParser;
import jiracloud.com.atlassian.jira.rest.client.internal.json.GenericJsonArrayParser;
import jiracloud.com.sun.ws.rs.core.UriBuilder;

import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtendedJiraRestClient;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtensionClient;

public class SearchAssignableUsers extends JiraRestClientOperation<Iterable<BasicUser>> {

	/**
	 * The JIRA Rest Api path for searching assignable users, queried here with the parameters project, query and expand
	 */
	private static final String ASSIGNABLE_SEARCH = "user/assignable/search";
	private final BasicUserJsonParser userJsonParser = new BasicUserJsonParser();
	/**
	 * Wraps the single-user parser so each element of the response array is parsed the same way.
	 */
	private final GenericJsonArrayParser<BasicUser> userArrayJsonParser = GenericJsonArrayParser
			.create(userJsonParser);
	/**
	 * Holds the same client that is passed to the superclass; doIt reads it through this field.
	 */
	private ExtendedJiraRestClient extClient;

	private String projectKey; // JIRA project key
	private String namePrefix; // name's prefix search pattern

	public SearchAssignableUsers(ExtendedJiraRestClient extClient, String projectKey, String namePrefix) {
		super(extClient);
		this.extClient = extClient;
		this.projectKey = projectKey;
		this.namePrefix = namePrefix;
	}

	@Override
	public Iterable<BasicUser> doIt() {
		ExtensionClient extension = extClient.getExtensionClient();
		URI baseURI = extension.getBaseURI();

		// Builds base/user/assignable/search?project=KEY&query=PREFIX&expand=groups from the
		// constructor arguments.
		URI assignableUri = UriBuilder.fromUri(baseURI).path(ASSIGNABLE_SEARCH).queryParam("project", projectKey)
				.queryParam("query", namePrefix).queryParam("expand", "groups").build();

		// Returns the parsed iterable directly, in the order the server sent it.
		return extension.getAndParse(assignableUri, userArrayJsonParser).claim();
	}
}
