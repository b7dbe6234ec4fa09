/* Stand-in for the Jira REST Java client (not served): one field change of a changelog entry. */
package jiracloud.com.atlassian.jira.rest.client.api.domain;

/**
 * Lacks fieldType, from and to.
 */
public class ChangelogItem {

	private final String field;
	private final String fromString;
	private final String toString;

	public ChangelogItem(String field, String fromString, String toString) {
		this.field = field;
		this.fromString = fromString;
		this.toString = toString;
	}

	public String getField() { return field; }
	public String getFromString() { return fromString; }
	public String getToString() { return toString; }
}
