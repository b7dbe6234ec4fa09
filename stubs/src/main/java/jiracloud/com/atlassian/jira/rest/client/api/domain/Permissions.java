/* Stand-in for the Jira REST Java client (not served): the permissions of the current user, by key. */
package jiracloud.com.atlassian.jira.rest.client.api.domain;

import java.util.Map;

public class Permissions {

	private final Map<String, Permission> permissions;

	public Permissions(Map<String, Permission> permissions) {
		this.permissions = permissions;
	}

	/** Null when the answer has no such permission. */
	public Permission getPermission(String key) { return permissions.get(key); }
}
