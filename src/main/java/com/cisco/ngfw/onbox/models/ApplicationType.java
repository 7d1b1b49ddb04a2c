/*
 * Enumerates the three application types, each with a numeric code, a display label and a string
 * key. fromInt and fromString map a code or key back to its constant; any unrecognised value is
 * logged and turned into an ApplicationException with a generic error key.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application Type.
 *
 */
public enum ApplicationType {

    SERVER(0, "Application Protocol", "isServer"),
    CLIENT(1, "Client Application", "isClient"),
    WEBAPP(2, "Web Application", "isWebApp");

    private static Logger logger = LoggerFactory.getLogger(ApplicationType.class);
    private final Integer type;
    private final String name;
    private final String typeString;


    private ApplicationType(Integer type, String name, String typeString) {
        this.type = type;
        this.name = name;
        this.typeString = typeString;
    }

    public String getName() {
        return name;
    }


    public Integer getType() {
        return type;
    }

    public String getTypeString() {
        return typeString;
    }

    /**
     * fromInt(2) returns WEBAPP, fromInt(3) throws; a null argument throws NullPointerException on
     * unboxing before any case is checked.
     */
    public static ApplicationType fromInt(Integer type) {
        switch (type) {
        case 0:
            return SERVER;
        case 1:
            return CLIENT;
        case 2:
            return WEBAPP;
        default:
            logger.error("Unexpected invalid ApplicationType: " + type);
            throw new ApplicationException("GENERAL.unknownError");
        }
    }
    /**
     * Matching is exact and case-sensitive, so "IsServer" throws; switching on a null string
     * throws NullPointerException.
     */
    public static ApplicationType fromString(String type) {
        switch (type) {
        case "isServer":
            return SERVER;
        case "isClient":
            return CLIENT;
        case "isWebApp":
            return WEBAPP;

        default:
            logger.error("Unexpected invalid ApplicationType: " + type);
            throw new ApplicationException("GENERAL.unknownError");
        }
    }


}
