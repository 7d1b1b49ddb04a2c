/*
 * Extends PLRCode with an authorization code string, held in a package-private field with a plain
 * getter and setter.
 */
package com.cisco.ngfw.onbox.models.smartlicensing;

public class PLRReleaseCode extends PLRCode {
    String authorizationCode;

    public PLRReleaseCode() {
        super();
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }
}
