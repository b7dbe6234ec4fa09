/* Stand-in for the host's API (the test-management application that loads the plug-in): plain class, called members only. */
package org.bravibex.csp.core.bugtracker.core;

public class ProjectNotFoundException extends BugTrackerRemoteException {

	private static final long serialVersionUID = 1L;

	public ProjectNotFoundException() {
		super(null, null);
	}

	public ProjectNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
