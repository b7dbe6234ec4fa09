/* Stand-in for license4j, a licence checker: it holds no key and refuses every licence. */
package org.bravibex.tm.plugin.bugtracker.jiracloud.licensevalidator.com.license4j;

import java.util.Date;

/**
 * A licence read from its text. It is never valid and covers no product.
 */
public class License {

	private License() {
	}

	public static License read(String licenseText) {
		return new License();
	}

	public boolean isValid() {
		return false;
	}

	public boolean covers(String product) {
		return false;
	}

	public Date getExpirationDate() {
		return null;
	}

	public int getMaxUsers() {
		return 0;
	}
}
