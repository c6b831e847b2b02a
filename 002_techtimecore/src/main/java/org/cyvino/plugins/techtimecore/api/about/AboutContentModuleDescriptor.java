package org.cyvino.plugins.techtimecore.api.about;

import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;

public class AboutContentModuleDescriptor extends AbstractModuleDescriptor<AbstractAboutContent> {
    private AbstractAboutContent module;

    public AboutContentModuleDescriptor(ModuleFactory moduleFactory) {
        super(moduleFactory);
    }

    @Override
    public synchronized AbstractAboutContent getModule() {
        // Creates the module on the first call and returns that same instance on later calls,
        // also when requests call it at once.
        return (module == null) ?
                module = moduleFactory.createModule(moduleClassName, this) :
                module;
    }
}
