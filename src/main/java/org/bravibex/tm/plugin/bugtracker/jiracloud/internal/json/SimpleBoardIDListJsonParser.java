package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json;

import java.util.ArrayList;
import java.util.List;

import jiracloud.com.atlassian.jira.rest.client.internal.json.JsonParser;
import jiracloud.org.codehaus.jackson.JsonNode;

/**
 * Reads a page of boards (/rest/agile/1.0/board) into the list of their ids.
 */
public class SimpleBoardIDListJsonParser implements JsonParser<List<Long>> {

	@Override
	public List<Long> parse(JsonNode json) {
		List<Long> boardIds = new ArrayList<>();
		for (JsonNode board : json.path("values")) {
			// Only this page's boards. asLong() turns a missing or non-numeric id into 0.
			boardIds.add(board.path("id").asLong());
		}
		return boardIds;
	}
}
