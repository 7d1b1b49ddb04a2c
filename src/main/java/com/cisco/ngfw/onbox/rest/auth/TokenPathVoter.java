/*
 * Declares one boolean check on an Ant-style path pattern and a request method.
 */
package com.cisco.ngfw.onbox.rest.auth;

public interface TokenPathVoter {

    boolean isTokenPath(String antPattern, String method);
}
