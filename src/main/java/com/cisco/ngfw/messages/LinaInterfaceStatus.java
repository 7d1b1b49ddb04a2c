package com.cisco.ngfw.messages;

/**
 * This class abstracts the interface status related command between NGFWTC and NGFWCD.
 */
public class LinaInterfaceStatus
{
    /**
     * Identifiers for interface status messages; the values must match exactly on the sending and
     * receiving sides.
     */
    public static final String interfaceStatusRequestToLina     = "Cd-Interface-Request";
    
    public static final String interfaceStatusResponseFromLina = "Cd-Interface-Response";
    
    public static final String interfaceStatusEventFromLina    = "Cd-Interface-Event";
    
}
