/*
 * Holds one license, which it loads lazily and checks against a plugin and against the
 * activated-user limit. It shuts the application down when the license is absent or fails a check.
 * validate records the plugin, reads and parses the license file on first use, then runs the
 * checks, and a daily scheduled task repeats them for the last recorded plugin. The same license
 * feeds both info getters, which return null while none is loaded.
 */
package org.bravibex.tm.plugin.bugtracker.jiracloud.licensevalidator;

import java.util.Date;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Scheduled;
import org.bravibex.tm.plugin.bugtracker.jiracloud.licensevalidator.com.license4j.License;
import org.bravibex.tm.plugin.bugtracker.jiracloud.licensevalidator.com.license4j.exceptions.LicenseSecurityException;
import org.bravibex.tm.plugin.bugtracker.jiracloud.licensevalidator.dto.LicenseInfo;
import org.bravibex.tm.plugin.bugtracker.jiracloud.licensevalidator.service.ValidationService;
import org.bravibex.tm.service.license.LicenseInfoExtender;
import org.bravibex.tm.service.system.BasicLicenseInfo;

public class LicenseValidator implements LicenseInfoExtender {

    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseValidator.class);

    private static final String LICENSE_LOCATION = "/license/squash-tm.lic";

    /**
     * Set by validate and reused by the scheduled check, so it holds whichever plugin was
     * validated last.
     */
    private String pluginToCheck;

    @Value("${squash.path.plugins-path}")
    private String pluginsPath;

    private ValidationService validationService;
    @Inject
    private Environment environment;

    private License licenseToCheck;

    @Inject
    public LicenseValidator(ValidationService service){
        validationService = service;
    }

    public void validate(String plugin){
        pluginToCheck = plugin;

        // Loading is retried on every call while no license is held, so the file is read again by
        // the next validate if an earlier attempt yielded nothing.
        if(licenseToCheck == null){
            retrieveLicense();
        }
        doLicenseValidation();
    }

    @Scheduled(cron = "0 0 3 * * ?")
    // check every day at 3:00 AM
    public void periodicLicenseCheck(){
        // Boolean.valueOf is true only for the text true in any case, so an absent property keeps
        // the debug line off.
        Boolean isLogUsed = Boolean.valueOf(environment.getProperty("squash.validator.log.activate"));
        if(isLogUsed)  LOGGER.debug("Running periodic license check, {}", pluginToCheck);
        doLicenseValidation();
    }

    public LicenseInfo getLicenseInfo(){
        return (licenseToCheck != null) ? validationService.getLicenseInfo(licenseToCheck) : null;
    }

    /**
     * Only LicenseSecurityException is caught; any other exception from the checks propagates
     * without a shutdown.
     */
    private void doLicenseValidation(){
        if(licenseToCheck != null){
            try{
                validationService.validateLicenseForPlugin(licenseToCheck, pluginToCheck);
                validationService.checkTotalActivatedUsers(licenseToCheck);
            }catch (LicenseSecurityException e){
                LOGGER.error(e.getMessage(), e);
                validationService.shutDownApp();
            }
        }else{
            LOGGER.warn("You do not have any license on your Squash instance. Shut down initialized.");
            validationService.shutDownApp();
        }
    }

    private void retrieveLicense(){
        // Plain concatenation: a plugins path of /opt/plugins yields /opt/plugins/license/…, with
        // no separator check on the configured value.
        String licenseFromFile = validationService.readLicenseFile(pluginsPath+LICENSE_LOCATION);

        if(licenseFromFile != null){
            licenseToCheck = validationService.validateLicense(licenseFromFile);
        }
    }

    @Override
    public BasicLicenseInfo getBasicLicenseInfo() {
        if(licenseToCheck != null){
            Date expirationDate = validationService.getLicenseInfo(licenseToCheck).getExpirationDate();
            int maxUsers = validationService.getLicenseInfo(licenseToCheck).getMaxUsers();
            return new BasicLicenseInfo(expirationDate, maxUsers);
        }
        return null;
    }
}
