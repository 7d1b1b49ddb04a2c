/*
 * Gives each direction an explicit code, separate from its ordinal, for reading directions out of
 * the file type data.
 */
package com.cisco.ngfw.onbox.models.filepolicy.enums;

import java.util.Arrays;

/**
 * The direction of a file transfer: a file rule matches in it, a file type is detected in it.
 */
public enum FileDirection {
    ANY(0),
    UPLOAD(1),
    DOWNLOAD(2);

    private final int code;

    FileDirection(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The constant of a code of the file type data; an unknown code throws IllegalArgumentException.
     */
    public static FileDirection valueOf(int code) {
        // An int argument picks this overload over the built-in valueOf(String); valueOf(1) gives
        // UPLOAD, and valueOf(-1) throws.
        return Arrays.stream(values()).filter(v -> v.code == code).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown FileDirection code " + code));
    }
}
