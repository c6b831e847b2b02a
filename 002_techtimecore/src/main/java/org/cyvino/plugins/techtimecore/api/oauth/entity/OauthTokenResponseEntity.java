package org.cyvino.plugins.techtimecore.api.oauth.entity;

import com.google.gson.annotations.SerializedName;

/**
 * An OAuth 2 token response as Gson reads it. expires_in is in seconds from when the token was
 * created.
 */
public class OauthTokenResponseEntity {

    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("expires_in")
    private long expiresIn;

    // Not part of the response: set by the caller when the request was made.
    private transient long createdTimeStamp;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setCreatedTimeStamp(long createdTimeStamp) {
        this.createdTimeStamp = createdTimeStamp;
    }

    /**
     * @return the created time plus expires_in, in milliseconds
     */
    public long getPredictedExpiryTimestamp() {
        return createdTimeStamp + expiresIn * 1000L;
    }
}
