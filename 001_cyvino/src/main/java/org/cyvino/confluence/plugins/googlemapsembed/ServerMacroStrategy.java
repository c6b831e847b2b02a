/*
 * Implements MacroStrategy for Confluence Server. It gives the shared macro handler license
 * checks, filtered input parameters, API keys, short page links and default sizes. Each outcome is
 * turned into HTML by rendering a Velocity template through VelocityHelperService and storing the
 * result on the MacroCall with setResponse. Every method taking a Call, except validateCall and
 * isLicenced, casts it to MacroCall, so validateCall's instanceof test is what tells apart the
 * calls these casts accept. Message texts come from the I18nResolver, and the base URL for links
 * comes from the global settings.
 */
package org.cyvino.confluence.plugins.googlemapsembed;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.TinyUrl;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.plugins.googlemapsembed.api.Call;
import org.cyvino.plugins.googlemapsembed.api.MacroStrategy;
import org.cyvino.plugins.techtimecore.api.util.StaticResourceHandlerComponent;

@Component
public class ServerMacroStrategy implements MacroStrategy {

	private final static Logger log = LoggerFactory.getLogger(ServerMacroStrategy.class);

	public final static String SEARCH_PARAM = "search";
	private static final String URL_PARAM = "href";
	/**
	 * Resource path of the default map image; getDefaultMapImageLocationWithCDN passes it through
	 * transformStaticPath before use.
	 */
	public static final String PATH_TO_DEFAULT_IMAGE = "/download/resources/org.cyvino.confluence.plugins.googlemapsembed/GoogleMapsEmbed_80_v2.png";
	public static final String LANGUAGE_PARAM = "language";
	public static final String MAPTYPE_PARAM = "maptype";
	public static final String ZOOM_PARAM = "zoom";


	/**
	 * Macro parameters that are passed on; all others are dropped.
	 */
	private static final Set<String> ALLOWED_PARAMS;
	static {
		Set<String> params = new HashSet<String>();
		params.add(SEARCH_PARAM);
		params.add("width");
		params.add("height");
		params.add(URL_PARAM);
		params.add("id");
		params.add("class");
		params.add("title");
		params.add("style");
		params.add("frameborder");
		params.add("longdesc");
		params.add("marginheight");
		params.add("marginwidth");
		params.add("name");
		params.add("scrolling");
		params.add(LANGUAGE_PARAM);
		params.add(MAPTYPE_PARAM);
		params.add(ZOOM_PARAM);

		// Wrapped as unmodifiable, so the shared static set cannot change after class
		// initialisation.
		ALLOWED_PARAMS = Collections.unmodifiableSet(params);
	}


	private final LicenseManager licenseManager;
	private final I18nResolver i18n;
	private final SettingsManager settingsManager;
	private final StaticResourceHandlerComponent staticResourceHandlerComponent;
	private final VelocityHelperService velocityHelperService;

	@Autowired
	public ServerMacroStrategy(
			LicenseManager licenseManager,
			final I18nResolver i18n,
			final SettingsManager settingsManager,
			final StaticResourceHandlerComponent staticResourceHandlerComponent,
			final VelocityHelperService velocityHelperService
	) {
		this.licenseManager = licenseManager;
		this.i18n = i18n;
		this.settingsManager = settingsManager;
		this.staticResourceHandlerComponent = staticResourceHandlerComponent;
		this.velocityHelperService = velocityHelperService;
	}

	public boolean validateCall(final Call call) {
		// Any other Call implementation would fail the MacroCall casts in the methods below with a
		// ClassCastException; here it is reported as false instead.
		if (!(call instanceof MacroCall)) {
			log.error("Server macro strategy used, but call is not server call");
			return false;
		}

		return true;
	}

	public boolean isLicenced(final Call call) {
		// The call is ignored because license state is global; the non-silent check logs at info
		// level when the license is invalid.
		return licenseManager.isLicenseValid();
	}

	public void sendError(final String i18nKey, final Call call, final Map<String, Object> params) {
		final MacroCall macroCall = (MacroCall) call;
		// Copied so the caller's map is untouched; the errorMessage entry overwrites any entry of
		// the same name.
		final Map<String, Object> map = new HashMap<String, Object>(params);
		final String errorMsg = i18n.getText(i18nKey);
		map.put("errorMessage", errorMsg);
		log.error(errorMsg);

		final String response = velocityHelperService.getRenderedTemplate("html/googlemapsembed-error.vm", map);
		macroCall.setResponse(response);
	}

