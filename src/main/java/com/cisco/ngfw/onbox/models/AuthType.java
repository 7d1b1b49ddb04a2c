/*
 * Four authentication methods as plain enum constants without fields.
 */
package com.cisco.ngfw.onbox.models;

public enum AuthType {
    HTTP_BASIC, NTLM, HTTP_NEGOTIATE, HTTP_RESPONSE_PAGE;
}
