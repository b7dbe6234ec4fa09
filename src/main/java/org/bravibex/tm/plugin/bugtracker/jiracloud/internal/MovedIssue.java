package org.bravibex.tm.plugin.bugtracker.jiracloud.internal;

import jiracloud.com.atlassian.jira.rest.client.api.domain.ChangelogGroup;
import jiracloud.com.atlassian.jira.rest.client.api.domain.ChangelogItem;
import jiracloud.com.atlassian.jira.rest.client.api.domain.Issue;

/**
 * An issue as it is now, asked for under a key that it may have had before being moved.
 */
public class MovedIssue extends Issue {

	private static final String KEY_FIELD = "Key";

	private final String askedKey;

	public MovedIssue(Issue issue, String askedKey) {
		// Passes on the fetched issue's parts, so getKey() is the key the issue has now, while
		// askedKey keeps the key it was asked for.
		super(issue.getSelf(), issue.getKey(), issue.getId(), issue.getFields(), issue.getChangelog());
		this.askedKey = askedKey;
	}

	public String getAskedKey() {
		return askedKey;
	}

	/**
	 * The current key when the changelog shows a key change from the asked key, null otherwise.
	 */
	public String getNewKey() {
		if (getChangelog() != null) {
			for (ChangelogGroup group : getChangelog()) {
				for (ChangelogItem item : group.getItems()) {
					// Only a "Key" change whose old value is exactly the asked key counts.
					// askedKey must not be null once the changelog has items.
					if (KEY_FIELD.equals(item.getField()) && askedKey.equals(item.getFromString())) {
						return getKey();
					}
				}
			}
		}
		return null;
	}
}
