/*
 * Represents one IPv4 or IPv6 address as a byte array of 4 or 16 bytes, and parses, formats,
 * compares and does subnet arithmetic on it. Every constructor and mutator ends by refreshing
 * derived state from the bytes: the signed and unsigned integer values for IPv4, or the cached
 * text form for IPv6. Formatting, equality and hashing read that derived state, so it must stay in
 * step with the bytes. Subnet methods pick the IPv4 path, which uses int masks, or the IPv6 path,
 * which uses IPAddress and IPMask, by the family of the Netmask passed in. Static helpers check
 * strings for legality and build link-local and EUI-64 IPv6 addresses.
 */
package com.cisco.ngfw.onbox.utils.ipaddress;

import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

/**
 * Representation of IP addresses in either IPV6 or IPV4 format.
 */
public class IPAddressType implements Cloneable, Comparable<IPAddressType> {
    public static final int IN4ADDRSZ = 4;
    public static final int IN6ADDRSZ = 16;
    public static final String WILD_ANY_STR = "0.0.0.0";
    /**
     * The shared constants are mutable objects, so callers must not change them through setByte,
     * setNull or setIpString.
     */
    public static final IPAddressType WILD_ANY = new IPAddressType(WILD_ANY_STR);
    public static final String LOOP_BACK_STR = "127.0.0.1";
    public static final IPAddressType LOOP_BACK = new IPAddressType(LOOP_BACK_STR);
    /**
     * A null string goes to initIP4, which marks the address null and leaves all four bytes zero.
     */
    public static final IPAddressType NULL = new IPAddressType((String)null);
    public static final IPAddressType IPV6_WILD_ANY = new IPAddressType("::");
    public static final IPAddressType IPV6_LOOP_BACK = new IPAddressType("::1");

    /**
     * Indexed by the bit count of a partial prefix byte, 0 to 7. It is used with & to keep that
     * byte's leading bits, or with ~ to clear them.
     */
    private static final byte[] prefixLenToMask = { (byte)0x00, (byte)0x80, (byte)0xC0, (byte)0xE0, (byte)0xF0, (byte)0xF8, (byte)0xFC, (byte)0xFE };

    private static final String errorStr = "Cannot construct IP address from string '";

    boolean isNull;
    boolean isIPV6;
    /**
     * Cached text form, set only for IPv6 and recomputed whenever the bytes change. toString
     * returns it as is.
     */
    private String ip6String;
    /**
     * Holds 4 bytes for IPv4 and 16 for IPv6. The integer fields below are only maintained for
     * IPv4.
     */
    byte[] bytes;
    int intValue;
    /**
     * Holds the IPv4 value from 0 to 2^32-1. compareTo and getRangeCount use it, while intValue
     * holds the same bits as a signed int.
     */
    long unsignedIntValue;
    boolean hasANameOnPIX;

    public boolean isIPV6() {
        return isIPV6;
    }

    public IPAddressType(IPAddressType addr, Netmask mask) {
        if (addr.isIPV6) {
            isIPV6 = true;
            bytes = addr.getBytes();
            ip6String = IPV6Utils.numericToTextFormat(bytes);
            return;
        }

        bytes = new byte[IPAddressType.IN4ADDRSZ];
        bytes[0] = (byte)(addr.bytes[0] & mask.bytes[0]);
        bytes[1] = (byte)(addr.bytes[1] & mask.bytes[1]);
        bytes[2] = (byte)(addr.bytes[2] & mask.bytes[2]);
        bytes[3] = (byte)(addr.bytes[3] & mask.bytes[3]);

        unsignedIntValue = calcUnsigned();
        intValue = (int)unsignedIntValue;
    }

    public IPAddressType(String s) throws NumberFormatException {
        parseIpAddress(s);
    }

