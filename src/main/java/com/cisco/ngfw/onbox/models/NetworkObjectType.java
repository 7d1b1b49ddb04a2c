/*
 * Enum of network object kinds, each with a display string. That string, not the constant name, is
 * the key of a static lookup map, so parsing and getAll both use forms such as "Host" and "FQDN".
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum NetworkObjectType {
    HOST("Host"),
    NETWORK("Network"),
    RANGE("Range"),
    FQDN("FQDN");

    private NetworkObjectType(String string) {
        typeString = string;
    }

    @Override
    public String toString() {
        return typeString;
    }

    private String typeString;
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkObjectType.class);

    private static final Map<String, NetworkObjectType> LOOKUP = new HashMap<String, NetworkObjectType>();

    static {
        for (NetworkObjectType s : EnumSet.allOf(NetworkObjectType.class)) {
            LOOKUP.put(s.toString(), s);
        }
    }

    public static NetworkObjectType get(String typeString) throws IllegalArgumentException {
        // Matching is case-sensitive: "Host" resolves to HOST, but "HOST" or null finds nothing
        // and raises a generic unknown-error ApplicationException.
        NetworkObjectType found = LOOKUP.get(typeString);
        if (found == null) {
            LOGGER.error("Invalid type String");
            throw new ApplicationException("GENERAL.unknownError");
        }
        return found;
    }

    public static Set<String> getAll() {
        // Returns the map's key set view, in HashMap order, not declaration order.
        return LOOKUP.keySet();
    }
}
