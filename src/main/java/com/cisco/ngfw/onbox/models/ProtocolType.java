/*
 * Gives each supported IP protocol its name and number, and maps a number back to its constant
 * through a map filled once when the enum loads.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IP protocol of a protocol object, with its IP protocol number.
 */
public enum ProtocolType {

    TCP("TCP", 6),
    UDP("UDP", 17),
    GRE("GRE", 47);

    private static final Logger LOGGER = LoggerFactory.getLogger(ProtocolType.class);
    private static final Map<Integer, ProtocolType> LOOKUP = new HashMap<>();

    static {
        // Runs after the constants and the empty LOOKUP exist, since static initializers run in
        // textual order; a second constant with the same number would replace the first in the
        // map.
        for (ProtocolType protocolType : EnumSet.allOf(ProtocolType.class))
            LOOKUP.put(protocolType.protocolNum, protocolType);
    }

    public final String protocolName;
    public final int protocolNum;

    ProtocolType(String protocolName, int protocolNum) {
        this.protocolName = protocolName;
        this.protocolNum = protocolNum;
    }

    /**
     * Maps a protocol number back to the enum; an unknown number, or null, logs an error and throws.
     */
    public static ProtocolType get(Integer protocolNum) throws ApplicationException {
        // Example: get(17) returns UDP, while get(1) misses the map and throws
        // VAL.invalidProtocol; the error log does not record which number missed.
        ProtocolType found = LOOKUP.get(protocolNum);
        if (found == null) {
            LOGGER.error("Invalid protocol number");
            throw new ApplicationException("VAL.invalidProtocol");
        }
        return found;
    }
}
