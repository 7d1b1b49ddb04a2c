package com.cisco.ngfw.onbox.ssp.models.enums;

/**
 * AAAAuthRealmType : SSP REST API model for mapping AAA auth domain
 */
public enum  AAAAuthRealmType{
    /**
     * Constant names are used as the wire values, so renaming one changes what is sent or matched.
     */
    LOCAL,
    RADIUS;
}
