/* Stand-in for the Jira REST Java client (not served): the schema of a field. */
package jiracloud.com.atlassian.jira.rest.client.api.domain;

public class FieldSchema {

	private final String type;
	private final String items;
	private final String system;
	private final String custom;

	public FieldSchema(String type, String items, String system, String custom) {
		this.type = type;
		this.items = items;
		this.system = system;
		this.custom = custom;
	}

	public String getType() { return type; }
	public String getItems() { return items; }
	public String getSystem() { return system; }
	public String getCustom() { return custom; }
}
