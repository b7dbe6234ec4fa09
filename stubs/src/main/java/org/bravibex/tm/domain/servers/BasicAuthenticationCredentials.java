/* Stand-in for the host's API (the test-management application that loads the plug-in): plain class, called members only. */
package org.bravibex.tm.domain.servers;

public class BasicAuthenticationCredentials implements Credentials {

	private final String username;
	private final char[] password;

	public BasicAuthenticationCredentials(String username, char[] password) {
		this.username = username;
		this.password = password;
	}

	@Override
	public AuthenticationProtocol getImplementedProtocol() {
		return AuthenticationProtocol.BASIC_AUTH;
	}

	public String getUsername() {
		return username;
	}

	public char[] getPassword() {
		return password;
	}
}
