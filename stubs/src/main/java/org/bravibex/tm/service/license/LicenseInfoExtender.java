/* Stand-in for the host's API (the test-management application that loads the plug-in): plain interface, called members only. */
package org.bravibex.tm.service.license;

import org.bravibex.tm.service.system.BasicLicenseInfo;

public interface LicenseInfoExtender {

	BasicLicenseInfo getBasicLicenseInfo();
}
