/*
 * Answers the admin question on a server installation through SAL's UserManager, which resolves
 * the logged-in user from the request. An anonymous request, where getRemoteUser returns null, is
 * never an admin.
 */
package org.cyvino.plugins.techtimecore.api.permission;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("serverPermissionStrategy")
public class ServerPermissionStrategy implements PermissionStrategy {
    private final UserManager userManager;

    @Autowired
    public ServerPermissionStrategy(UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    public boolean isUserAdmin(HttpServletRequest request) {
        UserProfile user = userManager.getRemoteUser(request);
        // The null check short-circuits, so getUserKey is never called on a missing profile.
        return user != null && userManager.isAdmin(user.getUserKey());
    }
}
