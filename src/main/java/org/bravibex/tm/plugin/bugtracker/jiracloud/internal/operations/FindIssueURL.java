/*
 * Looks up an issue by key and turns its REST self URI into a java.net.URL. It returns null
 * instead of throwing when that URI cannot be converted.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations;

import java.net.MalformedURLException;
import java.net.URL;

import jiracloud.com.atlassian.jira.rest.client.api.domain.BasicIssue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtendedJiraRestClient;

/**
 * get issue URL given a key
 *
 *
 */
public class FindIssueURL extends JiraRestClientOperation<URL>{

	private static final Logger LOGGER = LoggerFactory.getLogger(FindIssueURL.class);

	private String issueKey;

	public FindIssueURL(ExtendedJiraRestClient client, String issueKey) {
		super(client);
		this.issueKey = issueKey;
	}

	@Override
	public URL doIt() {
		// Stays null when conversion fails, so callers must handle a null URL.
		URL url = null;
		BasicIssue issue = client.getIssueClient().getIssue(issueKey).claim();
		try {
			// getSelf() is the issue's REST resource address. toURL() throws MalformedURLException
			// for a URI that is not absolute or has an unknown scheme.
			url =  issue.getSelf().toURL();
		} catch (MalformedURLException e) {
			LOGGER.debug("JIRA issue '{}' had a malformed URL", issue.getKey(), e);
		}

		return url;
	}

}
