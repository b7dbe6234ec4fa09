/* Stand-in for the host's API (the test-management application that loads the plug-in): plain class, called members only. */
package org.bravibex.tm.service.system;

import java.util.Date;

public class BasicLicenseInfo {

	private final Date expirationDate;
	private final int maxUsers;

	public BasicLicenseInfo(Date expirationDate, int maxUsers) {
		this.expirationDate = expirationDate;
		this.maxUsers = maxUsers;
	}
}
