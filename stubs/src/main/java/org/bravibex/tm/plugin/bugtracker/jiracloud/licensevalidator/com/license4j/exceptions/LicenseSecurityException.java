/* Stand-in for license4j, a licence checker: it holds no key and refuses every licence. */
package org.bravibex.tm.plugin.bugtracker.jiracloud.licensevalidator.com.license4j.exceptions;

public class LicenseSecurityException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseSecurityException(String message) {
		super(message);
	}
}
