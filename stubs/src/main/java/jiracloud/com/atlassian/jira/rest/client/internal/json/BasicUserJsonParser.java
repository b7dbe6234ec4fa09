/* Stand-in for the Jira REST Java client (not served): parses a user (accountId, displayName, self). */
package jiracloud.com.atlassian.jira.rest.client.internal.json;

import jiracloud.com.atlassian.jira.rest.client.api.domain.BasicUser;
import jiracloud.org.codehaus.jackson.JsonNode;

public class BasicUserJsonParser implements JsonParser<BasicUser> {

	@Override
	public BasicUser parse(JsonNode json) {
		return new BasicUser(JiraJsonParsers.uri(json, "self"), JiraJsonParsers.text(json, "accountId"), JiraJsonParsers.text(json, "displayName"));
	}
}
