/*
 * Carries one macro invocation between the entry points and the strategy. The input parameters,
 * body and conversion context are fixed at construction, and the rendered HTML is written back
 * through setResponse for the macro to return.
 */
package org.cyvino.confluence.plugins.googlemapsembed;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.ConversionContextOutputType;

import java.util.Map;

import org.cyvino.plugins.googlemapsembed.api.Call;

public class MacroCall implements Call {
	private Map<String, String> inputParams;
	private ConversionContext conversionContext;
	private String body;

	/**
	 * Starts empty, so getResponse returns "" rather than null when no response was set.
	 */
	private String response = "";

	public MacroCall(Map<String, String> inputParams, String body, ConversionContext conversionContext) {
		super();
		this.inputParams = inputParams;
		this.body = body;
		this.conversionContext = conversionContext;
	}

	public Map<String, String> getInputParams() {
		return this.inputParams;
	}

	public String getBody() {
		return this.body;
	}

	public ConversionContext getConversionContext() {
		return this.conversionContext;
	}

	public void setResponse(final String str) {
		response = str;
	}

	public String getResponse() {
		return response;
	}

	/**
	 * A null conversion context counts as neither PDF nor Word. Otherwise the context's output
	 * type string is compared with the export type's value, constant first, so a null output type
	 * gives false.
	 */
	public boolean isPDF() {
		if (conversionContext != null) {
			return ConversionContextOutputType.PDF.value().equals(conversionContext.getOutputType());
		}
		return false;
	}

	public boolean isWord() {
		if (conversionContext != null) {
			return ConversionContextOutputType.WORD.value().equals(conversionContext.getOutputType());
		}
		return false;
	}
}
