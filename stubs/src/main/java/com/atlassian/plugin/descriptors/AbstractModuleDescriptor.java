// Stand-in for the host's API (Confluence and its platform libraries): only the members that the plug-ins and the host stand-in call.
package com.atlassian.plugin.descriptors;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;

public abstract class AbstractModuleDescriptor<T> implements ModuleDescriptor<T> {
    protected final ModuleFactory moduleFactory;
    protected String moduleClassName;

    public AbstractModuleDescriptor(ModuleFactory moduleFactory) {
        this.moduleFactory = moduleFactory;
    }

    /** Called by the host with the class attribute of the module's element. */
    public void init(String moduleClassName) {
        this.moduleClassName = moduleClassName;
    }
}
