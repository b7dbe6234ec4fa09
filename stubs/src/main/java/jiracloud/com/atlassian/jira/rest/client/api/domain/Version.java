/* Stand-in for the Jira REST Java client (not served): a project version: the type only, nothing here builds one (only the name is kept). */
package jiracloud.com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

public class Version {

	private final String name;

	public Version(URI self, Long id, String name) {
		this.name = name;
	}

	public String getName() { return name; }
}
