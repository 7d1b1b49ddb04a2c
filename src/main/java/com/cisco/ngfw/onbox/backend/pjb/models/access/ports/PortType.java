/*
 * Names the two kinds of rule port entry, a single object or a group, and converts each to and
 * from its lowercase JSON string.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access.ports;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum PortType {
    OBJECT("object"),
    GROUP("group");

    private static Logger logger = LoggerFactory.getLogger(PortType.class);
    private String jsonValue;
    private PortType(String string) {
        jsonValue = string;
    }

    @Override
    @JsonValue
    public String toString() {
        return this.jsonValue;
    }


    private static final Map<String, PortType> lookup = new HashMap<String, PortType>();

    static {
        for (PortType s : EnumSet.allOf(PortType.class))
            lookup.put(s.toString(), s);
    }

    /**
     * Reverse lookup for those strings. Any other string, including null or "OBJECT" in capitals,
     * is logged and raises ApplicationException.
     */
    public static PortType get(String typeString) throws ApplicationException {
        PortType found = lookup.get(typeString);
        if (found == null) {
            logger.error("Invalid type String");
            throw new ApplicationException("GENERAL.unknownError", new String[]{});
        }
        return found;
    }
}
