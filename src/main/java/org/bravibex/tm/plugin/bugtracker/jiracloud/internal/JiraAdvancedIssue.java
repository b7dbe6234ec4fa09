/*
 * Jira issue that keeps its description as a generic field value and can fold a comment into that
 * description, stripping row markers and spacing out double-dash emphasis.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal;

import org.bravibex.tm.bugtracker.advanceddomain.AdvancedIssue;
import org.bravibex.tm.bugtracker.advanceddomain.FieldValue;

public class JiraAdvancedIssue extends AdvancedIssue {
	
	private String newKey;

	public void setDescription(String description) {
		addGenericFieldValue("description", description);
	}
	
	public void setComment(String comment) {
		StringBuilder newDescription = new StringBuilder(getDescription());
		newDescription.append("\n\n");
		newDescription.append(comment);
		
		// Removes every "# " and "| ", then pads double-dash runs of one or two words, e.g.
		// "--bold text--" becomes "-- bold text --".
		String resultDescription = newDescription.toString().		
				replaceAll("\\# ", "").        //order number

				replaceAll("\\| ", ""). //all parts of row except first
				
				replaceAll("--([\\w\u00e9\u00e8\u00ea\u00e0]+[ ]*[\\w\u00e9\u00e8\u00ea\u00e0]*)--","-- $1 --"); //italic format
		
		setDescription(resultDescription);
	}
	
	/**
	 * Field name serves as both FieldValue identifiers and the map key.
	 */
	private void addGenericFieldValue(String fieldName, String value) {
		FieldValue newValue = new FieldValue(fieldName, fieldName, value);
		getFieldValues().put(fieldName, newValue);
	}
	
    public String getNewKey() {
		return newKey;
	}
    public void setNewKey(String newKey) {
		this.newKey = newKey;
	}
}
