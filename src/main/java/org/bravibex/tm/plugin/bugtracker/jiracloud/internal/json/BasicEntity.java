package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.json;

/**
 * An entity known by its key and name, such as an epic offered by the epic searches.
 */
public class BasicEntity {

	private final String key;
	private final String name;

	/**
	 * Either part is null when the JSON lacks that member or it is not text.
	 */
	public BasicEntity(String key, String name) {
		this.key = key;
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}
}
