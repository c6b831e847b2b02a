// Stand-in for the host's API (Confluence and its platform libraries): only the members that the plug-ins and the host stand-in call.
package com.atlassian.renderer.v2.macro;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;

import java.util.Map;

/** The old wiki-markup macro API. */
public abstract class BaseMacro {
    public boolean isInline() {
        return false;
    }

    public abstract boolean hasBody();

    public abstract RenderMode getBodyRenderMode();

    @SuppressWarnings("rawtypes")
    public abstract String execute(Map parameters, String body, RenderContext renderContext) throws MacroException;

    public boolean suppressSurroundingTagDuringWysiwygRendering() {
        return false;
    }

    public boolean suppressMacroRenderingDuringWysiwyg() {
        return true;
    }
}
