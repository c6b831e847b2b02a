/*
 * Describes a cloud app to the rest of the plugin through its keys, version, host product and
 * requested scopes. It also holds shared constants for the descriptor file name, the URL prefix
 * and the logging key.
 */
package org.cyvino.plugins.techtimecore.api.cloud;

import java.util.Set;

public interface CloudPluginInfo {

    int getVersion();

    String getShortKey();

    String getProjectKey();

    String getPluginKey();

    /**
     * The scopes depend on the descriptor version passed in, so each caller picks which version's
     * set it wants.
     */
    Set<Scope> getScopes(int descriptorversion);

    HostProduct getHostProduct();

    static public enum HostProduct {
        CONFLUENCE, JIRA
    }

    static public enum Scope {
        NONE, READ, WRITE, DELETE, PROJECT_ADMIN, ADMIN, ACT_AS_USER, ACCESS_EMAIL_ADDRESSES;
    }

    public static final String DESCRIPTOR_FILENAME = "atlassian-connect.json";

    public static final String CLOUD_APP_PATH_PREFIX = "/cloud";

    public static final String APP_NAME_LOG_PARAMETER = "cloud-app-name";

    public String relativePathToModulesTemplate(int version);
}
