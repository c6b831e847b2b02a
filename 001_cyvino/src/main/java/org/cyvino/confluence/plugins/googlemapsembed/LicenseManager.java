/*
 * Decides whether the plugin license is present and free of errors by asking the UPM
 * PluginLicenseManager. isLicenseValid logs the reason at info level when the answer is false;
 * isLicenseValidSilent makes the same check without those info messages. Both delegate to one
 * private method.
 */
package org.cyvino.confluence.plugins.googlemapsembed;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks whether the plugin has a license without errors.
 *
 */
@Component
public class LicenseManager {

	private final PluginLicenseManager licenseManager;
	private final static Logger log = LoggerFactory.getLogger(LicenseManager.class);
	/**
	 * Starts true and is not reassigned in this class, so the unlicensed message depends only on
	 * logErrors.
	 */
	private boolean showErrors = true;

	@Autowired
	public LicenseManager(
			final PluginLicenseManager licenseManager
	) {
		this.licenseManager = licenseManager;
	}

	public boolean isLicenseValid() {
		return isLicenseValid1(true);
	}

	public boolean isLicenseValidSilent() {
		return isLicenseValid1(false);
	}


	private boolean isLicenseValid1(boolean logErrors) {
		PluginLicense pluginLicense;

		// The license Option is fetched twice, once to test isDefined and once to read it, so the
		// read is guarded separately below.
		if (licenseManager.getLicense().isDefined()) {
			try {
				pluginLicense = licenseManager.getLicense().get();
			} catch (final NullPointerException | NoSuchElementException e) {
				// The license may still be unavailable even though it was reported as defined.
				log.warn("Could not verify license validity", e);

				return false;
			}

			// A license that exists but carries an error counts as invalid; only a defined license
			// with no error returns true.
			if (pluginLicense.getError().isDefined()) {
				if (logErrors)
					log.info("Embed Google Maps Pro license is invalid");
				return false;
			} else {
				return true;
			}
		} else {
			if (showErrors) {
				if (logErrors)
					log.info("Embed Google Maps Pro is unlicensed");
			}
			return false;
		}
	}


}
