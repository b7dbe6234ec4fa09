/* Stand-in for the Jira REST Java client (not served): priority list (GET <base>/priority). */
package jiracloud.com.atlassian.jira.rest.client.api;

import java.net.URI;

import io.atlassian.util.concurrent.Promise;
import jiracloud.com.atlassian.jira.rest.client.api.domain.Priority;
import jiracloud.com.atlassian.jira.rest.client.internal.async.AbstractAsynchronousRestClient;
import jiracloud.com.atlassian.jira.rest.client.internal.json.GenericJsonArrayParser;
import jiracloud.com.atlassian.jira.rest.client.internal.json.JiraJsonParsers;
import jiracloud.com.sun.jersey.api.client.Client;
import jiracloud.com.sun.ws.rs.core.UriBuilder;

/**
 * Only getPriorities; the library's interface has many more calls.
 */
public class MetadataRestClient extends AbstractAsynchronousRestClient {

	private final URI baseUri;

	public MetadataRestClient(URI baseUri, Client client, AuthenticationHandler authenticationHandler) {
		super(client, authenticationHandler);
		this.baseUri = baseUri;
	}

	public Promise<Iterable<Priority>> getPriorities() {
		return getAndParse(UriBuilder.fromUri(baseUri).path("priority").build(), GenericJsonArrayParser.create(JiraJsonParsers.PRIORITY));
	}
}
