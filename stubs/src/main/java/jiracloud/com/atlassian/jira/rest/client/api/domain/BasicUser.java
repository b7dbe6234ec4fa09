/* Stand-in for the Jira REST Java client (not served): a Jira user (self is not kept: nothing reads it). */
package jiracloud.com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

public class BasicUser {

	private final String accountId;
	private final String displayName;

	public BasicUser(URI self, String accountId, String displayName) {
		this.accountId = accountId;
		this.displayName = displayName;
	}

	public String getAccountId() { return accountId; }
	public String getDisplayName() { return displayName; }
}
