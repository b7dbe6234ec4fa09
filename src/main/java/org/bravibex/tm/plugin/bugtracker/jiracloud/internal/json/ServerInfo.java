package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json;

/**
 * What /serverInfo tells of the remote Jira, mainly its version.
 */
public class ServerInfo {

	private final String version;

	/**
	 * Null when the answer has no textual "version".
	 */
	public ServerInfo(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}
}
