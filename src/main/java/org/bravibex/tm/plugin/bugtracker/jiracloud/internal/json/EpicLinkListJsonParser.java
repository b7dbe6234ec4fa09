package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json;

import java.util.ArrayList;
import java.util.List;

import jiracloud.com.atlassian.jira.rest.client.internal.json.JsonParser;
import jiracloud.org.codehaus.jackson.JsonNode;

/**
 * Reads the epics of a JQL search answer into a modifiable list: key, and summary as name.
 */
public class EpicLinkListJsonParser implements JsonParser<List<BasicEntity>> {

	@Override
	public List<BasicEntity> parse(JsonNode json) {
		List<BasicEntity> epics = new ArrayList<>();
		// A missing "issues" array gives an empty list. A missing key or summary gives a null
		// part.
		for (JsonNode issue : json.path("issues")) {
			epics.add(new BasicEntity(issue.path("key").getTextValue(), issue.path("fields").path("summary").getTextValue()));
		}
		return epics;
	}
}
