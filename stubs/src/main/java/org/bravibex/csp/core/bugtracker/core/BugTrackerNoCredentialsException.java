/* Stand-in for the host's API (the test-management application that loads the plug-in): plain class, called members only. */
package org.bravibex.csp.core.bugtracker.core;

public class BugTrackerNoCredentialsException extends BugTrackerRemoteException {

	private static final long serialVersionUID = 1L;

	public BugTrackerNoCredentialsException(String message, Throwable cause) {
		super(message, cause);
	}
}
