/*
 * Reads the profile of the authenticated user. It sends a GET to the "myself" resource under the
 * extension client's base URI and parses the JSON into a BasicUser.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations;

import java.net.URI;

import jiracloud.com.atlassian.jira.rest.client.api.domain.BasicUser;
import jiracloud.com.atlassian.jira.rest.client.internal.json.BasicUserJsonParser;
import jiracloud.com.sun.ws.rs.core.UriBuilder;

import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtendedJiraRestClient;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtensionClient;

public class GetMyself extends JiraRestClientOperation<BasicUser> {

	/** JIRA Rest API URL exposing connected user profile. */
	private static final String MYSELF_URL = "myself";

	/**
	 * Created once per operation instance and reused on every call to doIt.
	 */
	private BasicUserJsonParser parser = new BasicUserJsonParser();

	public GetMyself(ExtendedJiraRestClient extClient) {
		super(extClient);
	}

	@Override
	public BasicUser doIt() {
		ExtensionClient extension = client.getExtensionClient();
		URI baseURI = extension.getBaseURI();
		// path() appends "myself" as a new segment of the base URI.
		URI infoUri = UriBuilder.fromUri(baseURI).path(MYSELF_URL).build();

		BasicUser myself = extension.getAndParse(infoUri, parser).claim();
		return myself;
	}

}
