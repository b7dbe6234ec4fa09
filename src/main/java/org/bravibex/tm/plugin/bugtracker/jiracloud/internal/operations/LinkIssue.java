/*
 * Creates a link between two issues, as described by a LinkIssuesInput, and waits for the server
 * to finish. The request returns no data, so doIt returns null.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations;

import jiracloud.com.atlassian.jira.rest.client.api.domain.input.LinkIssuesInput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtendedJiraRestClient;

/**
 * links two issues
 *
 *
 */
public class LinkIssue extends JiraRestClientOperation<Void> {

	private static final Logger LOGGER = LoggerFactory.getLogger(LinkIssue.class);

	private LinkIssuesInput input;


	public LinkIssue(ExtendedJiraRestClient client, LinkIssuesInput input) {
		super(client);
		this.input = input;

	}

	@Override
	public Void doIt(){
		// claim() blocks until the link request has completed, so the link has been processed when
		// doIt returns.
		client.getIssueClient().linkIssue(input).claim();
		return null;
	}

}
