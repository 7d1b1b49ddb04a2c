/*
 * Lists the access levels and maps names to them.
 */
package com.cisco.ngfw.onbox.models;

import java.util.stream.Stream;

public enum PermissionType {

    READ, WRITE, NONE;

    /**
     * Matching is exact and case-sensitive, so "read", null or an unknown name all yield NONE.
     */
    public static PermissionType fromString(String name) {
        return Stream.of(PermissionType.values())
            .filter(pt -> pt.name().equals(name))
            .findFirst()
            .orElse(NONE);
    }
}
