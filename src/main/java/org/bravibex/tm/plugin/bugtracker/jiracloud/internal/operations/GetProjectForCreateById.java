/*
 * Fetches create-issue metadata for one project by numeric id, with issue type fields expanded. It
 * returns the first project in the response, or throws ProjectNotFoundException when the response
 * lists none.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations;

import java.util.Iterator;

import jiracloud.com.atlassian.jira.rest.client.api.GetCreateIssueMetadataOptions;
import jiracloud.com.atlassian.jira.rest.client.api.GetCreateIssueMetadataOptionsBuilder;
import jiracloud.com.atlassian.jira.rest.client.api.domain.CimProject;

import org.bravibex.csp.core.bugtracker.core.ProjectNotFoundException;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtendedJiraRestClient;

public class GetProjectForCreateById extends JiraRestClientOperation<CimProject> {


	private Long projectId;

	public GetProjectForCreateById(ExtendedJiraRestClient client, Long projectId) {
		super(client);
		this.projectId = projectId;

	}

	@Override
	public CimProject doIt() {
		// The expanded fields give, for each issue type, the fields that creating an issue of that
		// type involves.
		GetCreateIssueMetadataOptions options = new GetCreateIssueMetadataOptionsBuilder().withProjectIds(projectId)
				.withExpandedIssueTypesFields().build();

		final Iterable<CimProject> cimProjects = client.getIssueClient().getCreateIssueMetadata(options).claim();
		Iterator<CimProject> iterator = cimProjects.iterator();
		// Only the first entry is used because the filter names a single id. An empty response is
		// the only not-found signal.
		if (iterator.hasNext()) {
			return iterator.next();
		} else {
			throw new ProjectNotFoundException();
		}

	}

}
