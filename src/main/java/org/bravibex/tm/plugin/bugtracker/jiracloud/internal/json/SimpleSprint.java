package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json;

/**
 * A sprint as the sprint searches return it, offered as an option of the sprint field.
 */
public class SimpleSprint {

	private final Long id;
	private final String name;

	/**
	 * The id is what SimpleSprintPickerList deduplicates on and what becomes the sprint option's
	 * id.
	 */
	public SimpleSprint(Long id, String name) {
		this.id = id;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
