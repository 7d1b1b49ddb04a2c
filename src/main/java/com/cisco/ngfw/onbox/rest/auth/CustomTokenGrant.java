/*
 * Holds the request body of a custom_token grant, which Jackson fills from snake_case JSON keys.
 * Fields whose key is absent keep their initial values.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CustomTokenGrant extends TokenGrantBase {
    /**
     * Grant type name that identifies this kind of grant request.
     */
    public static final String CUSTOM_TOKEN_GRANT = "custom_token";

    @JsonProperty("access_token")
    private String accessToken = null;

    /**
     * Stays -1 when the JSON omits the key, which keeps an unset value apart from an explicit
     * zero.
     */
    @JsonProperty("desired_expires_in")
    private int desiredExpiresIn = -1;

    /**
     * Also -1 when absent, kept separately from the access token lifetime.
     */
    @JsonProperty("desired_refresh_expires_in")
    private int desiredRefreshExpiresIn = -1;

    @JsonProperty("desired_subject")
    private String desiredSubject = null;

    /**
     * Unlike the lifetimes, this defaults to 0 rather than -1 when the key is missing.
     */
    @JsonProperty("desired_refresh_count")
    private int desiredRefreshCount = 0;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public int getDesiredExpiresIn() {
        return desiredExpiresIn;
    }

    public void setDesiredExpiresIn(int desiredExpiresIn) {
        this.desiredExpiresIn = desiredExpiresIn;
    }

    public int getDesiredRefreshExpiresIn() {
        return desiredRefreshExpiresIn;
    }

    public void setDesiredRefreshExpiresIn(int desiredRefreshExpiresIn) {
        this.desiredRefreshExpiresIn = desiredRefreshExpiresIn;
    }

    public String getDesiredSubject() {
        return desiredSubject;
    }

    public void setDesiredSubject(String desiredSubject) {
        this.desiredSubject = desiredSubject;
    }

    public int getDesiredRefreshCount() {
        return desiredRefreshCount;
    }

    public void setDesiredRefreshCount(int desiredRefreshCount) {
        this.desiredRefreshCount = desiredRefreshCount;
    }
}
