/*
 * Names the kinds of network entry, each serialized through @JsonValue as its lowercase JSON
 * string, and resolves such strings back to constants through a static lookup map.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access.networks;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum BaseNetworkType {
    //@formatter:off
    OBJECT("object"),
    GROUP("group"),
    GEO_OBJECT("geo_object"),
    GEO_LITERAL("geo_literal");
    //@formatter:on

    private static Logger logger = LoggerFactory.getLogger(BaseNetworkType.class);

    private String jsonValue;

    /**
     * Keyed by toString, which returns jsonValue, so the keys are "object", "group", "geo_object"
     * and "geo_literal", not the constant names.
     */
    private static final Map<String, BaseNetworkType> lookup = new HashMap<>();
    static {
        for (BaseNetworkType s : EnumSet.allOf(BaseNetworkType.class)) {
            lookup.put(s.toString(), s);
        }
    }

    private BaseNetworkType(final String string) {
        this.jsonValue = string;
    }

    @Override
    @JsonValue
    public String toString() {
        return this.jsonValue;
    }

    /**
     * Unknown or null input logs an error and throws ApplicationException; for example,
     * get("geo_object") returns GEO_OBJECT, while get("GEO_OBJECT") throws.
     */
    public static BaseNetworkType get(final String typeString) throws ApplicationException {
        final BaseNetworkType found = lookup.get(typeString);
        if (found == null) {
            logger.error("Invalid type String");
            throw new ApplicationException("GENERAL.unknownError", new String[] {});
        }
        return found;
    }
}
