/*
 * Enum of DNS resolution modes for FQDN network objects, each carrying a string equal to its
 * constant name. A static map keyed by that string turns input text back into a constant and
 * rejects unknown text with an ApplicationException.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.messages.NetworkObjectMessageTemplateNames;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supported FQDN DNS type.
 * This enum maps resolution type strings to their values.
 *
 */

public enum FQDNDNSResolution {

    IPV4_ONLY("IPV4_ONLY"),
    IPV6_ONLY("IPV6_ONLY"),
    IPV4_AND_IPV6("IPV4_AND_IPV6");

    private String resolutionTypeString;
    private static Logger logger = LoggerFactory.getLogger(FQDNDNSResolution.class);
    FQDNDNSResolution(String resolutionTypeString) {
        this.resolutionTypeString = resolutionTypeString;
    }

    @Override
    public String toString() {
        return resolutionTypeString;
    }

    private static final Map<String, FQDNDNSResolution> LOOKUP = new HashMap<String, FQDNDNSResolution>();

    static {
        // Static initialization runs after the constants are built and LOOKUP exists, so every
        // constant is registered under its toString text.
        for (FQDNDNSResolution s : EnumSet.allOf(FQDNDNSResolution.class)) {
            LOOKUP.put(s.toString(), s);
        }
    }

    public static FQDNDNSResolution getFqdnDnsResolutionByTypeString(String resolutionTypeString) throws
            IllegalArgumentException {

        // Matching is exact and case-sensitive: "IPV4_ONLY" resolves, while "ipv4_only" or null
        // yields null and triggers the exception below.
        FQDNDNSResolution found = LOOKUP.get(resolutionTypeString);
        if (found == null) {
            logger.error("Invalid dns resolution type String");
            throw new ApplicationException(NetworkObjectMessageTemplateNames.VAL_INVALID_FQDN_DNS_RESOLUTION);
        }
        return found;
    }

    public static Set<String> getAll() {
        return LOOKUP.keySet();
    }
}
