/* Stand-in for the host's API (the test-management application that loads the plug-in): plain class, called members only. */
package org.bravibex.csp.core.bugtracker.core;

public class BugTrackerLocalException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BugTrackerLocalException(Throwable cause) {
		super(cause);
	}

	public BugTrackerLocalException(String message, Throwable cause) {
		super(message, cause);
	}
}
