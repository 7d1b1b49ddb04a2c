/*
 * Request body model for the revoke_token grant. Jackson maps the snake_case JSON fields onto an
 * access token, a token to revoke, and the id or subject of a custom token to revoke. Every field
 * starts null, so an absent JSON field leaves its getter returning null.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RevokeTokenGrant extends TokenGrantBase {
    public static final String REVOKE_TOKEN_GRANT = "revoke_token";

    @JsonProperty("access_token")
    private String accessToken = null;
    @JsonProperty("token_to_revoke")
    private String tokenToRevoke = null;

    @JsonProperty("custom_token_id_to_revoke")
    private String customTokenIdToRevoke = null; 
    
    @JsonProperty("custom_token_subject_to_revoke")
    private String customTokenSubjectToRevoke = null; 
    

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getTokenToRevoke() {
        return tokenToRevoke;
    }

    public void setTokenToRevoke(String tokenToRevoke) {
        this.tokenToRevoke = tokenToRevoke;
    }

    public String getCustomTokenIdToRevoke() {
        return customTokenIdToRevoke;
    }

    public void setCustomTokenIdToRevoke(String customTokenIdToRevoke) {
        this.customTokenIdToRevoke = customTokenIdToRevoke;
    }

    public String getCustomTokenSubjectToRevoke() {
        return customTokenSubjectToRevoke;
    }

    public void setCustomTokenSubjectToRevoke(String customTokenSubjectToRevoke) {
        this.customTokenSubjectToRevoke = customTokenSubjectToRevoke;
    }
}
