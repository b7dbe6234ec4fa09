/* Stand-in for the Jira REST Java client (not served): the error messages of a failed Jira answer. */
package jiracloud.com.atlassian.jira.rest.client.api.domain.util;

import java.util.Collection;

public class ErrorCollection {

	private final Collection<String> errorMessages;

	public ErrorCollection(Collection<String> errorMessages) {
		this.errorMessages = errorMessages;
	}

	public Collection<String> getErrorMessages() { return errorMessages; }
}
