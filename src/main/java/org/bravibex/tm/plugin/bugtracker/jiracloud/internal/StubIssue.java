package org.bravibex.tm.plugin.bugtracker.jiracloud.internal;

import java.util.Collections;
import java.util.Locale;

import jiracloud.com.atlassian.jira.rest.client.api.domain.Issue;
import jiracloud.com.atlassian.jira.rest.client.api.domain.IssueField;
import jiracloud.org.codehaus.jackson.node.TextNode;

import org.springframework.context.MessageSource;

/**
 * Stands for an issue key that no longer exists on the remote Jira: its summary tells so.
 */
public class StubIssue extends Issue {

	private static final String DELETED_ISSUE_SUMMARY = "issue.deleted.summary";

	public StubIssue(String key, MessageSource messageSource, Locale locale) {
		// No self URI, id or changelog. There is only the key and a "summary" field whose text is
		// the "issue.deleted.summary" message with the key as its argument.
		super(null, key, null, Collections.singletonList(new IssueField("summary", "summary", "string",
				TextNode.valueOf(messageSource.getMessage(DELETED_ISSUE_SUMMARY, new Object[] { key }, locale)))), null);
	}
}
