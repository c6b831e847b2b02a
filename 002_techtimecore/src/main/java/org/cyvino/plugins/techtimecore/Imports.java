/*
 * Declares the host-application services this plugin imports through the Atlassian Spring Scanner,
 * so that they can be injected elsewhere in the plugin. Each field carries @ComponentImport, which
 * marks its type as a service to import from the host's OSGi service registry. The single
 * constructor receives one instance of each type and stores it. No method reads the fields, so the
 * class matters for its annotations and its constructor injection, not for any behaviour of its
 * own.
 */
package org.cyvino.plugins.techtimecore;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugin.webresource.WebResourceIntegration;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.assembler.PageBuilderService;

public class Imports {

    /**
     * Each imported field is paired with a constructor parameter of the same type. Keep the two
     * lists in step when adding or removing a service, because every final field must be assigned
     * in the constructor or the class will not compile.
     */
    @ComponentImport
    private final ModuleFactory moduleFactory;
    @ComponentImport
    private final ActiveObjects activeObjects;
    @ComponentImport
    private final ApplicationProperties applicationProperties;
    @ComponentImport
    private final CacheManager cacheManager;
    @ComponentImport
    private final EventPublisher eventPublisher;
    @ComponentImport
    private final I18nResolver i18nResolver;
    @ComponentImport
    private final LoginUriProvider loginUriProvider;
    @ComponentImport
    private final PageBuilderService pageBuilderService;
    @ComponentImport
    private final PluginAccessor pluginAccessor;
    @ComponentImport
    private final TemplateRenderer templateRenderer;
    @ComponentImport
    private final TransactionTemplate transactionTemplate;
    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final WebInterfaceManager webInterfaceManager;
    @ComponentImport
    private final WebResourceIntegration webResourceIntegration;


    /**
     * The container supplies the arguments by type, so parameter order need not match field order.
     * The order of the assignments below does not matter either: eventPublisher and i18nResolver
     * are assigned in swapped order with no effect.
     */
    public Imports(ModuleFactory moduleFactory,
                   ActiveObjects activeObjects,
                   ApplicationProperties applicationProperties,
                   CacheManager cacheManager,
                   EventPublisher eventPublisher,
                   I18nResolver i18nResolver,
                   LoginUriProvider loginUriProvider,
                   PageBuilderService pageBuilderService,
                   PluginAccessor pluginAccessor,
                   TemplateRenderer templateRenderer,
                   TransactionTemplate transactionTemplate,
                   UserManager userManager,
                   WebInterfaceManager webInterfaceManager,
                   WebResourceIntegration webResourceIntegration) {
        this.moduleFactory = moduleFactory;
        this.activeObjects = activeObjects;
        this.applicationProperties = applicationProperties;
        this.cacheManager = cacheManager;
        this.i18nResolver = i18nResolver;
        this.eventPublisher = eventPublisher;
        this.loginUriProvider = loginUriProvider;
        this.pageBuilderService = pageBuilderService;
        this.pluginAccessor = pluginAccessor;
        this.templateRenderer = templateRenderer;
        this.transactionTemplate = transactionTemplate;
        this.userManager = userManager;
        this.webInterfaceManager = webInterfaceManager;
        this.webResourceIntegration = webResourceIntegration;
    }
}
