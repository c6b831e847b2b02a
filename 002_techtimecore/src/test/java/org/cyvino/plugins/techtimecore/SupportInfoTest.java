/*
 * Starts one Host before any test and checks components and helpers it serves against the test
 * plug-in's texts and modules. The stack-trace tests build error reports from throwables and read
 * their short message, cause list, hash, mail body, support URL and XML form. The licence test
 * feeds a fixed PluginLicense to the expiry helper. The descriptor test looks up modules of the
 * plug-in whose key the test classes return.
 */
package org.cyvino.plugins.techtimecore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import jakarta.xml.bind.JAXBContext;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.cyvino.plugins.techtimecore.api.about.AbstractAboutContent;
import org.cyvino.plugins.techtimecore.api.cloud.CloudPluginInfo;
import org.cyvino.plugins.techtimecore.api.license.LicenseStateManagerHelpers;
import org.cyvino.plugins.techtimecore.api.util.StackTraceHelper;
import org.cyvino.plugins.techtimecore.api.util.StackTraceInfo;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.host.Host;

/**
 * Error information, licence expiry and the module descriptors, with the test
 * plug-in's own i18n texts and modules.
 */
class SupportInfoTest {
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = new Host();
    }

    /**
     * Both throwables and their causes are created on the same line in one loop, so their frames
     * are identical and only the top-level message differs.
     */
    private static List<Throwable> sameTrace() {
        List<Throwable> errors = new ArrayList<>();
        for (String message : new String[]{"first", "second"}) {
            errors.add(new IllegalStateException(message, new IOException("disk: full")));
        }
        return errors;
    }

    @Test
    void stackTraceInfo() throws Exception {
        StackTraceHelper helper = host.getComponent(StackTraceHelper.class);
        List<Throwable> errors = sameTrace();
        StackTraceInfo info = helper.getStackTraceInfo(errors.get(0), "test.error.message", "test.support.url");
        String hash = info.getStackTraceHashCode();
        // The text for the first key comes first, then the throwable's toString.
        assertEquals("The test plug-in failed: java.lang.IllegalStateException: first", info.getShortMessage());
        // Only the causes below the top throwable are listed, each by its toString.
        assertEquals(List.of("java.io.IOException: disk: full"), info.getMessagesOfStackTraceCauses());
        // "first" and "second" give the same hash, so the hash leaves out the top-level message.
        assertEquals(hash, helper.getStackTraceInfo(errors.get(1), "test.error.message", "test.support.url").getStackTraceHashCode());
        // A throwable with other frames and no cause must hash differently.
        assertNotEquals(hash, helper.getStackTraceInfo(new IllegalStateException("first"), "test.error.message", "test.support.url").getStackTraceHashCode());
        // The body is percent-encoded: spaces become %20, and CRLF separates the error, root cause
        // and hash lines.
        assertEquals("Error%3A%20The%20test%20plug-in%20failed%3A%20java.lang.IllegalStateException%3A%20first%0D%0A"
                + "Root%20cause%3A%20java.io.IOException%3A%20disk%3A%20full%0D%0AError%20hash%3A%20" + hash, info.getErrorInMailto());
        // The second key gives the base URL, and the query is form-encoded: spaces become '+' and
        // colons are dropped.
        assertEquals("https://support.example.com/new?top=The+test+plug-in+failed+java.lang.IllegalStateException+first"
                + "&bottom=java.io.IOException+disk+full&hash=" + hash, info.getSupportUrl());
        StringWriter xml = new StringWriter();
        // The assertion checks that the two elements are written next to each other and in this
        // order.
        JAXBContext.newInstance(StackTraceInfo.class).createMarshaller().marshal(info, xml);
        assertTrue(xml.toString().contains("<shortMessage>The test plug-in failed: java.lang.IllegalStateException: first</shortMessage>"
                + "<messagesOfStackTraceCauses>java.io.IOException: disk: full</messagesOfStackTraceCauses>"), xml.toString());
    }

    @Test
    void stackTraceInfoOptions() {
        StackTraceHelper helper = host.getComponent(StackTraceHelper.class);
        Throwable error = new IllegalArgumentException();
        // With a literal URL and false, the support URL comes back exactly as passed, with no
        // query added.
        StackTraceInfo info = helper.getStackTraceInfo(error, "test.error.message", "https://help.example.com", false);
        assertEquals("https://help.example.com", info.getSupportUrl());
        // A throwable without a cause gives an empty list, not null.
        assertEquals(List.of(), info.getMessagesOfStackTraceCauses());
        // A throwable without a message adds only its class name.
        assertEquals("The test plug-in failed: java.lang.IllegalArgumentException", info.getShortMessage());
        // The same throwable with an extra package argument must give a different hash.
        assertNotEquals(info.getStackTraceHashCode(),
                helper.getStackTraceInfo(error, "test.error.message", "test.support.url", "org.cyvino.no.such.package").getStackTraceHashCode());
        // A null throwable yields null rather than an exception.
        assertNull(helper.getStackTraceInfo(null, "test.error.message", "test.support.url"));
    }

    /**
     * Returns the given Options unchanged and never reports an error.
     */
    private static PluginLicense license(Option<DateTime> expiry, Option<DateTime> maintenanceExpiry) {
        return new PluginLicense() {
            @Override
            public Option<String> getError() {
                return Option.none();
            }

            @Override
            public Option<DateTime> getExpiryDate() {
                return expiry;
            }

            @Override
            public Option<DateTime> getMaintenanceExpiryDate() {
                return maintenanceExpiry;
            }
        };
    }

    @Test
    void licenceExpiry() {
        DateTime expiry = new DateTime(2027, 3, 1, 0, 0, DateTimeZone.UTC);
        // Maintenance ends before the licence and at another hour, so mixing up the two expiry
        // types would fail the assertions.
        DateTime maintenance = new DateTime(2026, 12, 31, 12, 0, DateTimeZone.UTC);
        PluginLicense license = license(Option.some(expiry), Option.some(maintenance));
        assertEquals(Optional.of(expiry.getMillis()), LicenseStateManagerHelpers.getExpiryMillis(license, LicenseStateManagerHelpers.ExpiryTypes.LICENSE));
        assertEquals(Optional.of(maintenance.getMillis()), LicenseStateManagerHelpers.getExpiryMillis(license, LicenseStateManagerHelpers.ExpiryTypes.MAINTENANCE));
        // The licence type gives empty even though a maintenance date exists, so it never falls
        // back to maintenance.
        assertEquals(Optional.empty(), LicenseStateManagerHelpers.getExpiryMillis(license(Option.none(), Option.some(maintenance)),
                LicenseStateManagerHelpers.ExpiryTypes.LICENSE));
    }

    @Test
    void moduleDescriptors() {
        Plugin plugin = host.getComponent(PluginAccessor.class).getPlugin("org.cyvino.test.aboutplugin");
        var about = plugin.getModuleDescriptorsByModuleClass(AbstractAboutContent.class);
        assertEquals(1, about.size());
        // Two calls return the same about module, so that descriptor keeps its module.
        assertSame(about.get(0).getModule(), about.get(0).getModule());
        var cloud = plugin.getModuleDescriptorsByModuleClass(CloudPluginInfo.class).get(0);
        // The cloud descriptor builds a new module on every call.
        assertNotSame(cloud.getModule(), cloud.getModule());
        assertEquals("org.cyvino.test.aboutplugin", cloud.getModule().getPluginKey());
    }
}
