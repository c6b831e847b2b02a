/*
 * Renders the list-of-addresses variant, which, unlike the single-map macro, declares a rich-text
 * body that arrives as the String passed to execute. Both entry points build a MacroCall from the
 * parameters, body and conversion context. They hand it, with the injected MacroStrategy, to
 * MacroHandlerListOfAddresses.doLogic and return the response the handler stored on the call. Only
 * the wiki-markup path filters its raw parameter map, using filterNonStringFromMap.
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

import org.cyvino.plugins.googlemapsembed.api.MacroHandlerListOfAddresses;
import org.cyvino.plugins.googlemapsembed.api.MacroStrategy;

public class EmbeddingMacroListOfAddresses extends BaseMacro implements Macro {
	private final MacroStrategy strategy;
	private final MacroHandlerListOfAddresses macroHandler;

	public EmbeddingMacroListOfAddresses(MacroStrategy strategy, MacroHandlerListOfAddresses macroHandler) {
		this.strategy = strategy;
		this.macroHandler = macroHandler;
	}

	@SuppressWarnings("unchecked")
	public String execute(@SuppressWarnings("rawtypes") Map map, String paramString, RenderContext renderContext) throws MacroException {
		Map<String, String> params = filterNonStringFromMap(map);

		// Here paramString is the macro body; it is stored as the MacroCall body, which the
		// strategy's getMacroBody later returns.
		MacroCall call = new MacroCall(params, paramString, new DefaultConversionContext(renderContext));


		this.macroHandler.doLogic(strategy, call);

		return call.getResponse();
	}

	public Macro.BodyType getBodyType()
	{
		return Macro.BodyType.RICH_TEXT;
	}


	public Macro.OutputType getOutputType() {
		return Macro.OutputType.BLOCK;
	}

	public boolean hasBody() {
		return true;
	}

	public RenderMode getBodyRenderMode() {
		return RenderMode.NO_RENDER;
	}

	public String execute(final Map<String, String> map, final String s, final ConversionContext conversionContext)
			throws MacroExecutionException {

		final MacroCall call = new MacroCall(map, s, conversionContext);


		this.macroHandler.doLogic(this.strategy, call);

		return call.getResponse();
	}

	/**
	 * Same filtering as EmbeddingMacro.checkMap, but as an instance method; the result is a new
	 * HashMap, so later changes never touch the caller's map.
	 */
	public Map<String, String> filterNonStringFromMap(@SuppressWarnings("rawtypes") Map prevMap) {
		Map<String, String> params = new HashMap<String, String>();

		Iterator<Map.Entry<String, String>> it = prevMap.entrySet().iterator();
		while (it.hasNext()) {

			// Each element is checked to be a Map.Entry before the cast, then its key and value
			// are checked to be Strings. Pairs failing either test, including null keys or values,
			// are dropped.
			Object o = it.next();
			if (o instanceof Map.Entry) {
				@SuppressWarnings("unchecked")
				final Map.Entry<String, String> entry = (Map.Entry<String, String>) o;
				final Object key = entry.getKey();
				final Object value = entry.getValue();

				if ((key instanceof String) && (value instanceof String)) {
					params.put((String) key, (String) value);
				}

			}

		}

		return params;
	}

}
