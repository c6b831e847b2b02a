/*
 * Builds one host for the macro tests, whose licence manager always reports a valid licence, and
 * renders macros on it from parameter pairs. render and renderBody both go through get, so every
 * test in the JVM shares the same host.
 */
package org.cyvino.confluence.plugins.googlemapsembed;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;

import stubs.host.Host;

/**
 * The host stand-in with both plug-ins, and a valid licence given by this test code alone.
 */
final class LicensedHost {
    /**
     * A licence with no error, no expiry date and no maintenance expiry date, which the macros
     * accept as valid.
     */
    static final PluginLicense VALID_LICENSE = new PluginLicense() {
        @Override
        public Option<String> getError() {
            return Option.none();
        }

        @Override
        public Option<DateTime> getExpiryDate() {
            return Option.none();
        }

        @Override
        public Option<DateTime> getMaintenanceExpiryDate() {
            return Option.none();
        }
    };

    private static Host host;

    private LicensedHost() {
    }

    /**
     * Synchronized so that concurrent first calls create only one host; every later call returns
     * that same instance.
     */
    static synchronized Host get() throws Exception {
        if (host == null) {
            host = new Host(new PluginLicenseManager() {
                @Override
                public Option<PluginLicense> getLicense() {
                    return Option.some(VALID_LICENSE);
                }
            });
        }
        return host;
    }

    /** Runs the XHTML macro on a page; keyValues are the macro parameters, in pairs. */
    static String renderBody(String macro, String outputType, String body, String... keyValues) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        // keyValues must have an even count, because an odd count makes keyValues[i + 1] throw
        // ArrayIndexOutOfBoundsException. The LinkedHashMap keeps the parameters in the order
        // given.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return get().macro(macro, false, outputType, params, body);
    }

    static String render(String macro, String outputType, String... keyValues) throws Exception {
        return renderBody(macro, outputType, "", keyValues);
    }
}
