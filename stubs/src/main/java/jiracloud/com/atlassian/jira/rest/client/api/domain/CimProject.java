/* Stand-in for the Jira REST Java client (not served): a project of the issue creation metadata. */
package jiracloud.com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

public class CimProject extends BasicProject {

	private final Iterable<CimIssueType> issueTypes;

	public CimProject(URI self, String key, Long id, String name, Iterable<CimIssueType> issueTypes) {
		super(self, key, id, name);
		this.issueTypes = issueTypes;
	}

	public Iterable<CimIssueType> getIssueTypes() { return issueTypes; }
}
