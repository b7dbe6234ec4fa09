/*
 * Turns a page of a board's sprints into SimpleSprint objects, in the order of the "values" array.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json;

import java.util.ArrayList;
import java.util.List;

import jiracloud.com.atlassian.jira.rest.client.internal.json.JsonParser;
import jiracloud.org.codehaus.jackson.JsonNode;

/**
 * Reads a page of a board's sprints (/rest/agile/1.0/board/{id}/sprint) into a modifiable list.
 */
public class SimpleSprintListJsonParser implements JsonParser<List<SimpleSprint>> {

	@Override
	public List<SimpleSprint> parse(JsonNode json) {
		List<SimpleSprint> sprints = new ArrayList<>();
		for (JsonNode sprint : json.path("values")) {
			// A missing id reads as 0 through asLong, and a missing name as null.
			sprints.add(new SimpleSprint(sprint.path("id").asLong(), sprint.path("name").getTextValue()));
		}
		return sprints;
	}
}
