/*
 * A Spring component whose constructor lists the host and shared services the plugin depends on.
 * Each @ComponentImport field marks a service taken from outside the plugin under the given name
 * rather than defined inside it. Spring must resolve all six constructor arguments, including the
 * MacroHandlerListOfAddresses bean, before this component can be built. The five imported services
 * are stored in final fields.
 */
package org.cyvino.confluence.plugins.googlemapsembed;

import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.plugins.googlemapsembed.api.MacroHandlerListOfAddresses;
import org.cyvino.plugins.techtimecore.api.util.StaticResourceHandlerComponent;

@Component
public class Imports {

	@ComponentImport("pluginLicenseManager")
	private final PluginLicenseManager pluginLicenseManager;
	@ComponentImport("i18nResolver")
	private final I18nResolver i18nResolver;
	@ComponentImport("staticResourceHandlerComponent")
	private final StaticResourceHandlerComponent staticResourceHandlerComponent;
	@ComponentImport("settingsManager")
	private final SettingsManager settingsManager;
	@ComponentImport("velocityHelperService")
	private final VelocityHelperService velocityHelperService;

	/**
	 * Constructor injection means the component cannot exist unless every listed service is
	 * available when the context starts.
	 */
	@Autowired
	public Imports(
			final PluginLicenseManager pluginLicenseManager,
			final I18nResolver i18nResolver,
			final StaticResourceHandlerComponent staticResourceHandlerComponent,
			final SettingsManager settingsManager,
			final VelocityHelperService velocityHelperService,
			final MacroHandlerListOfAddresses macroHandlerListOfAddresses
	) {
		this.pluginLicenseManager = pluginLicenseManager;
		this.i18nResolver = i18nResolver;
		this.staticResourceHandlerComponent = staticResourceHandlerComponent;
		this.settingsManager = settingsManager;
		this.velocityHelperService = velocityHelperService;

	}
}
