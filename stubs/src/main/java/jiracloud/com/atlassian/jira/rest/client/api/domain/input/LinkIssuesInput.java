/* Stand-in for the Jira REST Java client (not served): a link to create between two issues. */
package jiracloud.com.atlassian.jira.rest.client.api.domain.input;

public class LinkIssuesInput {

	private final String fromIssueKey;
	private final String toIssueKey;
	private final String linkType;

	public LinkIssuesInput(String fromIssueKey, String toIssueKey, String linkType) {
		this.fromIssueKey = fromIssueKey;
		this.toIssueKey = toIssueKey;
		this.linkType = linkType;
	}

	public String getFromIssueKey() { return fromIssueKey; }
	public String getToIssueKey() { return toIssueKey; }
	public String getLinkType() { return linkType; }
}
