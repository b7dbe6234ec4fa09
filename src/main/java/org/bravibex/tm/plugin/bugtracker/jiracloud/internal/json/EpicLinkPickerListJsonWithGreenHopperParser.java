/*
 * Turns the GreenHopper epic picker's JSON into an EpicLinkWithGreenHopperPickerList, keeping one
 * inner list per epic list, and each list's epics in the order of the answer.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json;

import java.util.ArrayList;
import java.util.List;

import jiracloud.com.atlassian.jira.rest.client.internal.json.JsonParser;
import jiracloud.org.codehaus.jackson.JsonNode;

/**
 * Reads the GreenHopper epic picker's answer (/rest/greenhopper/1.0/epics): its epicLists, each with its epicNames.
 */
public class EpicLinkPickerListJsonWithGreenHopperParser implements JsonParser<EpicLinkWithGreenHopperPickerList> {

	@Override
	public EpicLinkWithGreenHopperPickerList parse(JsonNode json) {
		List<List<BasicEntity>> epicLists = new ArrayList<>();
		// path never returns null, so an answer without "epicLists" or "epicNames" yields empty
		// lists rather than failing.
		for (JsonNode epicList : json.path("epicLists")) {
			List<BasicEntity> epics = new ArrayList<>();
			for (JsonNode epic : epicList.path("epicNames")) {
				// getTextValue gives null when "key" or "name" is absent or not text.
				epics.add(new BasicEntity(epic.path("key").getTextValue(), epic.path("name").getTextValue()));
			}
			epicLists.add(epics);
		}
		return new EpicLinkWithGreenHopperPickerList(epicLists);
	}
}
