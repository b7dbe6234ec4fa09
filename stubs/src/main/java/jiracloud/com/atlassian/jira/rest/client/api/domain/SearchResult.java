/* Stand-in for the Jira REST Java client (not served): one page of a JQL search (only the issues and the total are kept: nothing reads the rest). */
package jiracloud.com.atlassian.jira.rest.client.api.domain;

public class SearchResult {

	private final int total;
	private final Iterable<Issue> issues;

	public SearchResult(int startAt, int maxResults, int total, Iterable<Issue> issues) {
		this.total = total;
		this.issues = issues;
	}

	public int getTotal() { return total; }

	public Iterable<Issue> getIssues() { return issues; }
}
