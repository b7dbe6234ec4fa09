/* Stand-in for the Jira REST Java client (not served): the field inputs of a new issue, by id in the order they were set. */
package jiracloud.com.atlassian.jira.rest.client.api.domain.input;

import java.util.Map;

public class IssueInput {

	private final Map<String, FieldInput> fields;

	public IssueInput(Map<String, FieldInput> fields) {
		this.fields = fields;
	}

	public Map<String, FieldInput> getFields() { return fields; }
}
