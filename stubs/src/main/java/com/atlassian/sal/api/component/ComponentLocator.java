// Stand-in for the host's API (Confluence and its platform libraries): only the members that the plug-ins and the host stand-in call.
package com.atlassian.sal.api.component;

/** Static access to the host's components; the host sets the locator when it starts. */
public abstract class ComponentLocator {
    private static ComponentLocator componentLocator;

    public static void setComponentLocator(ComponentLocator locator) {
        componentLocator = locator;
    }

    public static <T> T getComponent(Class<T> type) {
        return componentLocator.getComponentInternal(type);
    }

    protected abstract <T> T getComponentInternal(Class<T> type);
}
