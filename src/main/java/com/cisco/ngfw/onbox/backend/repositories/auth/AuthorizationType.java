package com.cisco.ngfw.onbox.backend.repositories.auth;

/**
 *  The enum to store authorization types
 */
public enum AuthorizationType {
    LOCAL,
    RADIUS;

    /**
     * Convert  AVP type(int) to AuthorizationType enum, or null if unknown
     */
    public static AuthorizationType fromAvpIntegerToEnum(int x) {
        // Only 0 and 1 are mapped. Every other integer returns null, so callers must handle null.
        switch (x) {
            case 0:
                return LOCAL;
            case 1:
                return RADIUS;
        }
        return null;
    }
}
