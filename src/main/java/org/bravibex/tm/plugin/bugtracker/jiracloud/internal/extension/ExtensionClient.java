package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension;

import java.net.URI;

import io.atlassian.util.concurrent.Promise;
import jiracloud.com.atlassian.jira.rest.client.api.AuthenticationHandler;
import jiracloud.com.atlassian.jira.rest.client.internal.async.AbstractAsynchronousRestClient;
import jiracloud.com.atlassian.jira.rest.client.internal.json.JsonParser;
import jiracloud.com.sun.jersey.api.client.Client;

/**
 * Plain GET-and-parse access to any Jira endpoint, for the calls the REST client does not cover (users, permissions,
 * server info, epics and sprints).
 */
public class ExtensionClient extends AbstractAsynchronousRestClient {

	/**
	 * Kept here because the superclass constructor takes no base URI. Endpoint URIs are built from
	 * it.
	 */
	private final URI baseUri;

	ExtensionClient(URI baseUri, Client client, AuthenticationHandler authenticationHandler) {
		super(client, authenticationHandler);
		this.baseUri = baseUri;
	}

	/**
	 * The REST API base of the site, e.g. "https://site.atlassian.net/rest/api/2".
	 */
	public URI getBaseURI() {
		return baseUri;
	}

	/**
	 * Delegates unchanged. It is overridden so that callers outside the class can use it. The
	 * promise is only waited for when claimed.
	 */
	@Override
	public <T> Promise<T> getAndParse(URI uri, JsonParser<T> parser) {
		return super.getAndParse(uri, parser);
	}
}
