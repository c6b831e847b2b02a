/*
 * Immutable holder for an enabled flag and an authUser string, annotated so JAXB marshals it to
 * XML by reading the two fields directly rather than through the getters.
 */
package org.cyvino.plugins.techtimecore.api.oauth.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class OauthIntegrationDetails {

    private final boolean enabled;
    private final String authUser;

    // JAXB needs a no-arg constructor to bind this class
    private OauthIntegrationDetails() {
        // Instances built through this constructor start disabled with a null authUser.
        this(false, null);
    }

    public OauthIntegrationDetails(boolean enabled, String authUser) {
        this.enabled = enabled;
        this.authUser = authUser;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getAuthUser() {
        return authUser;
    }
}
