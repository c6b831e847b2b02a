/*
 * Contract for deciding, per request, whether the requesting user is an administrator.
 */
package org.cyvino.plugins.techtimecore.api.permission;

import jakarta.servlet.http.HttpServletRequest;

public interface PermissionStrategy {
    boolean isUserAdmin(HttpServletRequest request);
}
