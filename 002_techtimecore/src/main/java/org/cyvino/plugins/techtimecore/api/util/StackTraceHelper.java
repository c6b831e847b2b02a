package org.cyvino.plugins.techtimecore.api.util;

/**
 * Overloads add an optional package to report on and a flag for resolving the support URL key.
 */
public interface StackTraceHelper
{

    StackTraceInfo getStackTraceInfo(Throwable throwable, String i18nUiMessage, String i18nSupportUrl);

    StackTraceInfo getStackTraceInfo(Throwable throwable, String i18nUiMessage, String i18nSupportUrl, String packageToReportOn);

    StackTraceInfo getStackTraceInfo(Throwable throwable, String i18nUiMessage, String i18nSupportUrl, boolean updateI18nSupportUrl);

    StackTraceInfo getStackTraceInfo(Throwable throwable, String i18nUiMessage, String i18nSupportUrl, String packageToReportOn, boolean updateI18nSupportUrl);

}
