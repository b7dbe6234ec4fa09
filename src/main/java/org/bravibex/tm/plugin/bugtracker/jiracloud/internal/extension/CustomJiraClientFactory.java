package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension;

import java.net.URI;

import jiracloud.com.atlassian.jira.rest.client.api.AuthenticationHandler;

/**
 * Creates the REST client of the plug-in: the Jira REST client plus the extension client.
 */
public class CustomJiraClientFactory {

	/**
	 * Each call builds a new client with its own transport. Nothing is cached here.
	 */
	public ExtendedJiraRestClient create(URI serverUri, AuthenticationHandler authenticationHandler) {
		return new ExtendedJiraRestClient(serverUri, authenticationHandler);
	}
}
