/*
 * A PLRCode that also carries an authorization code string beside the inherited code.
 */
package com.cisco.ngfw.onbox.models;

public class PLRReleaseCode extends PLRCode {

    String authorizationCode;

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String in) {
        authorizationCode = in;
    }
}
