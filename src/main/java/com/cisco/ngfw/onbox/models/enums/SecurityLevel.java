package com.cisco.ngfw.onbox.models.enums;

/**
 *  Security levels for Intrusion Rules.
 */
public enum SecurityLevel{
    DISABLED (0),
    LEVEL1 (1),
    LEVEL2 (2),
    LEVEL3 (3),
    LEVEL4 (4);

    private int level;

    SecurityLevel(int level) {
        this.level = level;
    }

    /**
     * Returns the level boxed; equals the numeric suffix, with DISABLED as 0.
     */
    public Integer getValue() {
        return level;
    }

    /**
     * Inverse of getValue; values outside 0 to 4 return null.
     */
    public static SecurityLevel get(int value) {
        switch ( value ) {
            case 0: {
                return SecurityLevel.DISABLED;
            }
            case 1: {
                return SecurityLevel.LEVEL1;
            }
            case 2: {
                return SecurityLevel.LEVEL2;
            }
            case 3: {
                return SecurityLevel.LEVEL3;
            }
            case 4: {
                return SecurityLevel.LEVEL4;
            }
        }
        return null;
    }

    /**
     * Converts the Security level type to integer.
     *
     * @param securityType - Enumerated security type.
     * @return Integer representing security level.
     */
    public static Integer getSecurityLevel(SecurityLevel securityType) {
        // Same numbers as getValue; a null argument throws NullPointerException at the switch.
        switch (securityType) {
            case DISABLED: {
                return 0;
            }
            case LEVEL1: {
                return 1;
            }
            case LEVEL2: {
                return 2;
            }
            case LEVEL3: {
                return 3;
            }
            case LEVEL4: {
                return 4;
            }
        }
        return null;
    }

    /**
     * Converts the string representation of the security level to an enumerated type.
     *
     * @param value - String representation of the security level.
     */
    public static SecurityLevel mapToSecurityLevel(String value) {
        // Matches only the exact upper-case constant names, so "level1" returns null; a null value
        // throws NullPointerException.
        switch (value) {
            case "DISABLED": {
                return SecurityLevel.DISABLED;
            }
            case "LEVEL1": {
                return SecurityLevel.LEVEL1;
            }
            case "LEVEL2": {
                return SecurityLevel.LEVEL2;
            }
            case "LEVEL3": {
                return SecurityLevel.LEVEL3;
            }
            case "LEVEL4": {
                return SecurityLevel.LEVEL4;
            }
        }
        return null;
    }
}
