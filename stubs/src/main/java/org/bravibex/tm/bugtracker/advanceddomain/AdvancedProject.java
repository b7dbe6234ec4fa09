/* Stand-in for the host's API (the test-management application that loads the plug-in): plain class, called members only. */
package org.bravibex.tm.bugtracker.advanceddomain;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A project with one field scheme (a list of fields) per scheme name.
 */
public class AdvancedProject {

	private String id;
	private String name;
	private final Map<String, List<Field>> schemes = new LinkedHashMap<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The live map: changes to it change the project.
	 */
	public Map<String, List<Field>> getSchemes() {
		return schemes;
	}

	public List<Field> getFieldScheme(String schemeName) {
		return schemes.get(schemeName);
	}
}
