/* Stand-in for the Jira REST Java client (not served): the value of one field of a new issue. */
package jiracloud.com.atlassian.jira.rest.client.api.domain.input;

public class FieldInput {

	private final String id;
	private final Object value;

	public FieldInput(String id, Object value) {
		this.id = id;
		this.value = value;
	}

	public String getId() { return id; }
	public Object getValue() { return value; }
}
