/* Stand-in for the Jira REST Java client (not served): one permission of the current user (key is not kept: nothing reads it). */
package jiracloud.com.atlassian.jira.rest.client.api.domain;

public class Permission {

	private final boolean havePermission;

	public Permission(String key, boolean havePermission) {
		this.havePermission = havePermission;
	}

	public boolean havePermission() { return havePermission; }
}
