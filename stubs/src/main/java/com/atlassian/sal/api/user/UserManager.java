// Stand-in for the host's API (Confluence and its platform libraries): only the members that the plug-ins and the host stand-in call.
package com.atlassian.sal.api.user;

import jakarta.servlet.http.HttpServletRequest;

public interface UserManager {
    UserProfile getRemoteUser(HttpServletRequest request);

    boolean isAdmin(UserKey userKey);
}
