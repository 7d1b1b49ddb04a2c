/*
 * Event field holding an IP address as raw bytes, 4 for IPv4 or 16 for IPv6, with a type byte
 * recording which. Text, numeric, byte and InetAddress inputs are converted through IpUtils or
 * InetAddress, and assignValue reparses the text form of an AssignableValue. Equality and hashing
 * use the id and the byte content, while comparison uses the compact string.
 */
package com.cisco.smx.eventing.event.fields;

import com.cisco.smx.common.util.IpUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpAddressEvField extends EvField implements AssignableField
{

	private static Logger logger = LoggerFactory.getLogger(IpAddressEvField.class);

    public static final byte IPV4 = 1;
    public static final byte IPV6 = 2;
    public static final char IPV4_SEPERATOR = '.';
    public static final char IPV6_SEPERATOR = ':';
    public static final int IPV4_LENGTH = 4;
    public static final int IPV6_LENGTH = 16;

    public IpAddressEvField(int id, String ip)
    {
        super(id);
        initFromString(ip);
    }
    
    public IpAddressEvField(int id, long value)
    {
        super(id);
        // Numeric forms are always taken as IPv4, whatever their value.
        type  = IPV4;
        this.bytes = IpUtils.ipV4ToBytes(value);
    }
    
    public IpAddressEvField(int id, int value)
    {
        super(id);
        type  = IPV4;
        this.bytes = IpUtils.ipV4ToBytes(value);
    }    
    

    public IpAddressEvField(int id, byte[] address)
    {
        super(id);
        setByteAddress(address);
    }

    public IpAddressEvField(int id, InetAddress inetAddress)
    {
        super(id);

        // The type follows the length of the array InetAddress returns, so anything other than 4
        // bytes counts as IPv6.
        bytes = inetAddress.getAddress();
        type = bytes.length == IPV4_LENGTH ? IPV4 : IPV6;
    }

    private void setByteAddress(byte[] address)
    {

        // Only lengths 4 and 16 are accepted; any other length throws before bytes is set, and a
        // null array fails at the length check.
        if(address.length == IPV4_LENGTH)
        {
            type = IPV4;
        }
        else if(address.length == IPV6_LENGTH)
        {
            type = IPV6;
        }
        else
        {
            // Occurs when we have a corrupted address

            throw new RuntimeException("Unknown type of IP address. Length is " + address.length + " bytes");
        }
        bytes = address;
    }

    private void initFromString(String s)
    {

        // Any colon sends the text to IPv6 parsing, but the type still follows the length IpUtils
        // returns: 4 bytes means IPv4, and anything else, null included, means IPv6. Text without
        // a colon is always typed IPv4.
        if(s.indexOf(':') > -1)
        {
            // we have an ipv6 address;
            bytes = IpUtils.ipV6ToByteArray(s);
            if(bytes != null && bytes.length == IPV4_LENGTH)
                type = IPV4;
            else
                type = IPV6;
        }
        else
        {
            bytes = IpUtils.ipV4ToByteArray(s);
            this.type = IPV4;
        }
    }

    @Override
    public void assignValue(AssignableValue value)
    {
        initFromString(value.getStringValue());
    }

    @Override
    public Object getValue()
    {
        return bytes;
    }

    @Override
    public Object getComparableValue()
    {
        // Comparable values are the compact text rather than the byte array, so two fields can be
        // matched or ordered as strings.
        return getCompactString();
    }

    public int getIpV4AsIntValue()
    {
        return IpUtils.ipV4ToInt(bytes);
    }

    @Override
    public String toString()
    {
        return "(" + getId() + ")=" + getDisplayString();
    }

    @Override
    public String getDisplayString()
    {
        String displayString = null;
        // IPv4 returns the dotted form straight from InetAddress.
        if(type == IPV4)
            return getAsInetAddress().getHostAddress();


        // IPv6 text is first expanded by IpUtils and then normalized only if the result contains a
        // colon. If normalization fails, the error is logged and InetAddress's own text is used
        // instead.
        displayString = IpUtils.getUnCompressedIpv6Address(bytes);

        if(displayString.indexOf(":") != -1)
        {
             try
             {
                 displayString = IpUtils.getNormalizedFormIpv6Address(displayString);

             }
             catch (Exception e)
             {
                 logger.error("Error during display of IPV6 address:" + e, IpAddressEvField.class);
                 displayString = getAsInetAddress().getHostAddress();
             }
        }
        return displayString;
    }

    public String getCompactString()
    {
        return IpUtils.toCompactString(bytes);
    }

    public InetAddress getAsInetAddress()
    {
        try
        {
            return InetAddress.getByAddress(bytes);
        }
        catch (UnknownHostException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public int hashCode()
    {
        // Hashes the id plus the array content, so the hash agrees with equals, which compares
        // bytes by content rather than by reference.
        return getId() + Arrays.hashCode(bytes);
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean ret = false;
        if(obj != null && obj instanceof IpAddressEvField)
        {
            IpAddressEvField e = (IpAddressEvField)obj;
            if(e.getId() == getId())
            {
                ret = Arrays.equals((byte[])e.getValue(), bytes);
            }
        }
        return ret;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    public byte getType()
    {
        return type;
    }

    private byte type = IPV4;

    private byte[] bytes;
    
    public String getDisplayString(Long eventTypeId)
    {
        return getDisplayString();
    }    
    
    
    @Override
    public int getValueHashCode() {
        return java.util.Arrays.hashCode(bytes);
    }	
}
