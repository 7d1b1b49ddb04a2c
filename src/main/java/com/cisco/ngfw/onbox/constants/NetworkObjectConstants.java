package com.cisco.ngfw.onbox.constants;

/*
 * Nothing to do except define constants
 */
public class NetworkObjectConstants {

    /**
     * This is the UUID of the default FQDNIdInfo entity.
     */
    public static final String DEFAULT_FQDN_ID_INFO_UUID = "00000010-0000-0000-0000-000000000001";

}
