/*
 * Carries out the licence steps: reading the licence text from a file, parsing it, checking that
 * it covers a plug-in and the number of activated users, exposing its expiry and user cap, and
 * ending the process. The checks signal failure by throwing LicenseSecurityException instead of
 * returning a flag, and shutting down is a separate call, so reading, checking and stopping can be
 * ordered by the caller.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.licensevalidator.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;
import org.bravibex.tm.plugin.bugtracker.jiracloud.licensevalidator.com.license4j.License;
import org.bravibex.tm.plugin.bugtracker.jiracloud.licensevalidator.com.license4j.exceptions.LicenseSecurityException;
import org.bravibex.tm.plugin.bugtracker.jiracloud.licensevalidator.dto.LicenseInfo;
import org.bravibex.tm.service.license.ActivatedUsersCounter;

/**
 * Reads and checks the licence for LicenseValidator, and shuts the application down when a check fails.
 */
@Component
public class ValidationService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ValidationService.class);

	/**
	 * Supplied by the host; counted on each checkTotalActivatedUsers call, not cached.
	 */
	@Inject
	private ActivatedUsersCounter activatedUsersCounter;

	/**
	 * Held only so that shutDownApp can close it.
	 */
	@Inject
	private ConfigurableApplicationContext applicationContext;

	/**
	 * The text of the licence file, or null when it is missing or unreadable.
	 */
	public String readLicenseFile(String path) {
		// Only IOException is caught; the text is decoded as UTF-8 whatever the platform charset.
		try {
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			LOGGER.debug("no readable license file at {}", path, e);
			return null;
		}
	}

	public License validateLicense(String licenseText) {
		return License.read(licenseText);
	}

	public void validateLicenseForPlugin(License license, String plugin) throws LicenseSecurityException {
		// Either failure, an invalid licence or one that does not cover the plugin name, gives the
		// same exception.
		if (!license.isValid() || !license.covers(plugin)) {
			throw new LicenseSecurityException("The license is not valid for the plugin " + plugin);
		}
	}

	/**
	 * The count must be strictly above the cap to fail: with a cap of 10, 10 activated users pass
	 * and 11 throw.
	 */
	public void checkTotalActivatedUsers(License license) throws LicenseSecurityException {
		long activatedUsers = activatedUsersCounter.countActivatedUsers();
		if (activatedUsers > license.getMaxUsers()) {
			throw new LicenseSecurityException("The license allows " + license.getMaxUsers() + " users, "
					+ activatedUsers + " are activated");
		}
	}

	public LicenseInfo getLicenseInfo(License license) {
		return new LicenseInfo(license.getExpirationDate(), license.getMaxUsers());
	}

	/**
	 * Closes the Spring context that holds the plug-in, then ends the JVM with a non-zero status.
	 */
	public void shutDownApp() {
		LOGGER.error("License check failed: shutting down the application.");
		// The context is closed before exiting so that its beans' destroy callbacks run;
		// System.exit does not return.
		applicationContext.close();
		System.exit(1);
	}
}
