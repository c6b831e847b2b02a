/*
 * Describes the cloud context attached to a servlet request: user, instance, subscription,
 * licence, host product and auth callback. An implementation is stored under the request attribute
 * named by CYVINO_CLOUD_ATTR; extract reads it back and returns null otherwise, which the strategy
 * factories treat as a server request.
 */
package org.cyvino.plugins.techtimecore.api.cloud;

import jakarta.servlet.http.HttpServletRequest;

import javax.annotation.Nullable;

public interface RequestPayload {

    /**
     * Each state pairs a display label with whether it counts as an expected licence; CANCELLED is
     * marked true.
     */
    enum LicenceState {
        ACTIVE("Active", true),
        NOT_ACTIVE("Not Active", false),
        ACTIVE_EVALUATION("Active Evaluation", true),
        EXPIRED_EVALUATION("Expired Evaluation", false),
        ACTIVE_PRODUCTION("Active Production", true),
        EXPIRED_PRODUCTION("Expired Production", false),
        CANCELLED("Cancelled", true),
        NO_LICENSE("No Licence", false);

        private String jiraFieldName;
        public boolean expectedLicence;

        LicenceState(String jiraFieldName, boolean expectedLicence) {
            this.jiraFieldName = jiraFieldName;
            this.expectedLicence = expectedLicence;
        }

        @Override
        public String toString() {
            return jiraFieldName;
        }

        /**
         * Matches the display label from toString, not the constant name, ignoring case: "active
         * evaluation" finds ACTIVE_EVALUATION, while "ACTIVE_EVALUATION" or null throws
         * IllegalArgumentException.
         */
        public static LicenceState findValue(String name) {
            for (LicenceState state : LicenceState.values()) {
                if (state.toString().equalsIgnoreCase(name)) {
                    return state;
                }
            }
            throw new IllegalArgumentException("Unknown licence state: " + name);
        }
    }

    String CYVINO_CLOUD_ATTR = "cyvino-cloud";

    String getUser();

    String getInstance();

    Long getSubscriptionId();

    /**
     * @return the callback for auth.
     */
    ProductCallback getCallback();

    CloudPluginInfo getPluginInfo();

    /**
     *
     * @return the licence state
     */
    @Deprecated
    LicenceState getLicenceState();

    /**
     *
     * @return true if the current licence is active
     */
    boolean isLicenceActive();

    public String getBaseUrl();

    public CloudPluginInfo.HostProduct getHostProduct();

    boolean isForge();

    boolean isInstalled();


    /**
     *
     * @return will return null if the request was made not from cloud
     */
    @Nullable
    static RequestPayload extract(HttpServletRequest request){
        Object payload = request.getAttribute(CYVINO_CLOUD_ATTR);
        // instanceof is false for a null attribute, so an absent and a wrongly typed attribute
        // both yield null.
        if (payload instanceof RequestPayload){
            return ((RequestPayload) payload);
        }else{
            return null;
        }
    }
}
