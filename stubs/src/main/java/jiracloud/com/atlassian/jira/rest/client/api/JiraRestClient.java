/* Stand-in for the Jira REST Java client (not served): the entry point to the REST clients. */
package jiracloud.com.atlassian.jira.rest.client.api;

import java.io.Closeable;

/**
 * Only four of the library's client getters.
 */
public interface JiraRestClient extends Closeable {

	IssueRestClient getIssueClient();

	SearchRestClient getSearchClient();

	ProjectRestClient getProjectClient();

	MetadataRestClient getMetadataClient();
}
