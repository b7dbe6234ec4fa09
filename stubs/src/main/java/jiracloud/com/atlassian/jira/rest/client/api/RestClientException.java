/* Stand-in for the Jira REST Java client (not served): the failure of a REST call (non-2xx answers carry Jira's errors and the status). */
package jiracloud.com.atlassian.jira.rest.client.api;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import jiracloud.com.atlassian.jira.rest.client.api.domain.util.ErrorCollection;

public class RestClientException extends RuntimeException {

	private final Collection<ErrorCollection> errorCollections;
	private final Integer statusCode;

	public RestClientException(String message, Throwable cause) {
		super(message, cause);
		this.errorCollections = Collections.emptyList();
		this.statusCode = null;
	}

	public RestClientException(String message, Throwable cause, Collection<ErrorCollection> errorCollections, int statusCode) {
		super(message, cause);
		this.errorCollections = errorCollections;
		this.statusCode = statusCode;
	}

	/** Empty when none. */
	public Collection<ErrorCollection> getErrorCollections() { return errorCollections; }
	public Optional<Integer> getStatusCode() { return Optional.ofNullable(statusCode); }
}
