package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json;

import java.util.ArrayList;
import java.util.List;

/**
 * The GreenHopper epic picker's answer: lists of epics.
 */
public class EpicLinkWithGreenHopperPickerList {

	private final List<List<BasicEntity>> epicLists;

	public EpicLinkWithGreenHopperPickerList(List<List<BasicEntity>> epicLists) {
		this.epicLists = epicLists;
	}

	/**
	 * The epics of every list, as one list.
	 */
	public List<BasicEntity> tallyEpics() {
		// Keeps duplicates, so an epic in two lists appears twice, in list order.
		List<BasicEntity> epics = new ArrayList<>();
		for (List<BasicEntity> epicList : epicLists) {
			epics.addAll(epicList);
		}
		return epics;
	}
}
