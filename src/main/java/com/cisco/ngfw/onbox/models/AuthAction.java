/*
 * Three authentication actions as plain constants, with no extra state.
 */
package com.cisco.ngfw.onbox.models;

public enum AuthAction {
    ACTIVE, PASSIVE, NO_AUTH;
}
