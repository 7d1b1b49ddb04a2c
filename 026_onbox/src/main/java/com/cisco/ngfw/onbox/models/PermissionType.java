/*
 * Enumerates three permission levels: read, write and none.
 */
package com.cisco.ngfw.onbox.models;

public enum PermissionType {
    READ,
    WRITE,
    NONE
}
