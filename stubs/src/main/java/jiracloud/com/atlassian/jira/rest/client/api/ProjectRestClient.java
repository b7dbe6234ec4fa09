/* Stand-in for the Jira REST Java client (not served): project list (GET <base>/project). */
package jiracloud.com.atlassian.jira.rest.client.api;

import java.net.URI;

import io.atlassian.util.concurrent.Promise;
import jiracloud.com.atlassian.jira.rest.client.api.domain.BasicProject;
import jiracloud.com.atlassian.jira.rest.client.internal.async.AbstractAsynchronousRestClient;
import jiracloud.com.atlassian.jira.rest.client.internal.json.GenericJsonArrayParser;
import jiracloud.com.atlassian.jira.rest.client.internal.json.JiraJsonParsers;
import jiracloud.com.sun.jersey.api.client.Client;
import jiracloud.com.sun.ws.rs.core.UriBuilder;

/**
 * Only getAllProjects; the library's interface also fetches single projects.
 */
public class ProjectRestClient extends AbstractAsynchronousRestClient {

	private final URI baseUri;

	public ProjectRestClient(URI baseUri, Client client, AuthenticationHandler authenticationHandler) {
		super(client, authenticationHandler);
		this.baseUri = baseUri;
	}

	public Promise<Iterable<BasicProject>> getAllProjects() {
		return getAndParse(UriBuilder.fromUri(baseUri).path("project").build(), GenericJsonArrayParser.create(JiraJsonParsers.PROJECT));
	}
}
