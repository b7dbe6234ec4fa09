/*
 * Unchecked exception carrying the identifier of a project that was not found, which
 * projectNotFound puts into its message.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.internal.exceptions;

public class JiraProjectNotFound extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private String projectIdentifier;

	/**
	 * Leaves the identifier null.
	 */
	public JiraProjectNotFound() {

	}

	public JiraProjectNotFound(String identifier){
		this.projectIdentifier = identifier;
	}
	
	public String getProjectIdentifier(){
		return projectIdentifier;
	}

	
}
