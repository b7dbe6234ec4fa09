/*
 * Does the same lookup by project key. It requests create-issue metadata for the key with issue
 * type fields expanded, logs each step at debug level and returns the first project found. An
 * empty response becomes a JiraProjectNotFound that carries the key.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations;

import java.util.Iterator;

import jiracloud.com.atlassian.jira.rest.client.api.GetCreateIssueMetadataOptions;
import jiracloud.com.atlassian.jira.rest.client.api.GetCreateIssueMetadataOptionsBuilder;
import jiracloud.com.atlassian.jira.rest.client.api.domain.CimProject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.exceptions.JiraProjectNotFound;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtendedJiraRestClient;

public class GetProjectForCreateByKey extends JiraRestClientOperation<CimProject> {

	private static final Logger LOGGER = LoggerFactory.getLogger(GetProjectForCreateByKey.class);

	private String projectKey;

	public GetProjectForCreateByKey(ExtendedJiraRestClient client, String projectKey) {
		super(client);
		this.projectKey = projectKey;
	}

	@Override
	public CimProject doIt() {

		LOGGER.debug("calling rest client : fetch issue create metadata for project '{}'", projectKey);
		// Filters the metadata request to the one key and expands issue type fields, so the caller
		// gets the fields each issue type takes.
		GetCreateIssueMetadataOptions options = new GetCreateIssueMetadataOptionsBuilder().withProjectKeys(projectKey)
				.withExpandedIssueTypesFields().build();

		final Iterable<CimProject> cimProjects = client.getIssueClient().getCreateIssueMetadata(options).claim();
		Iterator<CimProject> iterator = cimProjects.iterator();

		// The request does not fail for an unknown key; the list simply comes back empty, so
		// emptiness is checked here.
		if (iterator.hasNext()) {
			LOGGER.debug("metadata found");
			return iterator.next();
		} else {
			LOGGER.debug(
					"Attempted to retrieve issue creation metadata for project '{}', which resulted in a status 200 yet empty response. "
							+ "Most of the time this signals that a project could not be found but other possible (and unknown) factors should not be excluded either.",
					projectKey);
			// The exception carries the key, so callers can report which project could not be
			// resolved.
			throw new JiraProjectNotFound(projectKey);
		}
	}
}
