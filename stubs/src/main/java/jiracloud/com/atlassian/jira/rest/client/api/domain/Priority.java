/* Stand-in for the Jira REST Java client (not served): an issue priority. */
package jiracloud.com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

public class Priority {

	private final URI self;
	private final Long id;
	private final String name;

	public Priority(URI self, Long id, String name) {
		this.self = self;
		this.id = id;
		this.name = name;
	}

	public URI getSelf() { return self; }
	public Long getId() { return id; }
	public String getName() { return name; }
}
