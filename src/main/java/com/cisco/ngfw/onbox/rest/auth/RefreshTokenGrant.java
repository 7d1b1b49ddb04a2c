/*
 * Jackson fills refreshToken from the refresh_token key even though there is no setter; it stays
 * null when the key is absent.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of a "refresh_token" grant: the refresh token to exchange.
 */
public class RefreshTokenGrant extends TokenGrantBase {

    @JsonProperty("refresh_token")
    private String refreshToken = null;

    public String getRefreshToken() {
        return refreshToken;
    }
}
