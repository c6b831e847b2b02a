/*
 * Maps the Nordic map macro onto the standard map rendering. Both execute methods rename Nordic
 * parameters with translateParams, wrap the result in a MacroCall, and pass it with the injected
 * MacroStrategy to MacroHandler.doLogic. They return the response the handler stored. The wiki
 * path also filters non-String entries through EmbeddingMacro.checkMap before translating.
 * translateParams works on a copy, so the caller's map is left unchanged.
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

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.cyvino.plugins.googlemapsembed.api.MacroHandler;
import org.cyvino.plugins.googlemapsembed.api.MacroStrategy;

public class NordicEmbeddingMacro extends BaseMacro implements Macro {

	public NordicEmbeddingMacro(final MacroStrategy strategy, final MacroHandler macroHandler) {
		this.strategy = strategy;
		this.macroHandler = macroHandler;
	}

	@Override
	public boolean isInline() {
		return true;
	}

	@Override
	public boolean hasBody() {
		return false;
	}

	@Override
	public RenderMode getBodyRenderMode() {
		return RenderMode.NO_RENDER;
	}

	/**
	 = Synonyms for parameters in the old API =
		- "address" -> "search"
		- "zoom_level" -> "zoom"
		- "map_type = normal" -> "maptype=Road map"
	 */
	@Override
	public String execute(Map rawParams, String bodyContent, RenderContext renderContext) throws MacroException {
		// Filtering runs first because translateParams takes a Map<String, String>; checkMap also
		// never returns null, so the null branch of translateParams is reached only from the XHTML
		// path.
		final Map<String, String> params = translateParams(EmbeddingMacro.checkMap(rawParams));

		final MacroCall call = new MacroCall(params, bodyContent, new DefaultConversionContext(renderContext));

		this.macroHandler.doLogic(this.strategy, call);

		return call.getResponse();
	}

    /**
     * Entry point of the XHTML macro API.
     */
	@Override
	public String execute(final Map<String, String> params, final String s, final ConversionContext conversionContext)
			throws MacroExecutionException {

		final Map<String, String> translatedParams = translateParams(params);

		final MacroCall call = new MacroCall(translatedParams, s, conversionContext);

		this.macroHandler.doLogic(this.strategy, call);

		return call.getResponse();
	}

	@Override
	public BodyType getBodyType() {
		return BodyType.NONE;
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}

	@Override
	public boolean suppressSurroundingTagDuringWysiwygRendering() {
		return false;
	}

	@Override
	public boolean suppressMacroRenderingDuringWysiwyg() {
		return true;
	}

	/**
	 * Converts the Nordic macro parameters to the standard ones.
	 */
	public static Map<String, String> translateParams(final Map<String, String> original) {
		// A null input yields an immutable empty map, with no default zoom added.
		if (original == null) {
			return Collections.emptyMap();
		}

		final Map<String, String> map = new HashMap<String, String>(original);


		/*
		= Synonyms for parameters in the old API =
		- "address" -> "search"
		- "zoom_level" -> "zoom"
		- "map_type = normal" -> "maptype=Road map"
		*/
		if (map.containsKey(ADDRESS)) {
			// remove returns the old value, so the key is renamed in one step; if both address and
			// search are present, the address value overwrites search.
			map.put(ServerMacroStrategy.SEARCH_PARAM, map.remove(ADDRESS));
		}

		// Zoom is always set: zoom_level wins when present, otherwise "14" is written, replacing
		// any standard zoom already in the map. For example, {address:"Main St",
		// map_type:"normal"} becomes {search:"Main St", zoom:"14", maptype:"Road map"}.
		if (map.containsKey(ZOOM_LEVEL_NORDIC)) {
			map.put(ServerMacroStrategy.ZOOM_PARAM, map.remove(ZOOM_LEVEL_NORDIC));
		} else {
			map.put(ServerMacroStrategy.ZOOM_PARAM, NORDIC_DEFAULT_ZOOM);
		}

		if (map.containsKey(MAP_TYPE_NORDIC)) {
			String tmp = map.remove(MAP_TYPE_NORDIC);
			// Only the exact value "normal" is renamed; any other map_type value, including null,
			// is copied unchanged under maptype.
			if ("normal".equals(tmp)) {
				tmp = "Road map";
			}
			map.put(ServerMacroStrategy.MAPTYPE_PARAM, tmp);
		}

		return map;
	}

	private static final String ADDRESS = "address";
	private static final String ZOOM_LEVEL_NORDIC = "zoom_level";
	private static final String NORDIC_DEFAULT_ZOOM = "14";
	private static final String MAP_TYPE_NORDIC = "map_type";

	private final MacroStrategy strategy;

	private final MacroHandler macroHandler;
}