    public void parseIpAddress(String s) {
        // Any colon selects IPv6 parsing, so a null or colon-free string is treated as IPv4.
        if (s == null || s.indexOf (':') == -1) {
            initIP4 (s);
        } else {
            isIPV6 = true;
            bytes = IPV6Utils.getBytes (s);
            ip6String = IPV6Utils.numericToTextFormat(bytes);
        }
    }

    private void initIP4(String s) {
        int i, value;
        bytes = new byte[IN4ADDRSZ];
        isIPV6 = false;
        isNull = false;
        // A null or empty string gives the NULL address instead of an exception.
        if (s == null || s.equals("")) {
            isNull = true;
            return;     // Leave at zero (NULL value);
        }

        // A lone "0" is accepted as shorthand for 0.0.0.0.
        if (s.equals(WILD_ANY_STR) || s.equals("0")) {
            intValue = 0;
            unsignedIntValue = 0L;
            return;
        }

        // StringTokenizer skips empty tokens, so dots are counted separately. For example,
        // "1..2.3.4" yields four tokens but has four dots and is rejected here.
        if (findIPDots(s) > 3)
            throw new NumberFormatException(errorStr + s);

        StringTokenizer st = new StringTokenizer(s, ".");
        for (i=0; i<IN4ADDRSZ; i++) {
            if (! st.hasMoreTokens())
                throw new NumberFormatException(errorStr + s);
            // A non-numeric token makes parseInt throw NumberFormatException, the same exception
            // used for every other parse failure.
            value = Integer.parseInt(st.nextToken(), 10);
            if (value < 0 || value > 255)
                throw new NumberFormatException(errorStr + s);
            bytes[i] = (byte)value;
        }
        unsignedIntValue = calcUnsigned();
        intValue = (int)unsignedIntValue;
        if (unsignedIntValue < 0)
            System.out.println("1:" + unsignedIntValue + " " + s + " " + (int)bytes[0] + " " + (int)bytes[1] + " " + (int)bytes[2] + " " + (int)bytes[3]);

        // A fifth token, as in "1.2.3.4.5", is rejected after the four bytes are read.
        if (st.hasMoreTokens()) {
            throw new NumberFormatException(errorStr + s);
        }

    }

    /**
     * Creates an address from 4 (IPV4) or 16 (IPV6) bytes; any other length is rejected.
     */
    public IPAddressType(byte[] addr) {
        initFromBytes(addr);
    }

    /**
     * A 4- or 16-byte array is kept as given, not copied, so later writes to the caller's array
     * change this address.
     */
    void initFromBytes(byte[] addr) {
        if (addr.length == IN4ADDRSZ) {
            bytes = addr;
            unsignedIntValue = calcUnsigned();
            intValue = (int)unsignedIntValue;
        } else if (addr.length == IN6ADDRSZ) {
            bytes = addr;
            isIPV6 = true;
            ip6String =  IPV6Utils.numericToTextFormat(addr);
        }
        else {
            throw new NumberFormatException("Cannot construct IP address from byte array");
        }
    }

    /**
     * Only the low 8 bits of each int are kept, so 256 becomes 0 and -1 becomes 255.
     */
    public IPAddressType(int b0, int b1, int b2, int b3) {
        this(new byte[] { (byte)b0, (byte)b1, (byte)b2, (byte)b3 });
    }

    public IPAddressType(int iip) {
        int ip = iip;
        bytes = new byte[IN4ADDRSZ];
        intValue = iip;
        bytes[3] = (byte)(ip & 0xFF);
        ip >>>= 8;
        bytes[2] = (byte)(ip & 0xFF);
        ip >>>= 8;
        bytes[1] = (byte)(ip & 0xFF);
        ip >>>= 8;
        bytes[0] = (byte)(ip & 0xFF);
        unsignedIntValue = calcUnsigned();
        if (unsignedIntValue < 0)
            System.out.println("3:" + unsignedIntValue + " " + (int)bytes[0] + " " + (int)bytes[1] + " " + (int)bytes[2] + " " + (int)bytes[3]);

    }

