/* Stand-in for the Jira REST Java client (not served): sets the authentication headers of each request. */
package jiracloud.com.atlassian.jira.rest.client.api;

import jiracloud.com.atlassian.httpclient.api.Request;

public interface AuthenticationHandler {

	void configure(Request.Builder builder);
}
