/* Stand-in for the Jira REST Java client (not served): JQL search (GET <base>/search). */
package jiracloud.com.atlassian.jira.rest.client.api;

import java.net.URI;
import java.util.Set;

import io.atlassian.util.concurrent.Promise;
import jiracloud.com.atlassian.jira.rest.client.api.domain.SearchResult;
import jiracloud.com.atlassian.jira.rest.client.internal.async.AbstractAsynchronousRestClient;
import jiracloud.com.atlassian.jira.rest.client.internal.json.JiraJsonParsers;
import jiracloud.com.sun.jersey.api.client.Client;
import jiracloud.com.sun.ws.rs.core.UriBuilder;

public class SearchRestClient extends AbstractAsynchronousRestClient {

	private final URI baseUri;

	public SearchRestClient(URI baseUri, Client client, AuthenticationHandler authenticationHandler) {
		super(client, authenticationHandler);
		this.baseUri = baseUri;
	}

	/**
	 * The library posts JQL over 500 characters and adds schema and names expands; this stub
	 * always sends one plain GET.
	 */
	public Promise<SearchResult> searchJql(String jql, Integer maxResults, Integer startAt, Set<String> fields) {
		UriBuilder uri = UriBuilder.fromUri(baseUri).path("search").queryParam("jql", jql);
		if (maxResults != null) {
			uri.queryParam("maxResults", maxResults);
		}
		if (startAt != null) {
			uri.queryParam("startAt", startAt);
		}
		if (fields != null) {
			uri.queryParam("fields", String.join(",", fields));
		}
		return getAndParse(uri.build(), JiraJsonParsers.SEARCH_RESULT);
	}
}
