/*
 * Names three kinds of code: request, authorization and release.
 */
package com.cisco.ngfw.onbox.models;

public enum PLRCodeType {
    REQUEST,
    AUTHORIZATION,
    RELEASE
}
