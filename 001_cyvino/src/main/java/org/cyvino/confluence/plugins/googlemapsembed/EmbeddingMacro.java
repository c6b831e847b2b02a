/*
 * Renders the map macro through both Confluence macro APIs. Each execute wraps the parameters,
 * body and conversion context in a MacroCall and passes it, with the injected MacroStrategy, to
 * MacroHandler.doLogic. It then returns whatever response the handler left on the call. The
 * wiki-markup path first strips non-String entries with checkMap and adapts its RenderContext into
 * a DefaultConversionContext. The XHTML path passes its typed map through unchanged. Both fields
 * are final and set once in the constructor, so no state is kept between calls.
 */
package org.cyvino.confluence.plugins.googlemapsembed;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.cyvino.plugins.googlemapsembed.api.MacroHandler;
import org.cyvino.plugins.googlemapsembed.api.MacroStrategy;

public class EmbeddingMacro extends BaseMacro implements Macro {
	private final MacroStrategy strategy;
	private final MacroHandler macroHandler;

	public EmbeddingMacro(MacroStrategy strategy, MacroHandler macroHandler) {
		this.strategy = strategy;
		this.macroHandler = macroHandler;
	}

	private static Logger log = LoggerFactory.getLogger(EmbeddingMacro.class);

	public boolean isInline() {
		return true;
	}
	public boolean hasBody() {
		return false;
	}
	public RenderMode getBodyRenderMode() {
		return RenderMode.NO_RENDER;
	}

	/**
	 * Entry point of the old (wiki markup) macro API.
	 */
	public String execute(@SuppressWarnings("rawtypes") Map map, String paramString, RenderContext renderContext) throws MacroException {

		// The raw map from the old API may hold non-String keys or values; filtering here keeps
		// MacroCall's Map<String, String> contract true.
		Map<String, String> params = checkMap(map);

		MacroCall call =
				new MacroCall(params, paramString, new DefaultConversionContext(renderContext));


		// The handler writes its output into the call through the strategy; if nothing is set,
		// getResponse yields the empty string MacroCall starts with.
		this.macroHandler.doLogic(strategy, call);

		return call.getResponse();

	}

	/**
	 * Entry point of the XHTML macro API.
	 */
	public String execute(final Map<String, String> map, final String s, final ConversionContext conversionContext)
			throws MacroExecutionException {

		// No filtering is needed here because the XHTML API already supplies a map typed as String
		// to String.
		final MacroCall call = new MacroCall(map, s, conversionContext);

		this.macroHandler.doLogic(this.strategy, call);

		return call.getResponse();
	}

	public Macro.BodyType getBodyType() {
		return BodyType.NONE;
	}

	public Macro.OutputType getOutputType() {
		return OutputType.BLOCK;
	}

	public boolean suppressSurroundingTagDuringWysiwygRendering() {
		return false;
	}

	public boolean suppressMacroRenderingDuringWysiwyg() {
		return true;
	}

	/**
	 * Keeps only the entries whose key and value are both strings.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> checkMap(@SuppressWarnings("rawtypes") Map prevMap) {
		Map<String, String> params = new HashMap<String, String>();

		// The generic type on this iterator is an unchecked cast only, so each entry is checked at
		// runtime below. For example, {"zoom"→"5", "n"→3, null→"x"} gives {"zoom"→"5"}, because
		// instanceof is false for both the Integer value and the null key.
		Iterator<Map.Entry<String, String>> it = prevMap.entrySet().iterator();
		while (it.hasNext()) {
			@SuppressWarnings("unchecked")
			final Map.Entry<String, String> entry = it.next();
			final Object key = entry.getKey();
			final Object value = entry.getValue();

			if ((key instanceof String) && (value instanceof String)) {
				params.put((String) key, (String) value);
			}
		}

		return params;
	}
}
