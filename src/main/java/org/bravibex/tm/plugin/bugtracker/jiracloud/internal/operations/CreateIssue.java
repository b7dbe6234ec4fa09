/*
 * Submits a prepared IssueInput through the JIRA issue client and blocks until the server returns
 * the created issue's basic data, such as its key and self URI.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations;

import jiracloud.com.atlassian.jira.rest.client.api.domain.BasicIssue;
import jiracloud.com.atlassian.jira.rest.client.api.domain.input.IssueInput;

import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtendedJiraRestClient;

public class CreateIssue extends JiraRestClientOperation<BasicIssue>{

	private IssueInput issueInput;

	public CreateIssue(ExtendedJiraRestClient client, IssueInput issueInput) {
		super(client);
		this.issueInput = issueInput;
	}

	@Override
	public BasicIssue doIt() {
		// claim() blocks the calling thread until the asynchronous create request has completed.
		return client.getIssueClient().createIssue(issueInput).claim();
	}

}
