/* Stand-in for the host's API (the test-management application that loads the plug-in): plain class, called members only. */
package org.bravibex.tm.bugtracker.advanceddomain;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bravibex.tm.bugtracker.definition.RemoteIssue;

/**
 * An issue as a map of field values keyed by field id, in insertion order. setDescription and
 * setComment are left to the plug-in's subclass.
 */
public abstract class AdvancedIssue implements RemoteIssue {

	private String id;
	private AdvancedProject project;
	private String currentScheme;
	private String bugtracker;
	private final Map<String, FieldValue> fieldValues = new LinkedHashMap<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public AdvancedProject getProject() {
		return project;
	}

	public void setProject(AdvancedProject project) {
		this.project = project;
	}

	public String getCurrentScheme() {
		return currentScheme;
	}

	public void setCurrentScheme(String currentScheme) {
		this.currentScheme = currentScheme;
	}

	public void setBugtracker(String bugtracker) {
		this.bugtracker = bugtracker;
	}

	/**
	 * The live map: changes to it change the issue.
	 */
	public Map<String, FieldValue> getFieldValues() {
		return fieldValues;
	}

	public FieldValue getFieldValue(String fieldId) {
		return fieldValues.get(fieldId);
	}

	public void setFieldValue(String fieldId, FieldValue value) {
		fieldValues.put(fieldId, value);
	}

	/**
	 * The scalar of the "description" field value, or "" when there is none.
	 */
	@Override
	public String getDescription() {
		FieldValue description = fieldValues.get("description");
		if (description == null || description.getScalar() == null) {
			return "";
		}
		return description.getScalar();
	}
}
