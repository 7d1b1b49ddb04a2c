/*
 * Subclasses add the fields of each grant and inherit grant_type, which stays null when the JSON
 * omits it.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base of the JSON bodies posted to the token endpoint: every grant names its grant_type.
 */
public class TokenGrantBase {

    @JsonProperty("grant_type")
    private String grantType = null;

    public String getGrantType() {
        return grantType;
    }

    public void setGrantType(String grantType) {
        this.grantType = grantType;
    }
}