	public void sendLicenceError(final Call call) {
		final MacroCall macroCall = (MacroCall) call;
		final String errorMsg;
		final String i18nKey = "org.cyvino.confluence.plugins.googlemapsembed.license.not.valid";
		errorMsg = i18n.getText(i18nKey);
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("errorMessage", errorMsg);
		log.error(errorMsg);

		final String response = velocityHelperService.getRenderedTemplate("html/googlemapsembed-error.vm", params);
		macroCall.setResponse(response);

	}

	public void sendSimpleMessage(final String i18nKey, final Call call, final Map<String, Object> defaultParams, final Serializable... i18nParams) {
		final MacroCall macroCall = (MacroCall) call;
		final Map<String, Object> map = new HashMap<String, Object>(defaultParams);

		// i18nParams fill placeholders in the message. The text goes under errorMessageHtml into a
		// different template than sendError uses, and is logged only at debug level.
		final String errorMsg = i18n.getText(i18nKey, i18nParams);
		map.put("errorMessageHtml", errorMsg);
		log.debug(errorMsg);

		final String response = velocityHelperService.getRenderedTemplate("staticRenderTemplates/simple-error.vm", map);
		macroCall.setResponse(response);
	}

	@Override
	public void renderSearchOrLinkIframe(final Call call, final Map<String, Object> previousMap) {
		final MacroCall macroCall = (MacroCall) call;
		// The map is passed as given, unlike the list-of-addresses renderers, which copy it and
		// add the resolver as "i18n" for their templates.
		final String response = velocityHelperService.getRenderedTemplate("html/iframe.vm", previousMap);
		macroCall.setResponse(response);
	}

	@Override
	public void renderSearchOrLinkPDFIframe(final Call call, final Map<String, Object> previousMap) {
		final MacroCall macroCall = (MacroCall) call;
		final String response = velocityHelperService.getRenderedTemplate("staticRenderTemplates/mapPDF.vm", previousMap);
		macroCall.setResponse(response);
	}

	public void renderSearchOrLinkMSWordIframe(final Call call, final Map<String, Object> previousMap) {
		final MacroCall macroCall = (MacroCall) call;

		final String response = velocityHelperService.getRenderedTemplate("staticRenderTemplates/mapMSWord.vm", previousMap);
		macroCall.setResponse(response);
	}

	public void renderListOfAddressesIframe(final Call call, final Map<String, Object> previousMap) {
		final MacroCall macroCall = (MacroCall) call;
		// Copy first so adding "i18n" does not change the caller's map; the same pattern repeats
		// in the Word and PDF variants below.
		final Map<String, Object> map = new HashMap<String, Object>(previousMap);
		map.put("i18n", i18n);

		final String response = velocityHelperService.getRenderedTemplate("html/iframe-list-of-addresses.vm", map);
		macroCall.setResponse(response);
	}

	public void renderListOfAddressesMSWordIframe(final Call call, final Map<String, Object> previousMap) {
		final MacroCall macroCall = (MacroCall) call;
		final Map<String, Object> map = new HashMap<String, Object>(previousMap);
		map.put("i18n", i18n);

		final String response = velocityHelperService.getRenderedTemplate("staticRenderTemplates/iframe-list-of-addresses-msword.vm", map);
		macroCall.setResponse(response);
	}

	public void renderListOfAddressesPDFIframe(final Call call, final Map<String, Object> previousMap) {
		final MacroCall macroCall = (MacroCall) call;
		final Map<String, Object> map = new HashMap<String, Object>(previousMap);
		map.put("i18n", i18n);

		final String response = velocityHelperService.getRenderedTemplate("staticRenderTemplates/iframe-list-of-addresses-pdf.vm", map);
		macroCall.setResponse(response);
	}

