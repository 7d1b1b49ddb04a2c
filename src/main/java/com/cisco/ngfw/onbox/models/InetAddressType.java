package com.cisco.ngfw.onbox.models;

/**
 * This interface represents an object that can store an IP address.
 *
 */

public interface InetAddressType {

    /**
     * Returns the IP address from this object.
     * 
     * @return the IP address in String format
     */
    public String getIpAddress();

}
