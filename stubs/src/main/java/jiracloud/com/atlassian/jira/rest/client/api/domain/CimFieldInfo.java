/* Stand-in for the Jira REST Java client (not served): a field of the creation metadata (allowedValues: empty when Jira lists none). */
package jiracloud.com.atlassian.jira.rest.client.api.domain;

import jiracloud.org.codehaus.jackson.JsonNode;

/**
 * Raw JSON allowedValues; no operations or autoCompleteUri.
 */
public class CimFieldInfo {

	private final String id;
	private final boolean required;
	private final String name;
	private final FieldSchema schema;
	private final Iterable<JsonNode> allowedValues;

	public CimFieldInfo(String id, boolean required, String name, FieldSchema schema, Iterable<JsonNode> allowedValues) {
		this.id = id;
		this.required = required;
		this.name = name;
		this.schema = schema;
		this.allowedValues = allowedValues;
	}

	public String getId() { return id; }
	public boolean isRequired() { return required; }
	public String getName() { return name; }
	public FieldSchema getSchema() { return schema; }
	public Iterable<JsonNode> getAllowedValues() { return allowedValues; }
}