    public IPAddressType() {
        bytes = new byte[IN4ADDRSZ];
        isNull = true;
    }

    public IPAddressType(IPAddress addr) {
        this(addr.getBytes());
    }
    
    /**
     * Copies the byte array so setByte on the clone cannot change the original. The cached IPv6
     * string is an immutable String and can be shared.
     */
    public Object clone()  {
        try {
            IPAddressType ipAddr = (IPAddressType)super.clone();
            ipAddr.bytes = bytes.clone();
            return ipAddr;
        } catch(CloneNotSupportedException e) {
            return null;
        }
    }

    public String getIpString() { return toString(); }
    public void setIpString(String s) { parseIpAddress(s); }

    public String toString() {
        if (!isIPV6()) {
            // Masking with 0xff prints bytes as 0 to 255 and not as negative Java bytes.
            String ret = String.valueOf(bytes[0] & 0xff) + "." + String.valueOf(bytes[1] & 0xff) + "." + String.valueOf(bytes[2] & 0xff) + "." + String.valueOf(bytes[3] & 0xff);
            return ret;
        }
        else {
            return ip6String;
        }
    }

    /**
     * Returns a string representation of this IP address, enclosed in square brackets
     * if this is an IPV6 address.
     */
    public String toUrlString() {
        return isIPV6() ? "[" + toString() + "]" : toString();
    }
    
    /**
     * Compares this address with another. Two IPV4 addresses are compared by their
     * unsigned integer values. Otherwise an IPV4 address is first converted to IPV6
     * format and the comparison is on the unsigned bytes.
     *
     * @param   ip   the address to be compared.
     * @return  the value <code>0</code> if the argument address is equal to
     *              this address; a value less than <code>0</code> if this address
     *		    is less than the argument; and a value greater than 
     *          	<code>0</code> if this address is greater than the argument.
     */
    public int compareTo(IPAddressType ip) {

        if (!isIPV6() && !ip.isIPV6()) {
            return Long.valueOf(unsignedIntValue).compareTo(ip.unsignedIntValue);
        }
        else {
            // An IPv4 side is parsed again from "::" followed by its dotted text, then compared
            // against the other address as 16 unsigned bytes; the first differing byte decides.
            byte[] b1 = isIPV6() ? getBytes() : IPV6Utils.getBytes("::" + toString());
            byte[] b2 = ip.isIPV6() ? ip.getBytes() : IPV6Utils.getBytes("::" + ip.toString());
            int n = b1.length;
            for (int i = 0; i < n; i++) {
                if (b1[i] != b2[i]) {
                    return ((int)b1[i]&0x000000FF) - ((int)b2[i]&0x000000FF);
                }
            }

            return 0;
        }
    }

    public byte[] getBytes() {
        // Returns a copy, so callers cannot alter the address without going through setByte.
        return bytes.clone();
    }

    public boolean isNull() { return isNull; }
    /**
     * Only the first four bytes are cleared and the address is switched to IPv4 null.
     */
    public void setNull() {
        bytes[0] = bytes[1] = bytes[2] = bytes[3] = 0;
        intValue = 0;
        unsignedIntValue = 0L;
        isNull = true;
        isIPV6 = false;
    }

    public void setByte(int pos, int value) {
        // The derived value is recomputed after each single-byte write, so the text form or
        // integer values always match the bytes.
        bytes[pos] = (byte)value;
        if (isIPV6()) {
            ip6String = IPV6Utils.numericToTextFormat(bytes);
        }
        else {
            unsignedIntValue = calcUnsigned();
            intValue = (int)unsignedIntValue;
        }
    }

    public IPAddressType getBeginningAddress(Netmask b) {
        // The branch follows the mask's family, not the address's. The IPv4 path returns this same
        // object when the address is already aligned, and a new object otherwise.
        if (!b.isIPV6) {
            int ip, nm, bip;
            ip = intValue;
            nm = b.getIntValue();
            bip = ip & nm;
            if (bip == ip)
                return this;

            return new IPAddressType(bip);
        }
        else {
            IPAddress ipAddress = new IPAddress (bytes);
            IPMask ipMask = new IPMask (b.nBits, true);
            return new IPAddressType(ipAddress.getBeginningAddress (ipMask));
        }
    }
    
