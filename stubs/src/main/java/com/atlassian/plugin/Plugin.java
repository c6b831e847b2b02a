// Stand-in for the host's API (Confluence and its platform libraries): only the members that the plug-ins and the host stand-in call.
package com.atlassian.plugin;

import java.util.List;

public interface Plugin {
    String getName();

    PluginInformation getPluginInformation();

    /** The descriptors whose module class is, or extends, the given class. */
    <M> List<ModuleDescriptor<M>> getModuleDescriptorsByModuleClass(Class<M> moduleClass);
}
