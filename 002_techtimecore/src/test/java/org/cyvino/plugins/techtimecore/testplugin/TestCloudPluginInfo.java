package org.cyvino.plugins.techtimecore.testplugin;

import java.util.Set;

import org.cyvino.plugins.techtimecore.api.cloud.CloudPluginInfo;

/**
 * Fixed cloud details under the same plug-in key as the about content. The version arguments of
 * getScopes and relativePathToModulesTemplate are ignored, so each version gets READ only and the
 * same template path.
 */
public class TestCloudPluginInfo implements CloudPluginInfo {
    @Override public int getVersion() { return 1; }
    @Override public String getShortKey() { return "test"; }
    @Override public String getProjectKey() { return "TEST"; }
    @Override public String getPluginKey() { return "org.cyvino.test.aboutplugin"; }
    @Override public Set<Scope> getScopes(int descriptorVersion) { return Set.of(Scope.READ); }
    @Override public HostProduct getHostProduct() { return HostProduct.CONFLUENCE; }
    @Override public String relativePathToModulesTemplate(int version) { return "modules.json"; }
}
