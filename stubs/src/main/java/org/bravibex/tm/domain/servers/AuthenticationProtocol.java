/* Stand-in for the host's API (the test-management application that loads the plug-in): plain enum, called members only. */
package org.bravibex.tm.domain.servers;

public enum AuthenticationProtocol {
	BASIC_AUTH, OAUTH_1A, OAUTH_2
}
