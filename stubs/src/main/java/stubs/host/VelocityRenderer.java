// Host stand-in: the host's template services (VelocityHelperService, TemplateRenderer) on Apache Velocity.
package stubs.host;

import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Renders classpath templates and fragments. Every reference is HTML-escaped except those whose
 * name ends in "Html"; the template context items are globals of every render.
 */
public class VelocityRenderer implements VelocityHelperService, TemplateRenderer {
    private final VelocityEngine engine = new VelocityEngine();
    private final Supplier<Map<String, Object>> globals;

    public VelocityRenderer(Supplier<Map<String, Object>> globals) {
        this.globals = globals;
        engine.setProperty("resource.loaders", "class");
        engine.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        engine.init();
    }

    @Override
    public String getRenderedTemplate(String templateName, Map<String, Object> context) {
        StringWriter writer = new StringWriter();
        render(templateName, context, writer);
        return writer.toString();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) {
        try {
            engine.getTemplate(templateName, "UTF-8").merge(context(context), writer);
        } catch (RuntimeException e) {
            throw new RenderingException(e);
        }
    }

    @Override
    public String renderFragment(String fragment, Map<String, Object> context) {
        StringWriter writer = new StringWriter();
        try {
            engine.evaluate(context(context), writer, "fragment", fragment);
        } catch (RuntimeException e) {
            throw new RenderingException(e);
        }
        return writer.toString();
    }

    private VelocityContext context(Map<String, Object> values) {
        Map<String, Object> all = new HashMap<>(globals.get());
        all.putAll(values);
        VelocityContext context = new VelocityContext(all);
        EventCartridge cartridge = new EventCartridge();
        cartridge.addReferenceInsertionEventHandler(ESCAPE_UNLESS_HTML);
        cartridge.attachToContext(context);
        return context;
    }

    private static final ReferenceInsertionEventHandler ESCAPE_UNLESS_HTML = (context, reference, value) -> {
        // Only the "Html" suffix on a reference's name exempts its value here, whereas the host's
        // renderer also leaves values from methods annotated @HtmlSafe unescaped.
        if (value == null || reference.replaceAll("[$!{}]", "").endsWith("Html")) {
            return value;
        }
        return StringEscapeUtils.escapeHtml4(value.toString());
    };
}
