package org.cyvino.plugins.techtimecore.api;

import java.util.Map;

/***
 * Target class for documentation servlet
 */
public interface DocManager {

    /**
     * @return API documentation content, e.g. HTML body starting with H1 (introduction section without title)
     */
    String getContent();

    /**
     * @return Any additional data to be displayed in the template, can be NULL
     */
    Map<String, Object> getParams();
}
