package com.cisco.ngfw.onbox.cli.deployment.generator.vpn.ra;

import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.utils.NetworkObjectUtils;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressRangeAndPoolUtils;
import com.cisco.ngfw.onbox.utils.ipaddress.IPMask;

import java.math.BigInteger;

/**
 * Utility helper class that provide base functionalities for generating CLIs
 */
public class BaseCliGenHelper {

    /**
     * A private helper to take an IPAddress and make sure it is has a non-zero interface Id. If the interface
     * id is zero, then return an IPAddress with the last octet incremented.
     * @param startingIp - IP address
     * @param prefix prefix of mask
     * @return new IP  with non-zero interface id if necessary
     */
    private static IPAddress makeIPAddressNonZeroInterfaceId(IPAddress startingIp, String prefix) {
        // The mask is built from a numeric prefix length, so a non-numeric value throws
        // NumberFormatException.
        IPMask prefixMask = new IPMask(Integer.parseInt(prefix), true);
        BigInteger interfaceId = startingIp.getBigIntegerValue().andNot(prefixMask.getBigIntegerValue());
        if (interfaceId.compareTo(BigInteger.ZERO) == 0) {
            // increment this IPAddress to include 1 as the interface id.
            byte[] startingIpBytes = startingIp.getBytes();
            // Only the last byte is incremented, with no carry. A last byte of 0 becomes 1.
            startingIpBytes[startingIpBytes.length - 1] += 1;
            return new IPAddress(startingIpBytes);
        } else {
            return startingIp;
        }
    }

    /**
     * Builds the value part of a pool command. For a range object the stored value is used; for a
     * network object the first and last addresses of the subnet are used. Any other subtype, or
     * data in an invalid format, throws IllegalStateException.
     */
    public static String getIpAddressPoolValue(NetworkObject ipAddressPoolNetwork, boolean isIpv6) {
        StringBuilder sb = new StringBuilder("");
        IPAddressRangeAndPoolUtils.IpAddressPoolData data = null;

        if (ipAddressPoolNetwork.getSubType() == NetworkObjectType.RANGE){
            data = new IPAddressRangeAndPoolUtils.IpAddressPoolData(
                    ipAddressPoolNetwork.getValue());
        } else if (NetworkObjectType.NETWORK == ipAddressPoolNetwork.getSubType()){
            IPAddress[] addrAndMask = NetworkObjectUtils.getIPAddressAndMask(ipAddressPoolNetwork);
            if (addrAndMask == null || addrAndMask.length != 2 || addrAndMask[0] == null || addrAndMask[1] == null) {
                throw new IllegalStateException("Invalid IPRange network-object value: " + ipAddressPoolNetwork.getValue());
            }
            IPMask mask = (IPMask) addrAndMask[1];
            IPAddress startingIp = addrAndMask[0].getBeginningAddress(mask);
            IPAddress endingIp = addrAndMask[0].getFinalAddress(mask);

            data = new IPAddressRangeAndPoolUtils.IpAddressPoolData(startingIp,
                    endingIp, (IPMask) addrAndMask[1]);
        }

        if (data == null || !data.hasValidFormat()) {
            throw new IllegalStateException("Invalid IPRange network-object value: " + ipAddressPoolNetwork.getValue());
        }

        // IPv6 form is "start/prefix count". For example, 2001:db8::/64 starts at 2001:db8::1, and
        // the count is taken from the adjusted start to the end.
        if (isIpv6) {
            IPAddress startIp = new IPAddress(data.getStartIpValue());
            // The IPv6 pool must not start at an address with a zero interface id.
            startIp = makeIPAddressNonZeroInterfaceId(startIp, data.getNetmaskOrPrefixLength());
            IPAddress endIp = new IPAddress(data.getEndIpValue());
            sb.append(startIp.getIpString()).append("/").append(data.getNetmaskOrPrefixLength()).append(" ");

            long hostCount = startIp.getRangeCount(endIp);
            sb.append(hostCount);
        } else {
            // IPv4 form is "start-end", with " mask m" added only when the mask parses.
            sb.append(data.getStartIpValue()).append("-").append(data.getEndIpValue());
            IPMask ipMask;
            if (data.getNetmaskOrPrefixLength() != null && data.getNetmaskOrPrefixLength().length() > 0 ) {
                ipMask = null;
                try {
                    ipMask = IPMask.parseSubnetMask(data.getNetmaskOrPrefixLength());
                } catch (Exception ex) {
                    // An unparsable mask is left out of the command.
                }
                if (ipMask != null) {
                    sb.append(" mask ").append(ipMask.getIpString());
                }
            }
        }
        return sb.toString();
    }

}
