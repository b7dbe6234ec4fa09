/* Stand-in for the Jira REST Java client (not served): a Jira project (self is not kept: nothing reads it). */
package jiracloud.com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

public class BasicProject {

	private final String key;
	private final Long id;
	private final String name;

	public BasicProject(URI self, String key, Long id, String name) {
		this.key = key;
		this.id = id;
		this.name = name;
	}

	public String getKey() { return key; }
	public String getName() { return name; }
	public Long getId() { return id; }
}
