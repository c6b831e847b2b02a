// Host stand-in program: loads the plug-ins' descriptors and one Spring context, as Confluence would.
package stubs.host;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugin.web.model.WebPanel;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.util.Option;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.RawEntity;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads every atlassian-plugin.xml on the classpath, builds one Spring context (host components
 * first, then each plug-in's META-INF/spring/*.xml) and serves the plug-ins' modules: macros,
 * servlets, web panels, declared module types, components, template context items, ActiveObjects
 * entities, i18n and download resources. Modules are created by Spring autowiring.
 */
public class Host implements PluginAccessor, ModuleFactory, WebInterfaceManager, AutoCloseable {
    record MacroModule(String name, boolean wiki, String className) {
    }

    record ServletModule(String urlPattern, String className) {
    }

    record PanelModule(String location, String providerClass, String template) {
    }

    private final ClassLoader classLoader = Host.class.getClassLoader();
    private final Map<String, HostPlugin> plugins = new LinkedHashMap<>();
    private final List<MacroModule> macros = new ArrayList<>();
    final List<ServletModule> servlets = new ArrayList<>();
    /** "pluginKey/name" to the classpath location of a download resource. */
    final Map<String, String> downloads = new HashMap<>();
    private final List<PanelModule> panels = new ArrayList<>();
    private final Map<String, String> contextItemClasses = new LinkedHashMap<>();
    private Map<String, Object> contextItems;
    private final GenericApplicationContext context = new GenericApplicationContext();
    private final VelocityRenderer renderer = new VelocityRenderer(this::templateGlobals);

    /**
     * @param hostComponents components that take the place of the host's own of the same type
     *                       (tests use it; the host gives none)
     */
    public Host(Object... hostComponents) throws Exception {
        List<Document> descriptors = new ArrayList<>();
        // All plug-ins share this one class loader and one Spring context, whereas the host gives
        // each plug-in its own bundle class loader and context, so here the beans of one plug-in
        // are visible to every other.
        for (URL url : Collections.list(classLoader.getResources("atlassian-plugin.xml"))) {
            try (InputStream in = url.openStream()) {
                descriptors.add(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
            }
        }
        Map<String, String> moduleTypes = new HashMap<>();
        List<String> i18n = new ArrayList<>();
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (Document descriptor : descriptors) {
            forEach(descriptor.getDocumentElement(), "module-type", e -> moduleTypes.put(e.getAttribute("key"), e.getAttribute("class")));
            forEach(descriptor.getDocumentElement(), "resource", e -> {
                if (e.getAttribute("type").equals("i18n")) {
                    i18n.add(e.getAttribute("location").replace('.', '/') + ".properties");
                }
            });
            forEach(descriptor.getDocumentElement(), "ao", ao -> forEach(ao, "entity", e -> entities.add(entityClass(e.getTextContent().trim()))));
        }

        register("host.environment", new HostEnvironment());
        register("host.i18nResolver", new HostI18nResolver(i18n));
        register("host.velocity", renderer);
        @SuppressWarnings("unchecked") Class<? extends RawEntity<?>>[] entityArray = entities.toArray(new Class[0]);
        register("host.activeObjects", new HostActiveObjects(entityArray));
        register("host.cacheManager", new HostCacheManager());
        register("host.transactionTemplate", new HostTransactionTemplate());
        register("host.eventPublisher", new EventPublisher() { });
        register("host.pageBuilderService", new PageBuilderService() { });
        // The Marketplace licence: this host has none to give.
        register("host.pluginLicenseManager", (PluginLicenseManager) Option::none);
        register("host", this);
        for (Object component : hostComponents) {
            register(component.getClass().getName(), component).setPrimary(true);
        }
        new XmlBeanDefinitionReader(context).loadBeanDefinitions("classpath*:META-INF/spring/*.xml");
        context.refresh();
        ComponentLocator.setComponentLocator(new ComponentLocator() {
            @Override
            protected <T> T getComponentInternal(Class<T> type) {
                return context.getBean(type);
            }
        });

        for (Document descriptor : descriptors) {
            loadPlugin(descriptor.getDocumentElement(), moduleTypes);
        }
    }

    private org.springframework.beans.factory.config.BeanDefinition register(String name, Object component) {
        @SuppressWarnings("unchecked") Class<Object> type = (Class<Object>) component.getClass();
        context.registerBean(name, type, () -> component);
        return context.getBeanDefinition(name);
    }

    @SuppressWarnings("unchecked")
    private Class<? extends RawEntity<?>> entityClass(String name) {
        return (Class<? extends RawEntity<?>>) loadClass(name);
    }

    private Class<?> loadClass(String name) {
        try {
            return Class.forName(name, true, classLoader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("A descriptor names a missing class: " + name, e);
        }
    }

    private void loadPlugin(Element root, Map<String, String> moduleTypes) {
        String key = root.getAttribute("key");
        Map<String, String> params = new LinkedHashMap<>();
        String[] version = {""};
        forEach(root, "plugin-info", info -> {
            forEach(info, "version", v -> version[0] = v.getTextContent().trim());
            forEach(info, "param", p -> params.put(p.getAttribute("name"), p.getTextContent().trim()));
        });
        HostPlugin plugin = new HostPlugin(root.getAttribute("name"), new PluginInformation(version[0], params));
        plugins.put(key, plugin);

        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element e)) {
                continue;
            }
            String className = e.getAttribute("class");
            switch (e.getTagName()) {
                case "xhtml-macro", "macro" -> macros.add(new MacroModule(e.getAttribute("name"), e.getTagName().equals("macro"), className));
                case "servlet" -> forEach(e, "url-pattern", p -> servlets.add(new ServletModule(p.getTextContent().trim(), className)));
                case "resource" -> {
                    if (e.getAttribute("type").equals("download")) {
                        downloads.put(key + "/" + e.getAttribute("name"), e.getAttribute("location"));
                    }
                }
                case "web-panel" -> {
                    String[] provider = {null};
                    String[] template = {null};
                    forEach(e, "context-provider", p -> provider[0] = p.getAttribute("class"));
                    forEach(e, "resource", r -> template[0] = r.getAttribute("location"));
                    panels.add(new PanelModule(e.getAttribute("location"), provider[0], template[0]));
                }
                case "template-context-item" -> contextItemClasses.put(e.getAttribute("context-key"), className);
                // A component is built on its first getModule call; its interface elements and
                // public attribute are not read.
                case "component" -> plugin.add(loadClass(className), new ComponentDescriptor<>(className));
                default -> {
                    String descriptorClass = moduleTypes.get(e.getTagName());
                    if (descriptorClass != null) {
                        AbstractModuleDescriptor<?> descriptor = (AbstractModuleDescriptor<?>) create(loadClass(descriptorClass));
                        // The descriptor gets only the module's class name, not the plug-in and
                        // XML element that the host passes to init, so it sees no key, name or
                        // params.
                        descriptor.init(className);
                        plugin.add(loadClass(className), descriptor);
                    }
                }
            }
        }
    }

    private static void forEach(Element parent, String tag, Consumer<Element> action) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element e && e.getTagName().equals(tag)) {
                action.accept(e);
            }
        }
    }

    private Object create(Class<?> type) {
        return context.getAutowireCapableBeanFactory().createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T createModule(String name, ModuleDescriptor<T> moduleDescriptor) {
        return (T) create(loadClass(name));
    }

    @Override
    public Plugin getPlugin(String key) {
        return plugins.get(key);
    }

    public <T> T getComponent(Class<T> type) {
        return context.getBean(type);
    }

    private synchronized Map<String, Object> templateGlobals() {
        if (contextItems == null) {
            contextItems = new HashMap<>();
            contextItemClasses.forEach((contextKey, className) -> contextItems.put(contextKey, create(loadClass(className))));
        }
        return contextItems;
    }

    /** Each panel's HTML is its template rendered with its context provider's map. */
    @Override
    public List<WebPanel> getDisplayableWebPanels(String location, Map<String, Object> panelContext) {
        // Panels are not filtered by conditions or sorted by weight as the host does; every panel
        // at the location is returned in descriptor order, and panelContext is not used.
        List<WebPanel> result = new ArrayList<>();
        for (PanelModule panel : panels) {
            if (panel.location().equals(location)) {
                result.add(values -> {
                    Map<String, Object> map = values;
                    if (panel.providerClass() != null) {
                        // A new provider is created for each render and initialised with an empty
                        // map, not with the context-provider params from the descriptor that the
                        // host passes.
                        ContextProvider provider = (ContextProvider) create(loadClass(panel.providerClass()));
                        provider.init(Collections.emptyMap());
                        map = provider.getContextMap(values);
                    }
                    return renderer.getRenderedTemplate(panel.template(), map);
                });
            }
        }
        return result;
    }

    private MacroModule macroModule(String name, boolean wiki) {
        return macros.stream().filter(m -> m.name().equals(name) && m.wiki() == wiki).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No " + (wiki ? "wiki-markup" : "XHTML") + " macro named " + name));
    }

    public boolean macroHasBody(String name, boolean wiki) {
        Object macro = create(loadClass(macroModule(name, wiki).className()));
        return wiki ? ((BaseMacro) macro).hasBody() : ((Macro) macro).getBodyType() != Macro.BodyType.NONE;
    }

    /**
     * Runs a macro as a page would: the XHTML API, or the wiki-markup API when wiki is set. The
     * page is the one host.pageId names, none when it is not set.
     *
     * @param outputType "display", "pdf" or "word"
     */
    @SuppressWarnings("rawtypes")
    public String macro(String name, boolean wiki, String outputType, Map parameters, String body) throws Exception {
        String pageId = System.getProperty("host.pageId");
        RenderContext renderContext = new RenderContext(outputType,
                pageId == null || pageId.isEmpty() ? null : new ContentEntityObject(Long.parseLong(pageId)));
        Object macro = create(loadClass(macroModule(name, wiki).className()));
        if (wiki) {
            return ((BaseMacro) macro).execute(parameters, body, renderContext);
        }
        @SuppressWarnings("unchecked") Map<String, String> params = parameters;
        return ((Macro) macro).execute(params, body, new DefaultConversionContext(renderContext));
    }

    @Override
    public void close() {
        context.close();
    }

    private class ComponentDescriptor<T> implements ModuleDescriptor<T> {
        private final String className;
        private T module;

        ComponentDescriptor(String className) {
            this.className = className;
        }

        @Override
        public synchronized T getModule() {
            if (module == null) {
                module = createModule(className, this);
            }
            return module;
        }
    }

    private static class HostPlugin implements Plugin {
        private final String name;
        private final PluginInformation information;
        private final Map<ModuleDescriptor<?>, Class<?>> modules = new LinkedHashMap<>();

        HostPlugin(String name, PluginInformation information) {
            this.name = name;
            this.information = information;
        }

        void add(Class<?> moduleClass, ModuleDescriptor<?> descriptor) {
            modules.put(descriptor, moduleClass);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public PluginInformation getPluginInformation() {
            return information;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <M> List<ModuleDescriptor<M>> getModuleDescriptorsByModuleClass(Class<M> moduleClass) {
            List<ModuleDescriptor<M>> result = new ArrayList<>();
            modules.forEach((descriptor, type) -> {
                if (moduleClass.isAssignableFrom(type)) {
                    result.add((ModuleDescriptor<M>) descriptor);
                }
            });
            return result;
        }
    }
}
