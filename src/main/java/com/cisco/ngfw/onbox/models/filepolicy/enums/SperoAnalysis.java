/*
 * Code-backed like the other analysis enums; FileType holds one of these per type, and isSame
 * compares it by identity.
 */
package com.cisco.ngfw.onbox.models.filepolicy.enums;

import java.util.Arrays;

/**
 * Whether files of a type can be analysed by their structure (code 2).
 */
public enum SperoAnalysis {
    NOT_SUPPORTED(0),
    MANUAL(1),
    AUTOMATIC(2);

    private final int code;

    SperoAnalysis(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The constant of a code of the file type data; an unknown code throws IllegalArgumentException.
     */
    public static SperoAnalysis valueOf(int code) {
        // A linear search over values(): valueOf(0) gives NOT_SUPPORTED, and valueOf(5) throws.
        return Arrays.stream(values()).filter(v -> v.code == code).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown SperoAnalysis code " + code));
    }
}
