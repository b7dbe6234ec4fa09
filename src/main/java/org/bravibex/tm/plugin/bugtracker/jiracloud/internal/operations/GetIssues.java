/*
 * Resolves a list of issue keys with one JQL search, paging until the hits are collected. It then
 * checks that at least as many hits came back as there are distinct keys. Only hits that are full
 * Issue objects are returned. An empty key list returns an empty list without any request.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.operations;

import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jiracloud.com.atlassian.jira.rest.client.api.RestClientException;
import jiracloud.com.atlassian.jira.rest.client.api.domain.BasicIssue;
import jiracloud.com.atlassian.jira.rest.client.api.domain.Issue;
import jiracloud.com.atlassian.jira.rest.client.api.domain.SearchResult;

import org.apache.commons.lang.StringUtils;
import org.bravibex.tm.plugin.bugtracker.jiracloud.internal.extension.ExtendedJiraRestClient;

public class GetIssues extends JiraRestClientOperation<List<Issue>> {

	private List<String> issueKeys;

	/**
	 * Page size asked for on each search call.
	 */
	private static final int MAXRES = 50;
	private static final int STARTAT = 0;

	public GetIssues(ExtendedJiraRestClient client, List<String> issueKeys) {
		super(client);
		this.issueKeys = issueKeys;
	}

	@Override
	public List<Issue> doIt() {
		List<Issue> issues = new ArrayList<Issue>();

		// Returns early because an empty key list would produce "key in ()", which is not a usable
		// query.
		if (issueKeys.isEmpty()) {
			return issues;
		}

		// Keys are joined unquoted, e.g. [A-1, B-2] gives "key in (A-1, B-2)"; a page holds at most
		// MAXRES (50) hits, so the pages are read until the total is reached.
		String jql = new StringBuilder("key in (").append(StringUtils.join(issueKeys, ", ")).append(")").toString();
		List<BasicIssue> hits = new ArrayList<BasicIssue>();
		SearchResult result;
		do {
			// The offset is the number of hits gathered so far; with 120 matches, pages start at
			// 0, 50 and 100. The loop condition also stops on an empty page, so it ends even if
			// the reported total is never reached.
			result = client.getSearchClient().searchJql(jql, MAXRES, STARTAT + hits.size(), null).claim();
			Iterables.addAll(hits, result.getIssues());
		} while (hits.size() < result.getTotal() && result.getIssues().iterator().hasNext());

		// Duplicates are removed, so [A-1, A-1] expects one hit, not two.
		Set<String> issuesWithoutDuplicate = new HashSet<String>(issueKeys);

		// Fewer hits than distinct keys means some key matched nothing, and the whole lookup fails
		// rather than returning a partial list.
		if (hits.size() < issuesWithoutDuplicate.size()) {
			throw new RestClientException(
					"Could not resolve issues with projects which have never existed in this JIRA instance", null);
		}

		for (BasicIssue issue : hits) {
			// Search hits are typed as BasicIssue; only those that are actually Issue instances
			// are kept.
			if (Issue.class.isAssignableFrom((issue.getClass()))) {
				issues.add((Issue) issue);
			}
		}

		return issues;
	}
}
