/* Stand-in for the Jira REST Java client (not served): one field of an issue: name from the answer's "names" (else the id), type from its "schema" (null when not expanded; "<items>-array" for arrays), value as in the answer (a JSON null is a NullNode). */
package jiracloud.com.atlassian.jira.rest.client.api.domain;

import jiracloud.org.codehaus.jackson.JsonNode;

public class IssueField {

	private final String id;
	private final String name;
	private final String type;
	private final JsonNode value;

	public IssueField(String id, String name, String type, JsonNode value) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getId() { return id; }
	public String getName() { return name; }
	public String getType() { return type; }
	public JsonNode getValue() { return value; }
}
