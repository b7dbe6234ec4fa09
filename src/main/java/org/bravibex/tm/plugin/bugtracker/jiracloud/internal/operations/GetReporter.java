/*
 * Gets the display name of the authenticated user from the "myself" resource. It makes the same
 * request as GetMyself but returns only one string.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations;

import java.net.URI;

import jiracloud.com.atlassian.jira.rest.client.api.domain.BasicUser;
import jiracloud.com.atlassian.jira.rest.client.internal.json.BasicUserJsonParser;
import jiracloud.com.sun.ws.rs.core.UriBuilder;

import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtendedJiraRestClient;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtensionClient;

public class GetReporter extends JiraRestClientOperation<String> {

	/** JIRA Rest API URL exposing connected user profile. */
	private static final String MYSELF_URL = "myself";
	/**
	 * Created once per instance and reused on each call to doIt.
	 */
	private final BasicUserJsonParser userJsonParser = new BasicUserJsonParser();

	public GetReporter(ExtendedJiraRestClient extClient) {
		super(extClient);
	}

	@Override
	public String doIt() {
		ExtensionClient extension = client.getExtensionClient();

		URI baseURI = extension.getBaseURI();
		URI myselfUri = UriBuilder.fromUri(baseURI).path(MYSELF_URL).build();

		BasicUser reporter = extension.getAndParse(myselfUri, userJsonParser).claim();

		// A null parse result yields an empty string, so this operation never returns null.
		return reporter != null ? reporter.getDisplayName() : "";
	}
}
