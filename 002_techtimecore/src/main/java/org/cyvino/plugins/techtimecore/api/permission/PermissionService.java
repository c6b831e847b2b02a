/*
 * Entry point, exported as a service, for asking whether the requesting user is an admin. The
 * factory picks a PermissionStrategy for the request, and that strategy makes the decision.
 */
package org.cyvino.plugins.techtimecore.api.permission;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("permissionService")
@ExportAsService
public class PermissionService {

    private final PermissionStrategyFactory strategyFactory;

    @Autowired
    public PermissionService(PermissionStrategyFactory strategyFactory) {
        this.strategyFactory = strategyFactory;
    }

    public boolean isAdminUser(HttpServletRequest request) {
        PermissionStrategy strategy = strategyFactory.get(request);
        return strategy.isUserAdmin(request);
    }
}
