/* Stand-in for the host's API (the test-management application that loads the plug-in): plain interface, called members only. */
package org.bravibex.tm.service.license;

public interface ActivatedUsersCounter {

	/**
	 * The host's count of activated users; the licence check compares it with the licence's maximum.
	 */
	long countActivatedUsers();
}
