package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The GreenHopper sprint picker's answer: its suggestions and all its matches, which may hold the same sprints.
 */
public class SimpleSprintPickerList {

	private final List<SimpleSprint> suggestions;
	private final List<SimpleSprint> allMatches;

	public SimpleSprintPickerList(List<SimpleSprint> suggestions, List<SimpleSprint> allMatches) {
		this.suggestions = suggestions;
		this.allMatches = allMatches;
	}

	/**
	 * The suggestions then the other matches, each sprint once.
	 */
	public List<SimpleSprint> tallySprints() {
		// Insertion order plus putIfAbsent keeps the first sprint seen for an id, e.g. suggestions
		// [2] and matches [1, 2] give [2, 1].
		Map<Long, SimpleSprint> sprints = new LinkedHashMap<>();
		for (SimpleSprint sprint : suggestions) {
			sprints.putIfAbsent(sprint.getId(), sprint);
		}
		for (SimpleSprint sprint : allMatches) {
			sprints.putIfAbsent(sprint.getId(), sprint);
		}
		return new ArrayList<>(sprints.values());
	}
}
