/* Stand-in for the Jira REST Java client (not served): an issue type of the creation metadata, with its fields by id in Jira's order (self is not kept: nothing reads it). */
package jiracloud.com.atlassian.jira.rest.client.api.domain;

import java.net.URI;
import java.util.Map;

/**
 * Lacks description, subtask flag and icon.
 */
public class CimIssueType {

	private final Long id;
	private final String name;
	private final Map<String, CimFieldInfo> fields;

	public CimIssueType(URI self, Long id, String name, Map<String, CimFieldInfo> fields) {
		this.id = id;
		this.name = name;
		this.fields = fields;
	}

	public Long getId() { return id; }
	public String getName() { return name; }
	public Map<String, CimFieldInfo> getFields() { return fields; }
}
