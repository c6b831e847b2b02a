/*
 * Computes a plugin license's expiry as epoch milliseconds, choosing at runtime between two
 * reflective paths depending on whether the loaded PluginLicense type has a public
 * getDurationBeforeExpiry method. When it does, the remaining duration is added to the current
 * time. Otherwise the license or maintenance expiry date is unwrapped through Option.get and
 * converted with its getMillis method. Reflection failures are logged and returned as an empty
 * Optional, not thrown.
 */
package org.cyvino.plugins.techtimecore.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Date;
import java.util.Optional;

import org.apache.log4j.Logger;

public class LicenseStateManagerHelpers {
    /**
     * Picks which date the getExpiryDate path reads: LICENSE reads getExpiryDate, MAINTENANCE
     * reads getMaintenanceExpiryDate.
     */
    public enum ExpiryTypes {
        LICENSE,
        MAINTENANCE
    };

    private static final Logger log = Logger.getLogger(LicenseStateManagerHelpers.class);

    public static Optional<Long> getExpiryMillis(PluginLicense license, ExpiryTypes licenseExpiry) {
        // Checked on every call by scanning the public methods of PluginLicense.
        if (isGetDurationBeforeExpiryMethodPresent()) {
            try {
                // Looking methods up by name lets this compile against a PluginLicense type that
                // does not declare them.
                Class<?> pluginLicenseClass = Class.forName(PluginLicense.class.getName());
                Method getDurationMethod = pluginLicenseClass.getMethod("getDurationBeforeExpiry");
                // Unchecked cast: the invoked method's result is taken to be an Optional of
                // Duration, and an empty one yields an empty result.
                Optional<Duration> durationBeforeExpiryOptional = (Optional<Duration>) getDurationMethod.invoke(license);
                if (!durationBeforeExpiryOptional.isPresent()) {
                    return Optional.empty();
                }
                Duration durationBeforeExpiry = durationBeforeExpiryOptional.get();

                long nowMillis = new Date().getTime();

                // Converts time remaining into an absolute timestamp. For example, 3 days left
                // (259,200,000 ms) at now = 1,000,000 gives 260,200,000.
                long expiryMillis = durationBeforeExpiry.plusMillis(nowMillis).toMillis();

                return Optional.of(expiryMillis);

            } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
                log.error("Unable to get license expiry in milliseconds", e);
                return Optional.empty();
            }
        } else {
            try {
                Class<?> pluginLicenseClass = Class.forName(PluginLicense.class.getName());
                Method getExpiryDateMethod = pluginLicenseClass.getMethod("getExpiryDate");
                // Replaces the default getExpiryDate lookup only for MAINTENANCE.
                if (licenseExpiry.equals(ExpiryTypes.MAINTENANCE)) {
                    getExpiryDateMethod = pluginLicenseClass.getMethod("getMaintenanceExpiryDate");
                }
                Object expiryDateOptional = getExpiryDateMethod.invoke(license);

                Class<?> optionClass = Class.forName(Option.class.getName());
                Method getMethod = optionClass.getMethod("get");
                Object expiryDate = getMethod.invoke(expiryDateOptional);
                // getMillis is resolved on the runtime class of the unwrapped date, so any date
                // object with that method works.
                Class<?> dateTimeClass = expiryDate.getClass();
                Method getMillisMethod = dateTimeClass.getMethod("getMillis");
                Object expiryMillis = getMillisMethod.invoke(expiryDate);

                // Method.invoke boxes a primitive long return as Long, so this rejects only a
                // method whose return type is something else.
                if (!(expiryMillis instanceof Long)) {
                    log.error("expiryMillis is not of type Long");
                    return Optional.empty();
                }

                return Optional.of((Long) expiryMillis);
            } catch (InvocationTargetException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException e) {
                log.error("Unable to get license expiry in milliseconds", e);
                return Optional.empty();
            }
        }
    }

    /**
     * Matches by name alone, ignoring parameters, against whichever PluginLicense class is loaded
     * at runtime.
     */
    private static boolean isGetDurationBeforeExpiryMethodPresent() {
        try {
            Class<?> pluginLicenseClass = Class.forName(PluginLicense.class.getName());
            for (Method method : pluginLicenseClass.getMethods()) {
                if (method.getName().equals("getDurationBeforeExpiry")) {
                    return true;
                }
            }
            return false;
        } catch (ClassNotFoundException e) {
            log.error("PluginLicense class not found", e);
            return false;
        }
    }

}
