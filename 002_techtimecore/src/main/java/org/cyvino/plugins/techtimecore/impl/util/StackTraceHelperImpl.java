/*
 * Builds a StackTraceInfo from a throwable: a localized short message, the class-and-message text
 * of each cause, a hex hash of the cause chain's stack frames, a URL-encoded mailto body and a
 * support link. Every overload delegates to the five-argument method, filling packageToReportOn
 * with null or updateI18nSupportUrl with true where they are not passed. All visible text is
 * resolved through the injected I18nResolver, with exception strings passed as message arguments,
 * and EncodeUtils encodes the mail and link parts.
 */
package org.cyvino.plugins.techtimecore.impl.util;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.plugins.techtimecore.api.util.StackTraceHelper;
import org.cyvino.plugins.techtimecore.api.util.StackTraceInfo;

/**
 * Generates a StackTraceInfo object from a {@link Throwable}.
 *
 */
@Component("stackTraceHelper")
@ExportAsService
public class StackTraceHelperImpl implements StackTraceHelper {

	/**
	 * Resolves every i18n key used here; the caller's keys and the fixed mailto keys all go
	 * through it.
	 */
	private final I18nResolver i18n;

	@Autowired
	public StackTraceHelperImpl(I18nResolver i18n) {
		this.i18n = i18n;
	}

	/**
	 * Generates a StackTraceInfo object from a {@link Throwable}, internationalised.
	 *
	 * @param e
	 * @param i18nUiMessage, the i18n key of the message to use in the UI to describe the error
	 * @param i18nSupportUrl, the i18n key of the message to use in the UI as a link to the support Url for the error
	 * @return a StackTraceInfo object from a {@link Throwable}
	 */
	@Deprecated
	@Override
	public StackTraceInfo getStackTraceInfo(Throwable e, String i18nUiMessage, String i18nSupportUrl) {
		return getStackTraceInfo(e, i18nUiMessage, i18nSupportUrl, null, true);
	}

	@Override
	public StackTraceInfo getStackTraceInfo(Throwable e, String i18nUiMessage, String i18nSupportUrl, boolean updateI18nSupportUrl) {
		return getStackTraceInfo(e, i18nUiMessage, i18nSupportUrl, null, updateI18nSupportUrl);
	}

	@Override
	public StackTraceInfo getStackTraceInfo(Throwable e, String i18nUiMessage, String i18nSupportUrl, String packageToReportOn) {
		return getStackTraceInfo(e, i18nUiMessage, i18nSupportUrl, packageToReportOn, true);
	}

	@Override
	public StackTraceInfo getStackTraceInfo(Throwable e, String i18nUiMessage, String i18nSupportUrl, String packageToReportOn, boolean updateI18nSupportUrl) {
		// A null throwable gives null, not an empty info object.
		if (e == null) {
			return null;
		}
		StackTraceInfo stackTraceInfo = new StackTraceInfo();
		String shortMessage = getShortMessage(e, i18nUiMessage);
		// The bottom cause is the deepest throwable in the getCause chain, or e itself when it has
		// no cause.
		Throwable bottomCause = getBottomCause(e);
		// ": " suits display text, while the support link uses a space because encodeForSupportUrl
		// removes encoded colons anyway.
		String bottomCauseDisplayString = getClassAndMessageString(bottomCause, ": ");
		String bottomCauseSupportUrlString = getClassAndMessageString(bottomCause, " ");
		String hashCode = calculateStackTraceHash(e, packageToReportOn);
		stackTraceInfo.setShortMessage(shortMessage);
		stackTraceInfo.setStackTraceHashCode(hashCode);
		// Starts at e's cause, so the top throwable is left out of this list, and a throwable with
		// no cause gives an empty list.
		stackTraceInfo.setMessagesOfStackTraceCauses(getAllExceptionMessages(e.getCause()));
		stackTraceInfo.setErrorInMailto(generateErrorInMailto(shortMessage, bottomCauseDisplayString, hashCode));
		if (updateI18nSupportUrl) {
			stackTraceInfo.setSupportUrl(generateSupportUrl(shortMessage, bottomCauseSupportUrlString, hashCode, i18nSupportUrl));
		} else {
			stackTraceInfo.setSupportUrl(i18nSupportUrl);
		}

		return stackTraceInfo;
	}

