/* Stand-in for the Jira REST Java client (not served): the filters of a createmeta request. */
package jiracloud.com.atlassian.jira.rest.client.api;

import java.util.List;

/**
 * Lacks the library's issue-type filters.
 */
public class GetCreateIssueMetadataOptions {

	public final List<Long> projectIds;
	public final List<String> projectKeys;
	public final List<String> expandos;

	public GetCreateIssueMetadataOptions(List<Long> projectIds, List<String> projectKeys, List<String> expandos) {
		this.projectIds = projectIds;
		this.projectKeys = projectKeys;
		this.expandos = expandos;
	}
}
