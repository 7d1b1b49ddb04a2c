/*
 * Jackson maps the snake_case keys of the token JSON to these camelCase fields through the
 * JsonProperty names. Renaming a field therefore leaves the wire format unchanged, while changing
 * an annotation changes the JSON that clients see. Both lifetimes are boxed Long values, null when
 * the key is absent rather than zero.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Answer of the token endpoint: the access token, its type and lifetime in seconds, and the refresh
 * token with its lifetime.
 */
public class AccessTokenResult {

    @JsonProperty("access_token")
    private String accessToken;

    @JsonProperty("token_type")
    private String tokenType;

    /**
     * For example, 1800 means the access token is valid for half an hour after it was issued.
     */
    @JsonProperty("expires_in")
    private Long expiresIn;

    @JsonProperty("refresh_token")
    private String refreshToken;

    /**
     * Lifetime of the refresh token in the same unit, kept separate from expiresIn.
     */
    @JsonProperty("refresh_expires_in")
    private Long refreshExpiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public Long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(Long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public Long getRefreshExpiresIn() {
        return refreshExpiresIn;
    }

    public void setRefreshExpiresIn(Long refreshExpiresIn) {
        this.refreshExpiresIn = refreshExpiresIn;
    }
}
