/*
 * Spring-wired factory handing the three permission strategies to ProductSpecificStrategyFactory,
 * whose get method PermissionService calls to choose one per request. The arguments go in Jira
 * Cloud, Confluence Cloud, then server order, matching the base class's type parameters.
 */
package org.cyvino.plugins.techtimecore.api.permission;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.plugins.techtimecore.api.cloud.ProductSpecificStrategyFactory;

@Component("permissionStrategyFactory")
public class PermissionStrategyFactory extends ProductSpecificStrategyFactory<PermissionStrategy, JiraCloudPermissionStrategy, ConfluenceCloudPermissionStrategy, ServerPermissionStrategy> {
    @Autowired
    public PermissionStrategyFactory(JiraCloudPermissionStrategy jiraCloudPermissionStrategy, ConfluenceCloudPermissionStrategy confluenceCloudPermissionStrategy, ServerPermissionStrategy serverPermissionStrategy) {
        super(jiraCloudPermissionStrategy, confluenceCloudPermissionStrategy, serverPermissionStrategy);
    }
}
