/*
 * Content holding a $product placeholder, and parameters that map product to a text containing an
 * ampersand.
 */
package org.cyvino.plugins.techtimecore.testplugin;

import java.util.Map;

import org.cyvino.plugins.techtimecore.api.DocManager;

public class TestDocManager implements DocManager {
    @Override
    public String getContent() {
        return "<h1>Welcome to $product</h1>";
    }

    @Override
    public Map<String, Object> getParams() {
        return Map.of("product", "Test & Co");
    }
}
