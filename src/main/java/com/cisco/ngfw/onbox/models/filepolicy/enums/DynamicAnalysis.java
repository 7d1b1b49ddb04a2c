/*
 * Maps fixed integer codes of the file type data to constants; each code sits in a field rather
 * than coming from ordinal(), so reordering the constants keeps the codes.
 */
package com.cisco.ngfw.onbox.models.filepolicy.enums;

import java.util.Arrays;

/**
 * Whether files of a type can be sent for dynamic analysis, and how.
 */
public enum DynamicAnalysis {
    NOT_SUPPORTED(0),
    MANUAL_SUBMISSION(1),
    AUTOMATIC_SUBMISSION(2);

    private final int code;

    DynamicAnalysis(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The constant of a code of the file type data; an unknown code throws IllegalArgumentException.
     */
    public static DynamicAnalysis valueOf(int code) {
        // Scans the three constants in order: valueOf(2) gives AUTOMATIC_SUBMISSION.
        return Arrays.stream(values()).filter(v -> v.code == code).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown DynamicAnalysis code " + code));
    }
}
