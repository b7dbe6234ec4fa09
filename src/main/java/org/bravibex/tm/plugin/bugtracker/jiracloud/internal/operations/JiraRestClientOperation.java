/*
 * Base for single-purpose JIRA calls. Each subclass stores its inputs at construction and performs
 * its request in doIt, using the client held here.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations;

import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtendedJiraRestClient;

/**
 * Higher level JIRA Rest Client operations working on the ExtendedJiraRestClient.
 *
 *
 */
public abstract class JiraRestClientOperation<RESULT> {

	/**
	 * Shared with subclasses, which reach the issue, search, project and extension clients through
	 * it.
	 */
	protected ExtendedJiraRestClient client;

	public JiraRestClientOperation(ExtendedJiraRestClient client) {
		this.client = client;
	}

	public abstract RESULT doIt();

	/**
	 * Returns the simple class name, for example "GetIssues", so an operation can be identified
	 * without extra code in each subclass.
	 */
	public String getName() {
		return this.getClass().getSimpleName();
	}
}
