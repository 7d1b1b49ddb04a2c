package com.cisco.ngfw.onbox.utils.ipaddress;

/**
 * SubnetInformation is just a small class for carrying around the information we derive
 * for the subnet and the IP Address mask combination that we pass on to the apache
 * common SubnetUtils class. It semantically is much more intuitive to get an IP Address
 * and an IPMask as discrete entities. It just makes it a little cleaner to pass around
 * 
 * 
 */
class SubnetInformation
{
    /**
     * The fields are null and validSubnet is false whenever parsing failed, so callers check
     * isValidSubnet before reading the address or the mask.
     */
    IPAddress ipAddr = null;
    IPMask    mask = null;
    boolean   validSubnet = false;
    
    SubnetInformation( IPAddress ipAddr, IPMask mask, boolean validSub )
    {
        this.ipAddr = ipAddr;
        this.mask = mask;
        this.validSubnet = validSub;
    }

    public IPAddress getIpAddr()
    {
        return ipAddr;
    }

    public IPMask getMask()
    {
        return mask;
    }

    public boolean isValidSubnet()
    {
        return validSubnet;
    }

}
