package org.cyvino.plugins.techtimecore.api.cloud;

import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;

/**
 * plugin module descriptor that will load any
 * CloudPluginInfo plugin modules
 */
public class CloudPluginDescriptor extends AbstractModuleDescriptor<CloudPluginInfo> {
    
    public CloudPluginDescriptor(ModuleFactory moduleFactory) {
        super(moduleFactory);
    }

    /**
     * load and return the cloud plugin~
     */
    @Override
    public CloudPluginInfo getModule() {
        // Nothing is cached here; each call asks the module factory to build a module from
        // moduleClassName again.
        return moduleFactory.createModule(moduleClassName, this);
    }
}
