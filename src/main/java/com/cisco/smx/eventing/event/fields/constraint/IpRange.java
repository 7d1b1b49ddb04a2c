/*
 * Represents an inclusive span of IPv4 or IPv6 addresses, or a one-sided bound, and tests raw
 * address bytes against it. Factory methods build a single address or an explicit low/high pair.
 * From an operator they build a span from the family's lowest address up to the value (LT, LTE) or
 * from the value up to the highest (GT, GTE). The constructor turns both ends into numbers once, a
 * long for IPv4 and a BigInteger for IPv6, so contains() only converts the candidate and compares
 * it as the stored operator says.
 */
package com.cisco.smx.eventing.event.fields.constraint;

import com.cisco.smx.common.util.IpUtils;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraint.Operator;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpRange {

    /**
     * Family-wide lowest and highest addresses, resolved on first use by allocateRange and then
     * shared by all later ranges.
     */
    private static InetAddress ipV4LowAddress;
    private static InetAddress ipV4HighAddress;
    private static InetAddress ipV6LowAddress;
    private static InetAddress ipV6HighAddress;

    private static String IP_V4_LOWEST = "0.0.0.0";
    private static String IP_V4_HIGHEST = "255.255.255.255";
    private static String IP_V6_LOWEST = "::";
    private static String IP_V6_HIGHEST = "FFFF:FFFF:FFFF:FFFF:FFFF:FFFF:FFFF:FFFF";

	/**
	 * Set from the start address's class in the constructor; selects which pair of numeric bounds
	 * contains() reads.
	 */
	boolean isIpV4 = true;
    /**
     * False for a single address or when start equals end; query builders then emit a term query
     * instead of a range.
     */
    boolean isRange = true;
    // for v4
    private long v4Start;
    private long v4End;

    // for v6
    private BigInteger v6Start;
    private BigInteger v6End;

    private InetAddress start;
    private InetAddress end;
    /**
     * RNG means an inclusive check on both ends; only the operator factory changes it, through
     * setOp.
     */
    private Operator op = Operator.RNG;

    public static IpRange allocateRange(InetAddress address, Operator op) {
        IpRange range;
        switch (op) {
            case LT:
            case LTE:
                range = null;
                if(address instanceof Inet4Address) {
                    try {
                        if (ipV4LowAddress == null)
                            ipV4LowAddress = InetAddress.getByName(IP_V4_LOWEST);
                        range = new IpRange(ipV4LowAddress, address);
                    } catch (UnknownHostException ex) {
                        ;
                    }
                } else if(address instanceof Inet6Address) {
                    try {
                        if (ipV6LowAddress == null)
                            ipV6LowAddress = InetAddress.getByName(IP_V6_LOWEST);
                        range = new IpRange(ipV6LowAddress, address);
                    } catch (UnknownHostException ex) {
                        ;
                    }
                } else {
                    throw new UnsupportedOperationException("Unkown kind of IP address " + address);
                }
                range.setOp(op);
                return range;
            case GT:
            case GTE:
                range = null;
                if(address instanceof Inet4Address) {
                    try {
                        if (ipV4HighAddress == null)
                            ipV4HighAddress = InetAddress.getByName(IP_V4_HIGHEST);
                        range = new IpRange(address, ipV4HighAddress);
                    } catch (UnknownHostException ex) {
                        ;
                    }
                } else if(address instanceof Inet6Address) {
                    try {
                        if (ipV6HighAddress == null)
                            ipV6HighAddress = InetAddress.getByName(IP_V6_HIGHEST);
                        range = new IpRange(address, ipV6HighAddress);
                    } catch (UnknownHostException ex) {
                        ;
                    }
                } else {
                    throw new UnsupportedOperationException("Unkown kind of IP address " + address);
                }
                range.setOp(op);
                return range;
            default:
                return new IpRange(address);
        }
    }

    public static IpRange allocateRange(InetAddress value) {
		return new IpRange(value);
	}

	public static IpRange allocateRange(InetAddress low, InetAddress high) {
		return new IpRange(low, high);
	}

	private IpRange(InetAddress value) {
		this(value, value);
        isRange = false;
    }

	/**
	 * Start and end must be of the same address class; both are converted to numbers here so later
	 * comparisons need no parsing. Start is not checked to lie below end, so a reversed pair
	 * matches nothing under RNG.
	 */
	private IpRange(InetAddress start, InetAddress end) {
		this.start = start;
		this.end = end;
        if(start.equals(end))
            isRange = false;
		if(!start.getClass().equals(end.getClass())){
			throw new IllegalArgumentException("start "+start+" end " + end +" have to be same type (v4/v6");
		}
		if(start instanceof  Inet4Address){
			isIpV4 = true;
			v4Start = IpUtils.ipV4ToLong(start.getAddress());
			v4End = IpUtils.ipV4ToLong(end.getAddress());
		} else {
			if(start instanceof  Inet6Address){
				isIpV4 = false;
                v6Start = IpUtils.getIpAsBigInt(start.getAddress());
                v6End = IpUtils.getIpAsBigInt(end.getAddress());
			} else{
				throw new UnsupportedOperationException("Unkown kind of IP address "+start);
			}
		}
	}


    public boolean isRange() {
        return isRange;
    }

    /**
     * Bytes whose length does not fit this range's family (4 for IPv4, 16 for IPv6) never match.
     * LT and LTE test only the end, GT and GTE only the start.
     */
    public boolean contains(byte[] value) {
		if(isIpV4){
			if(value.length == 4){
				long ipValue = IpUtils.ipV4ToLong(value);
                switch(op){
                    case LT:
                        return ipValue < v4End;
                    case LTE:
                        return ipValue <= v4End;
                    case GT:
                        return ipValue > v4Start;
                    case GTE:
                        return ipValue >= v4Start;
                    default:
                        // inclusive range check for RNG and any other op
                        return ipValue >= v4Start && ipValue <= v4End;
                }
			}
		} else {
			if(value.length == 16){
                BigInteger ipValue = IpUtils.getIpAsBigInt(value);
                switch(op){
                    case LT:
                        return ipValue.compareTo(v6End) < 0;
                    case LTE:
                        return ipValue.compareTo(v6End) <= 0;
                    case GT:
                        return ipValue.compareTo(v6Start) > 0;
                    case GTE:
                        return ipValue.compareTo(v6Start) >= 0;
                    default:
                        // inclusive range check for RNG and any other op
                        return ipValue.compareTo(v6Start) >= 0 && ipValue.compareTo(v6End) <= 0;
                }
			}
		}
		return false;
	}
	
	public InetAddress getStartAsInet(){
		return start;
	}
	
	public InetAddress getEndAsInet(){
		return end;
	}

	/**
	 * Only GT excludes the low end and only LT excludes the high end; RNG, LTE and GTE keep both
	 * ends inclusive.
	 */
	public boolean includeLow(){
	    return !op.equals(Operator.GT);
    }

	public boolean includeHigh(){
        return !op.equals(Operator.LT);
    }

    public void setOp(Operator op) {
        this.op = op;
    }

    public Operator getOp() {
        return op;
    }
}
