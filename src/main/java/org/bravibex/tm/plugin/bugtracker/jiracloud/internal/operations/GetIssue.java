/*
 * Fetches one issue by key with a single expand option. doIt asks for the field schema, and
 * doItWithChangelog asks for the change history instead. Both block on claim() and use the key
 * given at construction.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations;

import java.util.ArrayList;
import java.util.List;

import jiracloud.com.atlassian.jira.rest.client.api.IssueRestClient;
import jiracloud.com.atlassian.jira.rest.client.api.domain.Issue;

import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtendedJiraRestClient;

public class GetIssue extends JiraRestClientOperation<Issue>{

	private String issueKey;

	public GetIssue(ExtendedJiraRestClient client, String issueKey) {
		super(client);
		this.issueKey = issueKey;
	}

	@Override
	public Issue doIt() {
		IssueRestClient iClient = client.getIssueClient();
		List<IssueRestClient.Expandos> expand = new ArrayList<IssueRestClient.Expandos>(1);
		// SCHEMA expansion returns field type metadata alongside the field values.
		expand.add(IssueRestClient.Expandos.SCHEMA);
		return iClient.getIssue(issueKey, expand).claim();
	}
	
	public Issue doItWithChangelog() {
		IssueRestClient iClient = client.getIssueClient();
		List<IssueRestClient.Expandos> expand = new ArrayList<IssueRestClient.Expandos>(1);
		// CHANGELOG expansion adds the issue's history; the schema is not requested in this
		// variant.
		expand.add(IssueRestClient.Expandos.CHANGELOG);
		return iClient.getIssue(issueKey, expand).claim();		
	}

}