	/**
	 * Filters the macro parameters; falls back to the default map when neither link nor search is given.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> getInputParams(final Call call) {
		final MacroCall macroCall = (MacroCall) call;
		final Map<String, String> macroParams = macroCall.getInputParams();

		final Map<String, String> output = new HashMap<String, String>();

		// Every allowed key is put even when absent, so missing parameters appear with null
		// values; HashMap accepts nulls, and isBlank treats null as blank.
		for (final String key : ALLOWED_PARAMS) {
			output.put(key, macroParams.get(key));
		}
		// Example: with only {width:"500"}, both href and search are blank, so href becomes the
		// URL from getDefaultMap, and language, maptype and zoom are removed. getDefaultMap
		// receives the map before that removal, so it still sees those three values.
		if (StringUtils.isBlank(output.get(URL_PARAM)) && StringUtils.isBlank(output.get(SEARCH_PARAM))) {
			output.put(URL_PARAM, getDefaultMap(call, output));
			output.remove(LANGUAGE_PARAM);
			output.remove(MAPTYPE_PARAM);
			output.remove(ZOOM_PARAM);
		}

		// Returned unmodifiable, so any caller that tries to add or remove keys gets
		// UnsupportedOperationException.
		return Collections.unmodifiableMap(output);
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> getInputParamsForListOfAddresses(final Call call) {
		final MacroCall macroCall = (MacroCall) call;
		final Map<String, String> macroParams = macroCall.getInputParams();

		final Map<String, String> output = new HashMap<String, String>();

		// Same whitelist as getInputParams but without the default-map fallback, so href and
		// search may both be null here.
		for (final String key : ALLOWED_PARAMS) {
			output.put(key, macroParams.get(key));
		}

		return Collections.unmodifiableMap(output);
	}

	public String getFrontendAPIKey() {
		// Both key getters read the same i18n entry, so changing where one key comes from means
		// changing both methods.
		return i18n.getText("org.cyvino.confluence.plugins.googlemapsembed.api.server.key");
	}

	public String getBackendAPIKey() {
		return i18n.getText("org.cyvino.confluence.plugins.googlemapsembed.api.server.key");
	}

	public String getTinyURL(final Call call) {
		final MacroCall macroCall = (MacroCall) call;

		// A missing conversion context or page entity gives a null content id, and the method then
		// returns null with a warning.
		final Long contentId = getContentId(macroCall.getConversionContext());
		if (contentId == null) {
			log.warn("shortCharID generation failed");
			return null;
		}

		// The TinyUrl for the content id yields a short identifier, and the link is the base URL
		// plus "/x/" plus that identifier. For example, base B and identifier "abc" give
		// "B/x/abc". A null identifier also returns null.
		final TinyUrl tinyUrl = new TinyUrl(contentId);
		final String shortCharId = tinyUrl.getIdentifier();
		if (shortCharId == null) {
			log.warn("shortCharID generation failed");
			return null;
		}

		final String baseUrl = getBaseUrl();

		return baseUrl + "/x/" + shortCharId;
	}

	@Override
	public String getDefaultMapImageLocationWithCDN() {
		return staticResourceHandlerComponent.transformStaticPath(PATH_TO_DEFAULT_IMAGE);
	}

	public String getMacroBody(final Call call) {
		return ((MacroCall) call).getBody();
	}

	public String getDefaultHeightParameter() {
		return DEFAULT_HEIGHT_PARAMETER;
	}
	public String getDefaultWidthParameter() {
		return DEFAULT_WIDTH_PARAMTER;
	}


	/**
	 * Defaults are kept as strings, so getDefaultHeightParameter and getDefaultWidthParameter
	 * return "400" and "600".
	 */
	private static final String DEFAULT_HEIGHT_PARAMETER = "400";
	private static final String DEFAULT_WIDTH_PARAMTER = "600";

	private String getBaseUrl() {
		return settingsManager.getGlobalSettings().getBaseUrl();
	}


	/**
	 * Returns null in two cases: with an error log when the context is null, and with a warning
	 * when the context has no entity. Callers must handle null, as getTinyURL does.
	 */
	public Long getContentId(ConversionContext conversionContext) {
		if (conversionContext == null) {
			log.error("Conversion Context is null");
			return null;
		}

		final ContentEntityObject contentEntity = conversionContext.getEntity();

		if (contentEntity == null) {
			log.warn("Content entity is null");
			return null;
		}

		return contentEntity.getId();
	}
}
