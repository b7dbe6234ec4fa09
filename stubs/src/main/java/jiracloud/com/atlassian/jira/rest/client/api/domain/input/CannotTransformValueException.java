/* Stand-in for the Jira REST Java client (not served): thrown when a field value cannot be written as JSON. */
package jiracloud.com.atlassian.jira.rest.client.api.domain.input;

public class CannotTransformValueException extends RuntimeException {

	public CannotTransformValueException(String message) {
		super(message);
	}
}