    public IPAddressType getBeginningHostAddress(Netmask b) {
        if (!b.isIPV6) {
            IPAddressType ip = getBeginningAddress(b);
            return new IPAddressType(ip.getIntValue() + 1);
        }
        else {
            return getBeginningAddress(b);
        }
    }
    
    public IPAddressType getFinalAddress(Netmask b) {
        if (!b.isIPV6) {
            int ip, nm;
            ip = intValue;
            nm = b.getIntValue();
            IPAddressType returnAddress = new IPAddressType(ip | ~nm);
            return returnAddress;
        } else {
            IPAddress ipAddress = new IPAddress (bytes);
            IPMask ipMask = new IPMask (b.nBits,true);
            return new IPAddressType(ipAddress.getFinalAddress (ipMask));
        }
    }
    
    public IPAddressType getFinalHostAddress(Netmask b) {
        if (!b.isIPV6) {
            IPAddressType ip = getFinalAddress(b);
            return new IPAddressType(ip.getIntValue() - 1);
        }
        else {
            return getFinalAddress(b);
        }
    }
   
    public long getRangeCount(IPAddressType endIp) {
        return ((endIp.unsignedIntValue - unsignedIntValue) + 1L);
    }

    public boolean equals(String val) {
        return toString().equals(val);
    }

