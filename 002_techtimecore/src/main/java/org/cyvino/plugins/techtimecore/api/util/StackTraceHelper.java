package org.cyvino.plugins.techtimecore.api.util;

/**
 * Overloads add an optional stack trace separator and a flag for including support information.
 */
public interface StackTraceHelper
{

    StackTraceInfo getStackTraceInfo(Throwable throwable, String userMessageSuffix, String supportUrl);

    StackTraceInfo getStackTraceInfo(Throwable throwable, String userMessageSuffix, String supportUrl, String stackTraceSeparator);

    StackTraceInfo getStackTraceInfo(Throwable throwable, String userMessageSuffix, String supportUrl, boolean includeSupportInformation);

    StackTraceInfo getStackTraceInfo(Throwable throwable, String userMessageSuffix, String supportUrl, String stackTraceSeparator, boolean includeSupportInformation);

}
