/*
 * Parses the sprint picker answer's two arrays into the lists of a SimpleSprintPickerList, keeping
 * any sprint that appears in both.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json;

import java.util.ArrayList;
import java.util.List;

import jiracloud.com.atlassian.jira.rest.client.internal.json.JsonParser;
import jiracloud.org.codehaus.jackson.JsonNode;

/**
 * Reads the GreenHopper sprint picker's answer (/rest/greenhopper/1.0/sprint/picker).
 */
public class SimpleSprintPickerListJsonParser implements JsonParser<SimpleSprintPickerList> {

	@Override
	public SimpleSprintPickerList parse(JsonNode json) {
		// Both arrays are kept whole here; tallySprints later removes the repeats, favouring the
		// suggestions.
		return new SimpleSprintPickerList(parseSprints(json.path("suggestions")), parseSprints(json.path("allMatches")));
	}

	private List<SimpleSprint> parseSprints(JsonNode array) {
		List<SimpleSprint> sprints = new ArrayList<>();
		// A missing array is a missing node, which iterates as empty, so the list is empty.
		for (JsonNode sprint : array) {
			sprints.add(new SimpleSprint(sprint.path("id").asLong(), sprint.path("name").getTextValue()));
		}
		return sprints;
	}
}
