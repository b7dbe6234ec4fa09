package org.bravibex.tm.plugin.bugtracker.jiracloud.licensevalidator.dto;

import java.util.Date;

/**
 * What the held licence grants: until when, and to how many users.
 */
public class LicenseInfo {

	private final Date expirationDate;
	private final int maxUsers;

	/**
	 * Values taken from the License for display. The user check reads the License itself.
	 */
	public LicenseInfo(Date expirationDate, int maxUsers) {
		this.expirationDate = expirationDate;
		this.maxUsers = maxUsers;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public int getMaxUsers() {
		return maxUsers;
	}
}
