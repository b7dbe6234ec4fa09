/*
 * Builds a ServerInfo from the "version" member of the answer; a missing or non-text version gives
 * null.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json;

import jiracloud.com.atlassian.jira.rest.client.internal.json.JsonParser;
import jiracloud.org.codehaus.jackson.JsonNode;

public class ServerInfoParser implements JsonParser<ServerInfo> {

	@Override
	public ServerInfo parse(JsonNode json) {
		return new ServerInfo(json.path("version").getTextValue());
	}
}
