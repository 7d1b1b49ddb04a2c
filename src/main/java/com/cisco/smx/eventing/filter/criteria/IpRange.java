/*
 * Holds an inclusive range of IP addresses and compares an address field of an event against it.
 * The constructor keeps the given addresses and converts them once, through IpUtils, into numeric
 * bounds: a long pair for IPv4 or a BigInteger pair for IPv6, with isIpV4 telling which pair is
 * filled. compareTo then places a field's address below, inside or above the IPv4 bounds, and
 * throws for an IPv6 range. The original addresses are kept for the getters, and equals and
 * hashCode cover every field, including the pair that is not in use.
 */
package com.cisco.smx.eventing.filter.criteria;

import com.cisco.smx.common.util.IpUtils;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.IpAddressEvField;

import java.io.Serializable;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * IPV4 and Ipv6 address range matcher (matching is only supported for IPV4)
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name="IpRange")
public class IpRange implements EventFieldMatcher , Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Selects which numeric pair is set; it is left at true when the protected no-argument
     * constructor is used, as JAXB does.
     */
    boolean isIpV4 = true;
    private long v4Start;
    private long v4End;
    /**
     * Set only for IPv6 ranges and null otherwise, a case that equals and hashCode handle.
     */
    private BigInteger v6Start;
    private BigInteger v6End;
    
    // Original addresses as given
    private InetAddress start;
    private InetAddress end;
    
    public boolean isIpV4() {
        return isIpV4;
    }
    
    protected IpRange() {
    }
    
    /**
     * A range holding one address, so it matches only that address.
     */
    public IpRange(InetAddress value) {
        this(value, value);
    }

    public IpRange(InetAddress start, InetAddress end) {
        this.start = start;
        this.end = end;
        // Both ends must be of the same concrete class, so an IPv4 start cannot pair with an IPv6
        // end; the bounds are not checked for order.
        if (!start.getClass().equals(end.getClass()))
            throw new RuntimeException("start "+start+ " end "+end+" have to be same type (v4/v6");
        if (start instanceof Inet4Address) {
            isIpV4 = true;
            v4Start = IpUtils.ipV4ToLong(start.getAddress());
            v4End = IpUtils.ipV4ToLong(end.getAddress());
        } else if (start instanceof Inet6Address) {
            isIpV4 = false;
            v6Start = IpUtils.getIpAsBigInt(start.getAddress());
            v6End = IpUtils.getIpAsBigInt(end.getAddress());
        } else {
            throw new UnsupportedOperationException("Unkown kind of IP address "+start);
        }
    }

    @Override
    public int compareTo(EvField fld, EventCriteria.Op op) {
        IpAddressEvField ipFld = (IpAddressEvField) fld;
        if (isIpV4)
            return matchV4(ipFld, op);
        throw new UnsupportedOperationException("Ipv6 still not supported");
    }
    
    protected int matchV4(IpAddressEvField fld, EventCriteria.Op op) {
        // Bounds are inclusive: an address equal to v4Start or v4End returns 0, one before the
        // range returns -1 and one after it returns 1.
        long ip = IpUtils.ipV4ToLong(fld.getBytes());
        if (ip >= v4Start && ip <= v4End)
            return 0;
        if (ip < v4Start)
            return -1;
        return 1;
    }
    
    @Override
    public String toString() {
        // For an IPv6 range the placeholder text is returned unchanged.
        String ret = "IpV6 toString not implemmted yet in IpRange.java";
        if (isIpV4) {
            ret = IpUtils.toIPv4String((int)v4Start);
            // A single-address range prints as one address, otherwise as start-end.
            if (v4End != v4Start)
                ret+= "-"+IpUtils.toIPv4String((int)v4End);
        }
        return ret;
    }
    
    public InetAddress getStartAsInet() {
        return start;
    }
    
    public InetAddress getEndAsInet() {
        return end;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((end == null) ? 0 : end.hashCode());
        result = prime * result + (isIpV4 ? 1231 : 1237);
        result = prime * result + ((start == null) ? 0 : start.hashCode());
        result = prime * result + (int) (v4End ^ (v4End >>> 32));
        result = prime * result + (int) (v4Start ^ (v4Start >>> 32));
        result = prime * result + ((v6End == null) ? 0 : v6End.hashCode());
        result = prime * result + ((v6Start == null) ? 0 : v6Start.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof IpRange))
            return false;
        IpRange other = (IpRange) obj;
        // Start and end are compared with InetAddress.equals, which compares the IP addresses
        // rather than host names.
        if (end == null) {
            if (other.end != null)
                return false;
        } else if (!end.equals(other.end))
            return false;
        if (isIpV4 != other.isIpV4)
            return false;
        if (start == null) {
            if (other.start != null)
                return false;
        } else if (!start.equals(other.start))
            return false;
        if (v4End != other.v4End)
            return false;
        if (v4Start != other.v4Start)
            return false;
        if (v6End == null) {
            if (other.v6End != null)
                return false;
        } else if (!v6End.equals(other.v6End))
            return false;
        if (v6Start == null) {
            if (other.v6Start != null)
                return false;
        } else if (!v6Start.equals(other.v6Start))
            return false;
        return true;
    }
}
