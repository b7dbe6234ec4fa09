/* Stand-in for the host's API (the test-management application that loads the plug-in): plain interface, called members only. */
package org.bravibex.tm.bugtracker.definition;

public interface RemoteIssue {

	String getDescription();

	void setDescription(String description);

	void setComment(String comment);
}
