/* Stand-in for the host's API (the test-management application that loads the plug-in): plain class, called members only. */
package org.bravibex.csp.core.bugtracker.core;

public class BugTrackerRemoteException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BugTrackerRemoteException(String message, Throwable cause) {
		super(message, cause);
	}
}
