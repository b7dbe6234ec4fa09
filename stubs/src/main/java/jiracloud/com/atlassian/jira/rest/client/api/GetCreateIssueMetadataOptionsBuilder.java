/* Stand-in for the Jira REST Java client (not served): builds GetCreateIssueMetadataOptions. */
package jiracloud.com.atlassian.jira.rest.client.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lacks the library's withIssueTypeIds and withIssueTypeNames.
 */
public class GetCreateIssueMetadataOptionsBuilder {

	private final List<Long> projectIds = new ArrayList<>();
	private final List<String> projectKeys = new ArrayList<>();
	private final List<String> expandos = new ArrayList<>();

	public GetCreateIssueMetadataOptionsBuilder withProjectIds(Long... ids) {
		projectIds.addAll(Arrays.asList(ids));
		return this;
	}

	public GetCreateIssueMetadataOptionsBuilder withProjectKeys(String... keys) {
		projectKeys.addAll(Arrays.asList(keys));
		return this;
	}

	public GetCreateIssueMetadataOptionsBuilder withExpandedIssueTypesFields() {
		expandos.add("projects.issuetypes.fields");
		return this;
	}

	public GetCreateIssueMetadataOptions build() {
		return new GetCreateIssueMetadataOptions(projectIds, projectKeys, expandos);
	}
}
