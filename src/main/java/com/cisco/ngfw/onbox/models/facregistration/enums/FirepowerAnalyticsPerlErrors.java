/*
 * Maps the integer exit codes of the perl registration script to constants that each carry a
 * message. getValue turns a code into a constant and falls back to UNMAPPED_ERROR_CODE. The static
 * is...Error methods sort raw codes into groups by numeric range without looking at the constants,
 * so a caller can classify a code that has no constant.
 */
package com.cisco.ngfw.onbox.models.facregistration.enums;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Firepower analytics perl exit codes.
 */
public enum FirepowerAnalyticsPerlErrors {

    ERROR_NOT_INITIALIZED("System not initialized", 10),
    ERROR_OPEN_PEER_MAP("Failed to open peer map for read/write", 11),
    ERROR_LOCK_PEER_MAP("Failed to lock peer map for read/write", 12),
    ERROR_INVLID_PEER_MAP("Invalid data in peer map", 13),
    ERROR_CREATE_PEER_MAP("Failed to create peer map file for read/write", 14),
    ERROR_INVLID_COMMAND("Invalid command or data", 15),
    ERROR_INPUT_VALIDATION("Failed input validation", 20),
    ERROR_INVALID_COMMAND("Invalid command", 21),
    ERROR_INVALID_ID("Invalid device ID", 22),
    ERROR_INVALID_NAME("Invalid device name", 23),
    ERROR_INVALID_HOST("Invalid hostname", 24),
    ERROR_INVALID_CALLER("Invalid caller", 26),
    ERROR_DEVICE_NOT_FOUND("Device not found", 30),
    ERROR_DUPLICATE_NAME("Device name already present", 31),
    ERROR_NOT_REGISTERED_STATE("Cannot update device name at this time", 32),
    ERROR_CANNOT_DELETE("Cannot delete device at this time", 33),
    UNMAPPED_ERROR_CODE("Unknown perl error code", 100);

    private static final Logger LOGGER = LoggerFactory.getLogger(FirepowerAnalyticsPerlErrors.class);

    FirepowerAnalyticsPerlErrors(String message, int code) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "FAC perl error code=[" + this.code + "], msg=[" + this.message + "]";
    }

    /**
     * Returns the first constant whose code matches. Code 25 has no constant, so it logs a warning
     * and returns UNMAPPED_ERROR_CODE. Code 100 maps to that constant directly, with no warning.
     */
    public static FirepowerAnalyticsPerlErrors getValue(int code) {
        return Arrays.stream(FirepowerAnalyticsPerlErrors.values()).filter(val -> val.code == code).findFirst()
                .orElseGet(() -> {
                    LOGGER.warn("Unknown perl exit code {}", code);
                    return FirepowerAnalyticsPerlErrors.UNMAPPED_ERROR_CODE;
                });
    }

    public static boolean isNotFoundError(int code) {
        return code == 30;
    }

    /**
     * Covers 20 through 29, so code 25 counts even though getValue has no constant for it.
     */
    public static boolean isValidationError(int code) {
        return code >= 20 && code < 30;
    }

    public static boolean isDuplicateNameError(int code) {
        return code == 31;
    }

    /**
     * Covers 10 through 19 and everything from 32 up, including 100. Codes 30 and 31 fall outside
     * this group, as does anything below 10, which matches none of the four checks.
     */
    public static boolean isGeneralError(int code) {
        return (code >= 10 && code < 20) || code >= 32;
    }

    private String message;

    private int code;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
