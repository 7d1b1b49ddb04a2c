/*
 * Username and password have only getters, so Jackson fills them from their JSON keys, and each
 * stays null when its key is absent.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of a "password" grant: the user's name and password.
 */
public class UsernamePasswordGrant extends TokenGrantBase {

    @JsonProperty("username")
    private String username = null;

    @JsonProperty("password")
    private String password = null;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
