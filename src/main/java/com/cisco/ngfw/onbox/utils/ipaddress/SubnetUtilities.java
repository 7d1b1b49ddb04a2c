package com.cisco.ngfw.onbox.utils.ipaddress;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import org.apache.commons.net.util.SubnetUtils;

public class SubnetUtilities
{
    /**
     * 
     * @param networkAddress The input network address in either cidr/mask notation
     * @return valid CIDR notation, or null if the format is invalid. An ipv6
     *  address is returned unchanged.
     */
    public static String convertToCidrNotation( String networkAddress )
    {
        // validateNetwork never returns null, so only its validity flag needs to be checked here.
        SubnetInformation subnetInformation = validateNetwork( networkAddress );

        if ( subnetInformation.isValidSubnet() )
        {
            if ( !subnetInformation.getIpAddr().isIPV6() )
            {
            // The mask is passed in dotted form, so input given as address/prefix is first
            // normalised by IPMask before it reaches SubnetUtils.
            SubnetUtils subnetUtils = new SubnetUtils( subnetInformation.getIpAddr().toString(), subnetInformation.getMask().toString() );

            SubnetUtils.SubnetInfo subnetInfo = subnetUtils.getInfo();

            return subnetInfo.getCidrSignature();
        
        }
            else
            // for ipv6 it's the cidr notation. Return as is
            {
                return networkAddress;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * 
     * @param networkAddress The input network address in either cidr/mask notation
     * @return valid network/mask, or null if the format is invalid. An ipv6
     *  address is returned unchanged.
     *  
     */
    public static String convertToDecimalNotation( String networkAddress )
    {
        SubnetInformation subnetInformation = validateNetwork( networkAddress );

        if ( subnetInformation.isValidSubnet() )
        {
            if ( !subnetInformation.getIpAddr().isIPV6() )
            {
                try
                {
                    // SubnetUtils accepts only CIDR text. Input written as address/dotted mask
                    // makes it throw, and the parsed parts are used in the catch block instead.
                    SubnetUtils subnetUtils = new SubnetUtils( networkAddress );
                    
                    SubnetUtils.SubnetInfo subnetInfo = subnetUtils.getInfo();
        
                    return subnetInfo.getNetworkAddress() + " " + subnetInfo.getNetmask();
                }
                catch ( IllegalArgumentException ex )
                {
                    // input is not in CIDR form, use the parsed address and mask
                    return subnetInformation.getIpAddr().toString() + " " + subnetInformation.getMask().toString();
                }
            }
            else // isipv6
            // for ipv6 it's the cidr notation. Return as is
            {
                return networkAddress;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * 
     * @param ipAddr The network address
     * @param ipMask The network mask
     * @param validSubnet Whether the address and mask form a valid subnet
     * @return valid network/mask, or null if the subnet is not valid. An ipv6
     *  address is returned as address/mask.
     *  
     */
    public static String convertToDecimalNotation( IPAddress ipAddr, IPMask ipMask, boolean validSubnet )
    {
        SubnetInformation subnetInformation = new SubnetInformation( ipAddr, ipMask, validSubnet );

        if ( subnetInformation.isValidSubnet() )
        {
            // The caller's validSubnet flag is trusted, so when it is true ipAddr must be non-null
            // here.
            if ( !subnetInformation.getIpAddr().isIPV6() )
            {
            try
            {
                    // If the mask string is not a prefix length, SubnetUtils throws and the
                    // address and mask are returned unchanged.
                    SubnetUtils subnetUtils = new SubnetUtils( ipAddr.getIpString() + "/" + ipMask.getIpString() );
                
                SubnetUtils.SubnetInfo subnetInfo = subnetUtils.getInfo();

                return subnetInfo.getNetworkAddress() + " " + subnetInfo.getNetmask();
            }
            catch ( IllegalArgumentException ex )
            {
                    return subnetInformation.getIpAddr().toString() + " " + subnetInformation.getMask().toString();
                }
            }
            else
            {
                // ipv6 is not converted, it is returned as address/mask
                return ipAddr.getIpString() + "/" + ipMask.getIpString();
            }
        }
        else
        {
            return null;
        }
    }

        private static SubnetInformation validateNetwork( String networkarray )
    {
        boolean validStr;
        String networkAddress = null;
        String mask = null;
        IPAddress ipAddr = null;
        IPMask ipmask = null;

        networkAddress = networkarray;

        if ( null != networkarray && networkarray.length() > 0 )
        {
            // Only the form address/mask is handled. A bare address, or text with more than one
            // slash, is reported as invalid.
            String[] parts = networkAddress.split( "/" );
            if ( parts.length == 2 )
            {
                networkAddress = parts[0];
                mask = parts[1];

                try
                {
                    ipAddr = new IPAddress( networkAddress );

                    // split never yields a null part, so this check is always true when it is
                    // reached.
                    if ( mask != null )
                    {
                        // For IPv6 the mask text is read as a prefix length. For IPv4 it may be
                        // written either as a dotted mask or as a prefix length.
                        ipmask = ipAddr.isIPV6() ? new IPMask( mask, true ) : IPMask.parseSubnetMask( mask );

                        // simple validation of the alleged subnet mask value
                        IPMask.validateMask( mask, ipmask, ipAddr );

                        // Building the address with the mask applies the validation the IPAddress
                        // constructor performs, so a failure there marks the input invalid.
                        ipAddr = new IPAddress( ipAddr, ipmask );   // apply the subnet mask to impose any needed validation

                        validStr = true;
                    }
                    else
                    {
                        validStr = false;
                    }
                }
                catch ( NumberFormatException | ApplicationException ex )
                {
                    // we have an invalid IPAddress or some other issue
                    validStr = false;
                }
            }
            else
            {
                validStr = false;   // unhandled case
            }
        }
        else
        {
            validStr = false;   // not present
        }

        // On failure the address and mask keep whatever values were parsed before the exception,
        // or remain null.
        SubnetInformation subnetInfo = new SubnetInformation( ipAddr, ipmask, validStr );
        
        return subnetInfo;
    }
}
