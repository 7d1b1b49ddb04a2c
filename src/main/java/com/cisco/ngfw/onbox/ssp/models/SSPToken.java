/*
 * Carries the session token from the chassis login reply; Jackson binds it through setToken and
 * ignores other fields, and it stays null until set.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Session token returned by the chassis login call.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SSPToken extends SSPEntity {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
