/* Stand-in for the Jira REST Java client (not served): the REST clients of one Jira site on one Jersey client. */
package jiracloud.com.atlassian.jira.rest.client.internal.async;

import java.net.URI;

import jiracloud.com.atlassian.jira.rest.client.api.AuthenticationHandler;
import jiracloud.com.atlassian.jira.rest.client.api.IssueRestClient;
import jiracloud.com.atlassian.jira.rest.client.api.JiraRestClient;
import jiracloud.com.atlassian.jira.rest.client.api.MetadataRestClient;
import jiracloud.com.atlassian.jira.rest.client.api.ProjectRestClient;
import jiracloud.com.atlassian.jira.rest.client.api.SearchRestClient;
import jiracloud.com.sun.jersey.api.client.Client;

public class AsynchronousJiraRestClient implements JiraRestClient {

	/** The REST base, &lt;serverUri&gt;/rest/api/2. */
	protected final URI baseUri;
	protected final Client client;
	protected final AuthenticationHandler authenticationHandler;

	private final IssueRestClient issueClient;
	private final SearchRestClient searchClient;
	private final ProjectRestClient projectClient;
	private final MetadataRestClient metadataClient;

	public AsynchronousJiraRestClient(URI serverUri, AuthenticationHandler authenticationHandler) {
		// The base ends in /rest/api/2, unlike the library, which builds its base with
		// /rest/api/latest.
		this.baseUri = URI.create(serverUri.toString().replaceAll("/+$", "") + "/rest/api/2");
		this.client = Client.create();
		this.authenticationHandler = authenticationHandler;
		this.issueClient = new IssueRestClient(baseUri, client, authenticationHandler);
		this.searchClient = new SearchRestClient(baseUri, client, authenticationHandler);
		this.projectClient = new ProjectRestClient(baseUri, client, authenticationHandler);
		this.metadataClient = new MetadataRestClient(baseUri, client, authenticationHandler);
	}

	@Override public IssueRestClient getIssueClient() { return issueClient; }
	@Override public SearchRestClient getSearchClient() { return searchClient; }
	@Override public ProjectRestClient getProjectClient() { return projectClient; }
	@Override public MetadataRestClient getMetadataClient() { return metadataClient; }

	/** Destroys the Jersey client. */
	@Override
	public void close() {
		client.destroy();
	}
}
