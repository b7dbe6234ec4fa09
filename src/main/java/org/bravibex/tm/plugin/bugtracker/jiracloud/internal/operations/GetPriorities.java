/*
 * Operation that lists the remote Jira's priorities through the REST client's metadata client.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations;

import jiracloud.com.atlassian.jira.rest.client.api.domain.Priority;

import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtendedJiraRestClient;

/**
 * Fetches every priority of the remote Jira.
 */
public class GetPriorities extends JiraRestClientOperation<Iterable<Priority>> {

	public GetPriorities(ExtendedJiraRestClient client) {
		super(client);
	}

	@Override
	public Iterable<Priority> doIt() {
		// claim() waits for the asynchronous call, so doIt returns the finished list.
		return client.getMetadataClient().getPriorities().claim();
	}
}
