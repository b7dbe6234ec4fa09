/* Stand-in for the Jira REST Java client (not served): turns a JSON answer into a value. */
package jiracloud.com.atlassian.jira.rest.client.internal.json;

import jiracloud.org.codehaus.jackson.JsonNode;

public interface JsonParser<T> {

	T parse(JsonNode json);
}