    public boolean equals(IPAddressType ip) {
        if (ip == null) return false;
        // Two null addresses are equal. Otherwise equality is compareTo returning 0.
        return (this.isNull() && ip.isNull()) || (compareTo(ip) == 0);
    }
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IPAddressType)) return false;
        return equals((IPAddressType)o);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    public boolean greaterThanOrEqual(IPAddressType ip) {
        return compareTo(ip) >= 0;
    }
    public boolean greaterThan(IPAddressType ip) {
        return compareTo(ip) > 0;
    }
    public boolean lessThan(IPAddressType ip) {
        return compareTo(ip) < 0;
    }
    public boolean lessThanOrEqual(IPAddressType ip) {
        return compareTo(ip) <= 0;
    }

    public int getIntValue() { return intValue; }

    private static int findIPDots(String s) {
        int i = 0;
        int j= 0;
        int length = s.length();
        String dot = ".";

        do {
            j = s.indexOf(dot, j);
            i++;
        } while (++j >= 1 && j <= length && i < 5);
        i--;
        return i;
    }

    public static boolean isLegalIPv4Address(String s) {
        int i, value;
        if (s == null || s.equals("")) {
            return false;
        }

        if (s.equals(WILD_ANY_STR) || s.equals("0")) {
            return true;
        }

        StringTokenizer st = new StringTokenizer(s, ".");
        // Unlike initIP4, which throws, this check requires exactly four non-empty tokens and
        // returns false otherwise.
        if (st.countTokens()!=4) {
            return false;
        }

        if (findIPDots(s) > 3) return false;

        for (i=0; i<IN4ADDRSZ; i++) {
            try {
                value = Integer.parseInt(st.nextToken(), 10);
            }
            catch (NumberFormatException e) {
                return false;
            }
            if (value < 0 || value > 255) return false;
        }
        return true;
    }
    
    public static boolean isLegalIPAddress(String s) {
    	// The IPv6 check runs first, so any string IPV6Utils accepts is legal without the IPv4
    	// rules being applied.
    	if (IPV6Utils.isValidIPAddress (s)) {
    		return true;
    	}
    	else {
    		return isLegalIPv4Address (s);
    	}
    }

    public static IPAddressType makeLegalIPAddress(String s) {
        int i, value;
        
        if (! isLegalIPAddress (s)) {
            return null;
        }
        
        IPAddressType ip = new IPAddressType(s);
        if (s == null || s.equals("")) {
            return null;
        }
        
        if (s.equals(WILD_ANY_STR) || s.equals("0") || ip.isIPV6()) {
            return ip;
        }


        StringTokenizer st = new StringTokenizer(s, ".");
        for (i=0; i<IN4ADDRSZ; i++) {
            if (! st.hasMoreTokens()) {
                return null;
            }
            try {
                value = Integer.parseInt(st.nextToken(), 10);
            }
            catch (NumberFormatException e) {
                return null;
            }
            if (value < 0 || value > 255) {
                return null;
            }
        }
        return ip;
    }

    public static boolean isLegalNetwork(String ipStr, String maskStr) {
        try {
            IPAddressType ipAddr = new IPAddressType(ipStr);
            Netmask nmask = new Netmask(maskStr);

            if ((! "0.0.0.0".equals(ipStr)) || "0.0.0.0".equals(maskStr)) {
                if (Netmask.isLegalNetmask(nmask) && ipAddr.equals(ipAddr.getBeginningAddress(nmask))) {
                    return true;
                }
            }
        }
        catch (NumberFormatException e) {
        }

        return false;
    }

    public boolean isLinkLocal () {
        // Tests the first 10 bits, fe80::/10: a first byte of 0xfe and the top two bits of the
        // second byte equal to 10.
        return isIPV6() && (bytes [0] & 0xff) == 0xfe && (bytes [1] & 0xc0) == 0x80;
    }

    public boolean isLoopBackAddress() {
        if (isIPV6()) {
            return IPV6_LOOP_BACK.equals (this);
        }
        return ( ((bytes[0] & 0xff) == 0x7f) );
    }

    public boolean isMulticast() {
        return isIPV6() && (bytes [0] & 0xff) == 0xff;
    }

    public boolean isV4Compatible () {
        return isIPV6() &&
               bytes [0] == 0 && bytes [1] == 0 && bytes [2] == 0 && bytes [3] == 0 && 
               bytes [4] == 0 && bytes [5] == 0 && bytes [6] == 0 && bytes [7] == 0 && 
               bytes [8] == 0 && bytes [9] == 0 && bytes [10] == 0 && bytes [11] == 0;
    }

    public boolean isV4Mapped () {
        return isIPV6() &&
               bytes [0] == 0 && bytes [1] == 0 && bytes [2] == 0 && bytes [3] == 0 && 
               bytes [4] == 0 && bytes [5] == 0 && bytes [6] == 0 && bytes [7] == 0 && 
               bytes [8] == 0 && bytes [9] == 0 && bytes [10] == ~0 && bytes [11] == ~0;
    }


    public boolean isWildAnyAddress() {
        return isIPV6() ? IPV6_WILD_ANY.equals (this) : WILD_ANY.equals(this);
    }

    public boolean isNetworkAddress(String maskStr) {
        // The all-ones and all-zero masks are rejected by text before parsing, so a host route or
        // the default route is never a network or broadcast address here.
        if (maskStr == null || maskStr.equals("255.255.255.255") || maskStr.equals("0.0.0.0")) {
            return false;
        }
        try {
            Netmask mask = new Netmask(maskStr);
            // Parse failures in Netmask are caught below and turned into false.
            return this.equals(getBeginningAddress(mask));
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean isBroadcastAddress(String maskStr) {
        if (maskStr == null || maskStr.equals("255.255.255.255") || maskStr.equals("0.0.0.0")) {
            return false;
        }
        try {
            Netmask mask = new Netmask(maskStr);
            return this.equals(getFinalAddress(mask));
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean isSubnetHost(IPAddressType subnetIP, Netmask subnetMask) {
        // Host and wildcard masks have no usable host range, so they return false before any
        // arithmetic.
        if (subnetIP == null || subnetMask == null ||
            subnetMask.isHost() || subnetMask.isWildAny()) {
            return false;
        }
        else {
            IPAddressType lowHostIP = subnetIP.getBeginningHostAddress(subnetMask);
            IPAddressType highHostIP = subnetIP.getFinalHostAddress(subnetMask);
            return (this.greaterThanOrEqual(lowHostIP) && this.lessThanOrEqual(highHostIP));
        }
    }

    public static IPAddressType makeHiAddrInRange(IPAddressType addr, Netmask mask) throws NumberFormatException {
        int[] b = new int[4];

        b[0] = addr.bytes[0] | (mask.bytes[0] ^ 0xFF);
        b[1] = addr.bytes[1] | (mask.bytes[1] ^ 0xFF);
        b[2] = addr.bytes[2] | (mask.bytes[2] ^ 0xFF);
        b[3] = addr.bytes[3] | (mask.bytes[3] ^ 0xFF);
        return new IPAddressType(b[0], b[1], b[2], b[3]);
    }

    public boolean hasANameOnPIX() {
        return hasANameOnPIX;
    }

    /**
     * Setter overload with the same name as the getter. The flag is not read anywhere else in this
     * class.
     */
    public void hasANameOnPIX(boolean yes) {
        hasANameOnPIX = yes;
    }

    private long calcUnsigned() {

        long value = 0;
        value += (long)(bytes[3] & 0xff);
        value += (long)((bytes[2] & 0xff) * 256);
        value += (long)((bytes[1] & 0xff) * 256 * 256);
        value += (long)((bytes[0] & 0xff) * 256 * 256 * 256);
        value &= 0xFFFFFFFFL;
        return value;
    }

    /**
     * Extracts a prefix from an address. Returns the prefix as an 128-bit IPV6 address,
     * or null if this is not an IPV6 address.
     */
    public IPAddressType prefixOnly(int prefixLength) {
        if (! isIPV6()) {
            return null;
        }
        byte[] bytes = getBytes();
        // For example, a prefix of 52 keeps bytes 0 to 5 and the top 4 bits of byte 6, then zeroes
        // bytes 7 to 15. A prefix of 128 changes nothing.
        int prefixBytes = prefixLength >> 3;
        if ((prefixLength & 7) != 0) {
            bytes[prefixBytes] &= prefixLenToMask [prefixLength & 7];
            prefixBytes++;
        }
        for (; prefixBytes < bytes.length; prefixBytes++) {
            bytes[prefixBytes] = 0;
        }
        return new IPAddressType(bytes);
    }

    public IPAddressType prefixOnly(Netmask netmask) {
        return prefixOnly(netmask.getMaskLength());
    }

    public static boolean comparePrefix(IPAddressType addr1, int prefixLength1, IPAddressType addr2, int prefixLength2) {
        // Prefixes only match when both addresses are IPv6 and both lengths are equal and within 0
        // to 128.
        if (addr1 == null || (! addr1.isIPV6()) || addr2 == null || (! addr2.isIPV6()) || (prefixLength1 != prefixLength2) || prefixLength1 < 0 || prefixLength1 > 128) {
            return false;
        }
        int len = prefixLength1 >> 3;
        for (int i = 0; i < len; i++) {
            if (addr1.bytes[i] != addr2.bytes[i]) {
                return false;
            }
        }
        // For a length of 60, bytes 0 to 6 must match and byte 7 is compared under the top-4-bits
        // mask. For a length of 128, there is no trailing byte, and the length test skips it.
        byte mask = prefixLenToMask [prefixLength1 % 8];
        if (addr1.bytes.length > len && addr2.bytes.length > len && ((addr1.bytes[len] & mask) != (addr2.bytes[len] & mask))) {
            return false;
        }
        return true;
    }

    public static boolean comparePrefix(IPAddressType addr1, Netmask mask1, IPAddressType addr2, Netmask mask2) {
        return comparePrefix(addr1, mask1.getMaskLength(), addr2, mask2.getMaskLength());
    }


    /*
    * Constructs a new EUI-64 IP address from the network prefix of address and
    * the interface id of linklocal.
    *
    * @param     address             The network address (MUST BE IPV6!!!)
    * @param     netmask             The netmask (MUST HAVE PREFIXLENGTH <= 64!!!)
    * @param     linklocal           The link-local address supplying the interface id
    * @return   new EUI-64 address
    */
    public static IPAddressType newEUI64Address(IPAddressType address, Netmask netmask, IPAddressType linklocal) {
        byte bytes[] = linklocal.getBytes();

        // set bytes to prefixlength of address:
        bytes[0] = 0;
        // Clears the first 10 bits, the span isLinkLocal tests, so no link-local prefix bits
        // survive when the network prefix is shorter than 10.
        bytes[1] &= ~prefixLenToMask [2];
        byte addressBytes [] = address.getBytes();
        int prefixLength = netmask.getMaskLength();
        int prefixBytes = prefixLength / 8;
        // Whole prefix bytes come from address. The trailing bytes keep the link-local interface
        // id, so a /64 takes bytes 0 to 7 from address and 8 to 15 from linklocal.
        System.arraycopy(addressBytes, 0, bytes, 0, prefixBytes);
        if (prefixLength%8 != 0) {
            bytes[prefixBytes] &= ~prefixLenToMask [prefixLength%8];
            // Merges a partial byte: its leading prefix bits come from address and its remaining
            // bits are kept from linklocal.
            bytes[prefixBytes] |= prefixLenToMask[prefixLength%8] & addressBytes[prefixBytes];
        }
        return new IPAddressType(bytes);
    }

    /*
    * Constructs a new link-local IP address from a mac address.
    *
    * @param     macAddress          The MAC address (MUST BE EUI-48 ADDRESS!!!)
    * @return   new link-local address
    */
    public static IPAddressType newLinklocal(MACAddressType macAddress) {
        byte bytes[] = new byte[16];
        // Needs at least six MAC bytes, because bytes 0 to 2 and 3 to 5 are both copied.
        byte macBytes[] = macAddress.getBytes();

        // set prefix fe80::/64
        bytes[0] =  (byte)0xfe;
        bytes[1] =  (byte)0x80;

        // fill first half of interface id with first half of mac address
        System.arraycopy(macBytes, 0, bytes, 8, 3);

        // give signal, that this is a translated EUI-48 address
        bytes[11] = (byte)0xff;
        bytes[12] = (byte)0xfe;

        // fill second half of interface id with second half of mac address
        System.arraycopy(macBytes, 3, bytes, 13, 3);

        // complement 'universal bit' of interface-id for link-local addresses
        bytes[8] ^= 0x02;

        return new IPAddressType(bytes);
    }


    public String getValue() {
        // Both the IPv4 and IPv6 wildcard addresses print as "any".
        if (isWildAnyAddress()) {
            return "any";
        }

        return toString();
    }
    
    public String getNetworkPrefix(String netMask){
        String netPrefix = getIpString();
        if (netMask != null) {
            if(isIPV6){
                // For IPv6, the mask must be a numeric prefix length. Otherwise the plain address
                // text is returned.
                if (StringUtils.isNumeric(netMask) && Netmask.isLegalNetmask(netMask)) {
                    netPrefix=getBeginningAddress(new Netmask(netMask)).getValue();
                }
            }
            else if(netMask != null){
                if(!netMask.contains(".") && StringUtils.isNumeric(netMask)) {
                    try {
                        // A bare number is turned into a dotted mask string first. A conversion
                        // failure is ignored, and the original string goes on to the legality
                        // check.
                        netMask = Netmask.getMaskString(Integer.parseInt(netMask));
                    } catch(Exception e) {
                        
                    }
                }
                if(Netmask.isLegalNetmask(netMask)) {
                    netPrefix=getBeginningAddress(new Netmask(netMask)).getValue();
                }
            }
        }
        return netPrefix;
    }
}
