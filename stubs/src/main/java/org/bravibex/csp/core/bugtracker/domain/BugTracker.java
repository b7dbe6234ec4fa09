/* Stand-in for the host's API (the test-management application that loads the plug-in): plain class, called members only. */
package org.bravibex.csp.core.bugtracker.domain;

import org.bravibex.tm.domain.servers.AuthenticationProtocol;

public class BugTracker {

	private final String url;
	private final String name;
	private final AuthenticationProtocol authenticationProtocol;

	public BugTracker(String url, String name, AuthenticationProtocol authenticationProtocol) {
		this.url = url;
		this.name = name;
		this.authenticationProtocol = authenticationProtocol;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public AuthenticationProtocol getAuthenticationProtocol() {
		return authenticationProtocol;
	}
}