	private final static Logger log = LoggerFactory.getLogger(StackTraceHelperImpl.class);

	/**
	 * Generates a hash of the StackTrace
	 *
	 * @param e the Throwable to log
	 * @param includePackage, an optional package key. Will only include lines in that package
	 * @return the hashCode
	 */
	private String calculateStackTraceHash(Throwable e, String includePackage) {
		// For each throwable in the chain the buffer gets its class name, then line, class and
		// method of each frame passing the package filter. Exception class names are always
		// included, even when no frame matches.
		StringBuilder sb = new StringBuilder();
		while (e != null) {
			sb.append(e.getClass().getName()).append(",");

			if (e.getStackTrace() != null) {
				for (StackTraceElement element : e.getStackTrace()) {
					if (element != null && shouldIncludePackage(includePackage, element)) {
						sb.append(element.getLineNumber()).append(",");
						sb.append(element.getClassName())
								.append(",")
								.append(element.getMethodName())
								.append(", ");
					}
				}
			}
			// The buffer is never cleared, so each debug line holds everything gathered so far in
			// the chain.
			log.debug(sb.toString());

			e = e.getCause();
		}
		// Identical traces give the same hex value, but line numbers are part of the input, so
		// moving code changes the hash.
		return Integer.toHexString(sb.toString().hashCode());
	}

	private String getShortMessage(@Nonnull Throwable e, String i18nUiMessage) {
		// The UI message receives one argument, the class name and message of the top throwable.
		return i18n.getText(i18nUiMessage, new Serializable[]{getClassAndMessageString(e, ": ")});
	}

	private static List<String> getAllExceptionMessages(@Nonnull Throwable e) {
		List<String> exceptionMessages = new LinkedList<String>();

		while (e != null) {
			exceptionMessages.add(getClassAndMessageString(e, ": "));
			e = e.getCause();
		}

		return exceptionMessages;
	}

	private String generateErrorInMailto(String topErrorMessage, String bottomCauseMessage, String hash) {
		// Three localized lines are joined with CRLF and the whole body is encoded, so the CRLF
		// pairs end up percent-encoded too.
		return EncodeUtils.encodeForMail(
				i18n.getText("cyvino.core.error.mailto.top.message", new Serializable[]{topErrorMessage})
						+ "\r\n"
						+ i18n.getText("cyvino.core.error.mailto.bottom.message", new Serializable[]{bottomCauseMessage})
						+ "\r\n"
						+ i18n.getText("cyvino.core.error.mailto.hash.message", new Serializable[]{hash})
		);
	}

	private String generateSupportUrl(String topErrorMessage, String bottomErrorMessage, String hash, String i18nSupportUrl) {
		// A null top message is replaced by an empty string before encoding.
		String topErrorMessagePart = EncodeUtils.encodeForSupportUrl(topErrorMessage == null ? "" : topErrorMessage);
		String bottomErrorMessagePart = EncodeUtils.encodeForSupportUrl(bottomErrorMessage);
		String hashPart = EncodeUtils.encodeForSupportUrl(hash);
		return i18n.getText(i18nSupportUrl, new Serializable[]{topErrorMessagePart, bottomErrorMessagePart, hashPart});
	}

	private static Throwable getBottomCause(@Nonnull Throwable e) {
		while (e.getCause() != null) {
			e = e.getCause();
		}
		return e;
	}

	private static boolean shouldIncludePackage(String includePackage, @Nonnull StackTraceElement element) {
		// A null or empty package keeps every frame; otherwise the frame's class name must start
		// with the given prefix.
		return includePackage == null || includePackage.isEmpty() || element.getClassName().startsWith(includePackage);
	}

	@Nonnull
	private static String getClassAndMessageString(@Nonnull Throwable e, String separator) {
		StringBuilder sb = new StringBuilder();
		sb.append(e.getClass().getName());
		// A null message leaves only the class name, e.g. "java.lang.NullPointerException".
		if (e.getMessage() != null) {
			sb.append(separator).append(e.getMessage());
		}
		return sb.toString();
	}

}
