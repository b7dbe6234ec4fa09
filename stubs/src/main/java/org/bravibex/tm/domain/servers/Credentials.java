/* Stand-in for the host's API (the test-management application that loads the plug-in): plain interface, called members only. */
package org.bravibex.tm.domain.servers;

public interface Credentials {

	AuthenticationProtocol getImplementedProtocol();
}
