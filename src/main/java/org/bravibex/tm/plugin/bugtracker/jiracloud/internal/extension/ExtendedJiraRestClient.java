package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension;

import java.net.URI;

import jiracloud.com.atlassian.jira.rest.client.api.AuthenticationHandler;
import jiracloud.com.atlassian.jira.rest.client.internal.async.AsynchronousJiraRestClient;

/**
 * The Jira REST client, with an extension client for the endpoints it does not cover. Both share one transport.
 */
public class ExtendedJiraRestClient extends AsynchronousJiraRestClient {

	private final ExtensionClient extensionClient;

	public ExtendedJiraRestClient(URI serverUri, AuthenticationHandler authenticationHandler) {
		super(serverUri, authenticationHandler);
		// baseUri and client are the superclass's fields once super() has run, so the extension
		// client uses the same HTTP client and authentication handler.
		extensionClient = new ExtensionClient(baseUri, client, authenticationHandler);
	}

	public ExtensionClient getExtensionClient() {
		return extensionClient;
	}
}
