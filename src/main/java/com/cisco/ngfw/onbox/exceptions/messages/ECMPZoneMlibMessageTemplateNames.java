package com.cisco.ngfw.onbox.exceptions.messages;

/**
 * Holds message template keys for the ECMP zone constraint; the value must match the key in the
 * message resource.
 */
public interface ECMPZoneMlibMessageTemplateNames {

    /**
     * The value for the message template used as the standard error message
     * for when a VAL.ecmpZoneInterface validator finds an invalid value.
     */
    static final String VAL_ECMP_ZONE_INTERFACE =  "VAL.ecmpZoneInterface";

}
