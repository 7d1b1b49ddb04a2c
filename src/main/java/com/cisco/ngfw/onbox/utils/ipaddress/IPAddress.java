/*
 * Holds an IPv4 or IPv6 address with an optional name and description. It parses the address from
 * text, bytes or a 32-bit value, then derives network bounds, range counts and address-class tests
 * from a mask or prefix length. The octets live in bytes, 4 for IPv4 and 16 for IPv6. IPv4 also
 * caches its unsigned 32-bit value in unsignedIntValue, while IPv6 caches its text in ip6String
 * and builds a BigInteger on demand. Comparisons use the long value when both sides are IPv4 and
 * the BigInteger otherwise. Static validators check strings before construction, and setIpString
 * re-initialises an existing instance in place.
 */
package com.cisco.ngfw.onbox.utils.ipaddress;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.math.BigInteger;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IPAddress implements Cloneable, Comparable<IPAddress> {
    private static Logger logger = LoggerFactory.getLogger(IPAddress.class);

    /**
     * Byte lengths that decide the address family in the byte-array constructor.
     */
    public final static int IN4ADDRSZ = 4;

    public final static int IN6ADDRSZ = 16;
    /**
     * Upper bound enforced by isNameValid.
     */
    public static final int MAX_NAME_LEN = 63;
    public static final int MAX_DESCRIPTION_LEN = 200;
    public final static String WILD_ANY_STR = "0.0.0.0";
    public final static String LOOP_BACK_STR = "127.0.0.1";
    public final static IPAddress WILD_ANY = new IPAddress(WILD_ANY_STR);
    public final static IPAddress LOOP_BACK = new IPAddress(LOOP_BACK_STR);
    /**
     * Built through the String constructor with null, which sets isNull and leaves all four bytes
     * and the unsigned value at zero, so toString gives an empty string.
     */
    public final static IPAddress NULL = new IPAddress((String)null);
    public final static IPAddress IPV6_WILD_ANY = new IPAddress("::");
    public final static IPAddress IPV6_LOOP_BACK = new IPAddress("::1");
    public final static IPAddress NAT46_WELL_KNOWN_PREFIX = new IPAddress("64:ff9b::");

    
    /**
     * Indexed by prefixLength % 8 and keeps that many top bits of a byte; for example, index 3
     * gives 0xe0. Index 0 is zero, so callers handle byte-aligned prefixes separately.
     */
    protected static final byte prefixLenToMask[] = {
        (byte)0x0, (byte)0x80, (byte)0xc0, (byte)0xe0,
        (byte)0xf0, (byte)0xf8, (byte)0xfc, (byte)0xfe };

    /**
     * Indexed by a bit count from 0 to 8 and sets that many low bits; for example, index 3 gives
     * 0x07. getFinalAddress uses it for host bits left over in a partial byte.
     */
    static final byte BITMASK[] = { 0x00, 0x01, 0x03, 0x07, 0x0f, 0x1f, 0x3f, 0x7f, (byte)0xff };

    /**
     * Clamp bounds for getRangeCount when an IPv6 count does not fit in a long.
     */
    private final static BigInteger RANGE_COUNT_MAX = BigInteger.valueOf(Long.MAX_VALUE);
    private final static BigInteger RANGE_COUNT_MIN = BigInteger.valueOf(Long.MIN_VALUE);

    private static final String errorStr = "Cannot construct IP address from string ";

    
    
    
    /** IsNull.  True does not indicate a program error in some cases.
     * This will be set true by the constructor that starts with a null string
     * -- IPAddress(String ipstr)
     */
    private boolean isNull;

    /** IsIPv6.  to deal with the ipv6 addresses adding this new variable.
     */
    boolean isIPV6;
    /**
     * Text form of an IPv6 address, rebuilt from bytes whenever IPv6 bytes are set; toString
     * returns it directly.
     */
    private String ip6String;
    /** The ip address bytes */
    protected byte bytes[];

    /** The unsigned int value.  for ipv4 only */
    protected long unsignedIntValue;
    /**
     * Lazy cache for getBigIntegerValue; setIpString clears it so a re-parsed address does not
     * reuse the old value.
     */
    private BigInteger bigIntegerValue;
    
    private String name;
    private String description;

    /**
     * Delegates to the byte-array constructor, so the array length picks the family and any other
     * length throws NumberFormatException.
     */
    public IPAddress(IPAddressType addr) {
        this(addr.getBytes());
    }

    /**
     * Family fields are rebuilt from the bytes by the byte-array constructor, which clones them.
     * The BigInteger cache is not copied and is rebuilt when first needed.
     */
    public IPAddress(IPAddress addr) {
        this(addr.bytes);
        this.isNull = addr.isNull;
        this.name = addr.name;
        this.description = addr.description;
    }

    /** Constructor that applies the mask to the given address */
    public IPAddress(IPAddress addr, IPMask mask) {
        this.isNull = addr.isNull;
        // Every octet is ANDed with the mask octet at the same index, so mask.bytes must be at
        // least as long as addr.bytes.
        if ( addr.isIPV6 ) {
            isIPV6 = true;
            this.bytes = new byte [ 16 ];
            int n = addr.bytes.length;
            for ( int i = 0; i < n; i++ ) {
                this.bytes[i] = (byte)( addr.bytes[i] & mask.bytes[i] );
            }
            this.ip6String = IPV6Utils.numericToTextFormat( this.bytes );
        } else {
            this.bytes = new byte[4];
            this.bytes[0] = (byte)( addr.bytes[0] & mask.bytes[0] );
            this.bytes[1] = (byte)( addr.bytes[1] & mask.bytes[1] );
            this.bytes[2] = (byte)( addr.bytes[2] & mask.bytes[2] );
            this.bytes[3] = (byte)( addr.bytes[3] & mask.bytes[3] );
            this.unsignedIntValue = calcUnsigned();
        }

    }

    /**
     * A colon anywhere selects IPv6 parsing; anything else, including null, goes to the IPv4
     * parser, which marks null or empty input as isNull.
     */
    public IPAddress(String s) throws NumberFormatException {
        if ( s != null && s.indexOf(':') != -1 ) {
            isIPV6 = true;
            this.bytes = IPV6Utils.getBytes(s);
            this.ip6String = IPV6Utils.numericToTextFormat(this.bytes);
        } else {
            this.bytes = new byte[IN4ADDRSZ];
            parseIPAddress(s);
        }
    }

    /**
     * Constructor from a 4 byte (IPv4) or 16 byte (IPv6) array
     * @param addr
     */
    public IPAddress(byte addr[]) throws NumberFormatException {
        // Both accepted lengths clone the array, so later writes to the caller's array do not
        // reach this address.
        if ( addr.length == IN4ADDRSZ ) {
            this.bytes = addr.clone();
            unsignedIntValue = calcUnsigned();
        } else if ( addr.length == IN6ADDRSZ ) {
            this.bytes = addr.clone();
            isIPV6 = true;
            this.ip6String = IPV6Utils.numericToTextFormat(addr);
        } else {
            throw new NumberFormatException("Cannot construct IP address from byte array");
        }
    }

    /**
     * Each int is narrowed to its low 8 bits, so 256 becomes 0 and -1 becomes 255.
     */
    public IPAddress(int b0, int b1, int b2, int b3) {
        this(new byte[] { (byte) b0, (byte) b1, (byte) b2, (byte) b3 });
    }

    public IPAddress(long iip) {
        this.bytes = new byte[IN4ADDRSZ];
        unsignedIntValue = iip;

        this.bytes[3] = (byte) (iip & 0xFF); // 8 bits
        iip >>>= 8;
        this.bytes[2] = (byte) (iip & 0xFF); // 16 bits
        iip >>>= 8;
        this.bytes[1] = (byte) (iip & 0xFF); // 24 bits
        iip >>>= 8;
        this.bytes[0] = (byte) (iip & 0xFF); // 32 bits
        unsignedIntValue = calcUnsigned();
    }

    public boolean isNull() {
        return isNull;
    }

    public boolean isIPV6() {
        return isIPV6;
    }

    /**
     * Builds the copy with the copy constructor rather than Object.clone, so no
     * CloneNotSupportedException can arise.
     */
    public IPAddress clone() {
        return createCopy();
    }

    public IPAddress createCopy() {
        return new IPAddress(this);
    }

    public String getIpString() {
        return this.toString();
    }

    public void setIpString(String s) {
        // this really is used to "resusitate" this object
        // we must fill in everything here, not just set the one
        // byte thing
        isIPV6 = false;
        isNull = false;
        bigIntegerValue = null;
        // name and description are left as they were; only the address fields are replaced.
        if ( s != null && s.indexOf(':') != -1 ) {
            isIPV6 = true;
            this.bytes = IPV6Utils.getBytes(s);
            this.ip6String = IPV6Utils.numericToTextFormat(this.bytes);
        } else {
            this.bytes = new byte[IN4ADDRSZ];
            parseIPAddress(s);
        }
    }

    /**
     * @return empty string for a null address, the IPv6 text form, or dotted-decimal IPv4
     */
    public String toString() {
        if ( this.isNull() )
            return "";
        if ( this.isIPV6() ) 
            return this.ip6String;
        
        // Each octet is masked with 0xFF so that signed bytes print as 0 to 255.
        StringBuffer sb = new StringBuffer();
        sb.append(bytes[0] & 0xFF);
        sb.append('.');
        sb.append(bytes[1] & 0xFF);
        sb.append('.');
        sb.append(bytes[2] & 0xFF);
        sb.append('.');
        sb.append(bytes[3] & 0xFF);
	    return sb.toString();
    }

    /**
     * IPv6 text goes in square brackets, as URL host syntax requires, so its colons are not read
     * as a port separator.
     */
    public String toUrlString() {
        return this.isIPV6() ? "[" + this.toString() + "]" : this.toString();
    }

    /** @return ipString -- safe as a key for a HashMap
     */
    public String getObjectKey() {
        return this.toString();
    }

    /**
     * @param ip
     * @result 0 if equals, <0 this is less than ip, >0 if this is greater than ip
     */
    public int compareTo(IPAddress ip) {
        if ( isIPV6() || ip.isIPV6() )
            return getBigIntegerValue().compareTo(ip.getBigIntegerValue());

        return Long.valueOf(unsignedIntValue).compareTo(ip.unsignedIntValue);
    }

    /**
     * Gets a single byte of the ip address.
     * @param pos The pos field.
     * @return The byte value.
     */
    public int getByte(int pos) {
        // Returns the signed byte widened to int, so an octet of 200 comes back as -56.
        return this.bytes[pos];
    }

    public byte [] getBytes() {
        // Returns the internal array itself; writing into it changes this address without updating
        // unsignedIntValue, ip6String or the BigInteger cache.
        return this.bytes;
    }

    public String getName() {
        return name;
    }

    public boolean hasName() {
        return (name != null) && (name.length() > 0);
    }

    public String getDescription() {
        return description;
    }

    /** Sets the name.
     *
     * @param newName
     * @return
     */
    public int setName(String newName) {
        // Skips the assignment when the reference or the text is unchanged; every path returns 0.
        if (name == newName)
            return 0;

        if (name != null && newName != null) {
            if (name.equals(newName))
                return 0;
        }
        name = newName;
        return 0;
    }

    /** Sets the name.
     *
     * @param newName
     * @return
     */
    protected int p_setName(String newName) {
        // Same logic as setName, but callable only from this package or subclasses.
        if (name == newName)
            return 0;

        if (name != null && newName != null) {
            if (name.equals(newName))
                return 0;
        }
        name = newName;
        return 0;
    }


    public IPAddress getBeginningAddress(IPMask b) {
        if (!isIPV6){
            long ip = unsignedIntValue;
            long nm = b.getIntValue();
            long bip = ip & nm;
            
            if (bip == ip) {
                return this;
            } else {
                return new IPAddress(bip);
            }
        } else {
            IPAddress ret = prefixOnly(b);
            return ret;
        }
    }

    /** Returns the first host address of the network: for IPv4 the address after the
     * network address, for IPv6 the network prefix itself.
     *
     * @param b
     * @return
     */
    public IPAddress getBeginningHostAddress(IPMask b) {
        if (!isIPV6){
            IPAddress ip = getBeginningAddress(b);
            return new IPAddress(ip.getIntValue() + 1);
        } else {
            return getBeginningAddress(b);
        }
    }
    
    /** return last address covered by the mask */
    public IPAddress getFinalAddress(IPMask b) {
        if (!isIPV6){
            return new IPAddress((this.unsignedIntValue | ~b.getIntValue()) & 0xffffffffL);
        }
        
        // IPv6: after prefixOnly clears the host bits, whole trailing bytes are set to 0xFF and
        // BITMASK fills the leftover low bits of the next byte. For a 60-bit mask, 68 host bits
        // give 8 full bytes plus 4 bits: bytes 8 to 15 become 0xFF and byte 7 gets OR 0x0F.
        int bitsToSet = 128 - b.getMaskLength();
        int bytesToSet = bitsToSet / 8;
        // The array can be written because prefixOnly returns a fresh address built from a cloned
        // array.
        byte [] bytes= prefixOnly(b).getBytes();
        for(int i=0; i<bytesToSet; i++) {
            bytes[bytes.length - i - 1] = -1;
        }
        int remainingBits = bitsToSet - (8 * bytesToSet);
        if (remainingBits > 0) {
            bytes[bytes.length - bytesToSet - 1] |= BITMASK[remainingBits];
        }
        return new IPAddress(bytes);
    }

    /** return last address that an 'end user' could use */
    public IPAddress getFinalHostAddress(IPMask b) {
        IPAddress ret;
        if (!isIPV6){
            IPAddress ip = getFinalAddress(b);
            ret = new IPAddress(ip.getIntValue() - 1);
        }else{
            ret= getFinalAddress(b);
        }
        return ret;
    }

    
    /** Number of addresses from this address up to endIp inclusive,
     *  clamped to the long range for IPv6.
     */
    public long getRangeCount(IPAddress endIp) {
        if ( !isIPV6() && !endIp.isIPV6() ) {
            return (endIp.unsignedIntValue - this.unsignedIntValue)+1;
        }
        // The exact BigInteger count is clamped to the long range, so a full 64-bit IPv6 prefix
        // (2^64 addresses) reports Long.MAX_VALUE.
        BigInteger diff = getBigRangeCount(endIp);
        return (diff.compareTo(RANGE_COUNT_MAX) >= 0 ?
                Long.MAX_VALUE : (diff.compareTo(RANGE_COUNT_MIN) <=0?
                        Long.MIN_VALUE : diff.longValue()));
    }


    /** have to bump the BigInteger by 1 or do a big if for zero here */
    public BigInteger getBigRangeCount(IPAddress endIp) {
        // Adding one makes a single address, where start equals end, count as 1.
        return endIp.getBigIntegerValue().subtract(this.getBigIntegerValue()).add(BigInteger.ONE);
    }


    /**
    * Get the first prefixLength bits of the address, set remaining to 0
    *
    * @param prefixLength The prefixLength field.
    * @return the new IPAddress with prefixLength bits set
    */
   public IPAddress prefixOnly(int prefixLength) {
       // Returns null for IPv4, so callers reach it only for IPv6 addresses.
       if ( !isIPV6() )
           return null;

       byte bytes[] = this.bytes.clone();
       // Whole bytes below prefixLength >> 3 are kept, a partial byte is masked and the rest is
       // zeroed. For 52 bits, bytes 0 to 5 stay, byte 6 is ANDed with 0xf0 and bytes 7 to 15
       // become zero. Lengths outside 0 to 128 index past the array and throw.
       int prefixBytes = prefixLength >> 3;

       if ( (prefixLength & 7) != 0 ) {
           bytes[prefixBytes] &= prefixLenToMask[ prefixLength & 7 ];
           prefixBytes++;
       }
       for ( ; prefixBytes < bytes.length; prefixBytes++ )
           bytes[ prefixBytes ] = 0;
       return new IPAddress(bytes);
   }


   /*
    * Accepts an IPMask.
    */
   public IPAddress prefixOnly(IPMask mask) {
       return prefixOnly(mask.getMaskLength());
   }


   /*
    * Compares the prefixes of two IPv6 addresses
    *
    * @param addr1
    * @param prefixLength1 The prefixLength1 field.
    * @param addr2
    * @param prefixLength2 The prefixLength2 field.
    * @return The result value.
    */
   public static boolean comparePrefix(IPAddress addr1, int prefixLength1, IPAddress addr2, int prefixLength2) {
       // True only when both addresses are non-null IPv6, the lengths are equal and between 0 and
       // 128, and the leading bits match. Any other input gives false rather than an exception.
       if ( addr1 != null && addr1.isIPV6() && addr2 != null && addr2.isIPV6()
            && prefixLength1 == prefixLength2 && prefixLength1 >= 0 && prefixLength1 <= 128 ) {
           // Length 20, for example, compares bytes 0 and 1 whole, then the top four bits of byte
           // 2.
           for ( int len = prefixLength1 >> 3, i = 0; i < len; i++ )
               if ( addr1.bytes[i] != addr2.bytes[i] )
                   return false;
           // At length 128 the % 8 test short-circuits, so byte index 16 is never read.
           byte mask = prefixLenToMask[prefixLength1 % 8];
           // no partial byte to compare when the prefix ends on a byte boundary
           if ( prefixLength1 % 8 != 0
                && (addr1.bytes[ prefixLength1 >> 3 ] & mask ) != (addr2.bytes[prefixLength1 >> 3] & mask) )
               return false;
           return true;
       }
       return false;
   }


   /*
    * Compares the prefixes of two IPv6 addresses given as masks
    */
   public static boolean comparePrefix(IPAddress addr1, IPMask mask1, IPAddress addr2, IPMask mask2) {
       // Both masks are reduced to their lengths, so mask1 and mask2 must be non-null even though
       // null addresses only give false.
       return comparePrefix(addr1, mask1.getMaskLength(), addr2, mask2.getMaskLength());
   }



    /** comparison */
    public boolean equals(String val) {
        // Compares text forms, so val must match toString output exactly; a null address matches
        // only an empty string.
        return this.toString().equals(val);
    }

    /** comparison */
	public boolean equals(IPAddress ip) {
        if (ip == null) {
            return false;
        }
        // The following returns true only if both items are null
        if (this.isNull() && ip.isNull()) {
            return true;
        }

        // Numeric comparison decides, so a null address, whose value is zero, compares equal to
        // 0.0.0.0. This overloads rather than overrides Object.equals.
        return this.compareTo(ip) == 0;
    }


    /***
     * Object has a method equals -- do not get too fancy about overriding it
     *
     * @param o
     * @return true if equals, other wise false
     */
    public boolean keyEquals(Object o) {
        // The same instance gives true; null or a different runtime class, subclasses included,
        // gives false; otherwise the numeric order decides.
        if (this==o)
            return true;
        if (o==null)
            return false;
        if (getClass() != o.getClass())
            return false;
        IPAddress other = (IPAddress)o;
        return this.compareTo(other) == 0;
    }

    public int hashCode() {
        // Hashes the text form, so a null address hashes as an empty string.
        return this.toString().hashCode();
    }



    /** comparison */
    public boolean greaterThanOrEqual(IPAddress ip) {
        // These four comparisons follow compareTo's rule: BigInteger when either side is IPv6,
        // unsigned long otherwise.
        if ( this.isIPV6() || ip.isIPV6() )
            return this.getBigIntegerValue().compareTo(ip.getBigIntegerValue()) >= 0;
        return this.unsignedIntValue >= ip.unsignedIntValue;
    }

    /** comparison */
    public boolean greaterThan(IPAddress ip) {
        if ( this.isIPV6() || ip.isIPV6() )
            return this.getBigIntegerValue().compareTo(ip.getBigIntegerValue()) > 0;
        return this.unsignedIntValue > ip.unsignedIntValue;
    }


    /** comparison */
    public boolean lessThan(IPAddress ip) {
        if ( isIPV6() || ip.isIPV6() )
            return this.getBigIntegerValue().compareTo(ip.getBigIntegerValue()) < 0;
        return this.unsignedIntValue < ip.unsignedIntValue;
    }


    /** comparison */
    public boolean lessThanOrEqual(IPAddress ip) {
        if ( isIPV6() || ip.isIPV6() )
            return this.getBigIntegerValue().compareTo(ip.getBigIntegerValue()) <= 0;
        return this.unsignedIntValue <= ip.unsignedIntValue;
    }


    public long getIntValue()
    {
        // Only the IPv4 paths derive this from the bytes; IPv6 paths never set it.
        return this.unsignedIntValue;
    }
    
    public BigInteger getBigIntegerValue() {
        if ( bigIntegerValue == null ) {
            byte[] b = new byte[bytes.length+1];
            System.arraycopy(bytes, 0, b, 1, bytes.length);
            bigIntegerValue = new BigInteger(b);
        }
        return bigIntegerValue;
    }


    private static int findIPDots(String s)
    {
        int i = 0, j = 0, length = s.length();
        String dot = ".";

        do {
            j = s.indexOf(dot, j);
            i++;
        }
        while ((++j >= 1) && (j <= length) && (i < 5));

        return --i;
    }


    public static boolean isLegalIPv4Address(String s) {
        if ((s == null) || (s.length() == 0))
            return false;

        // These two are accepted before tokenising; "0" alone would fail the four-token check.
        if (s.equals("0.0.0.0") || s.equals("0"))
            return true;

        StringTokenizer st = new StringTokenizer(s, ".");

        // Must have exactly four tokens
        if (st.countTokens() != 4)
            return false;

        // StringTokenizer skips empty tokens, so "1..2.3.4" still has four tokens; its dot count
        // of 4 is what rejects it.
        if (findIPDots(s) > 3) {
            return false;
        }

        for (int i=0; i<4; i++) {
            int value;
            try {
                // A token parseInt cannot read makes the string illegal, as does any value outside
                // 0 to 255.
                value = Integer.parseInt(st.nextToken(), 10);
            } catch (NumberFormatException nfe) {
                return false;
            }
            if ((value < 0) || (value > 255))
                return false;
        }

        return true;
    }


    /** Checks an IPv4 or IPv6 address; a zero first octet is accepted only
     * when firstOctetZeroAllowed is true.
     *
     * @param s
     * @param firstOctetZeroAllowed
     * @return
     */
    public static boolean isLegalIPAddress(String s, Boolean firstOctetZeroAllowed) {
        if(!isFirstOctetNonZero(s) && !firstOctetZeroAllowed){
            return false;
        }
        // Only a string that fails the IPv6 check is judged as IPv4.
        if (IPV6Utils.isValidIPAddress(s)){
            return true;
        } else {
            return isLegalIPv4Address(s);
        }
    }

    /** Checks an IPv4 or IPv6 address; a zero first octet is not accepted.
     *
     * @param s
     * @return
     */
    public static boolean isLegalIPAddress(String s) {
        return isLegalIPAddress(s, false);
    }

    public static IPAddress makeLegalIPAddress(String s) {
        // Returns the parsed address when the string passes isLegalIPAddress with a zero first
        // octet disallowed, otherwise null.
        if (!isLegalIPAddress(s)){
            return null;
        } else {

            IPAddress ip = new IPAddress(s);
            if ((s == null) || s.equals(""))
                return null;

            if (s.equals("0.0.0.0") || s.equals("0"))
                return ip;

            if (ip.isIPV6())
                return ip;

            StringTokenizer st = new StringTokenizer(s, ".");

            // The four IPv4 octets are checked again; any failure returns null instead of
            // throwing.
            for (int i=0; i<4; i++) {
                if (st.hasMoreTokens()) {
                    int value;
                    try {
                        value = Integer.parseInt(st.nextToken(), 10);
                    } catch (NumberFormatException nfe) {
                        return null;
                    }
                    if ((value < 0) || (value > 255))
                        return null;
                } else {
                    return null;
                }
            }
            return ip;
        }
    }

    /*
    * Static version taking address and mask strings
    */
   public static boolean isLegalNetwork(String ipStr, String maskStr) {
       try {
           IPAddress ipAddr = new IPAddress( ipStr );
           IPMask nmask = new IPMask( maskStr );

           if ( ipAddr.equals( ipAddr.getBeginningAddress(nmask) ) ) {
               return true;
           }

           return false;
       } catch (NumberFormatException nfe) {
           return false;
       }
   }

   public boolean isLegalNetwork(IPMask mask) {
       // Both branches ask whether any host bits are set: IPv4 by masking, IPv6 by truncating to
       // the prefix length.
       return ( !isIPV6() ? equals(getBeginningAddress(mask))  : equals( prefixOnly(mask) ) );
   }


   public boolean isLinkLocal() {
       // fe80::/10 test: the first byte must be 0xfe and the top two bits of the second byte must
       // be 10.
       return isIPV6() && ( bytes[0] & 0x0ff ) == 0xfe && ( bytes[1] & 0xc0 ) == 0x80;
   }

   public boolean isLoopBackAddress()
   {
       if (isIPV6()) {
           return IPV6_LOOP_BACK.equals( this );
       } else {
           return ( bytes[0] & 0xff ) == 127;
       }
   }


   public boolean isIPv4Experimental() {
       // The top four bits of the first octet must all be set, which covers first octets 240 to
       // 255.
       return !isIPV6() && ( bytes[0] & 0xf0 ) >= 0xf0 && ( bytes[0] & 0xff ) <= 0xff;
   }

   public boolean isMulticast() {
       // IPv6 needs a first byte of 0xff. For IPv4 the first test admits 224 to 255 and the second
       // removes 240 to 255, leaving 224 to 239.
       if ( isIPV6() )
           return ( bytes[0] & 0xff ) == 255;
       else
           return ( bytes[0] & 0xe0 ) >= 0xe0 && ( bytes[0] & 0xf0 ) < 0xf0;
   }

   public boolean isMulticastInterfaceLocal() {
       // The first byte must be 0xff and the scope nibble, the low four bits of the second byte,
       // must be 1, the interface-local scope.
       return isIPV6() && ( bytes[0] & 0xff ) == 255 && ( bytes[1] & 0x0f ) == 1;
   }

   public boolean isNAT46WellKnownPrefix() {
       // Matches only the exact address 64:ff9b::, not other addresses inside that prefix.
       return isIPV6 && NAT46_WELL_KNOWN_PREFIX.equals( this );
   }


   public boolean isPrivate() {
       // TODO: ipv6 ranges
       return ( !isIPV6 && ( ( bytes[0] & 0xff ) == 10 || ( bytes[0] & 0xff ) == 172 && ( bytes[1] & 0xf0 ) == 0x10 ||
                            ( bytes[0] & 0xff ) == 192 && ( bytes[1] & 0xff ) == 168 ) );
   }


   /**
    * :: and ::1 are excluded because they also have twelve leading zero bytes.
    */
   public boolean isV4CompatibleV6Address() {

       // ::a.b.c.d
       return isIPV6() && !isLoopBackAddress() && !isWildAnyAddress() &&
              bytes[0] ==  0 && bytes[1] ==  0 && bytes[2] ==  0 && bytes[3] == 0 &&
              bytes[4] ==  0 && bytes[5] ==  0 && bytes[6] ==  0 && bytes[7] == 0 &&
              bytes[8] ==  0 && bytes[9] ==  0 && bytes[10] == 0 && bytes[11] == 0;
   }


   /**
    * Bytes 10 and 11 are compared with -1 because Java bytes are signed and 0xff reads as -1.
    */
   public boolean isV4MappedV6Address() {
       // ::ffff:a.b.c.d
       return isIPV6() && bytes[0] ==  0 && bytes[1] ==  0 && bytes[2] ==  0 && bytes[3] ==  0 &&
                     bytes[4] ==  0 && bytes[5] ==  0 && bytes[6] ==  0 && bytes[7] ==  0 &&
                     bytes[8] ==  0 && bytes[9] ==  0 && bytes[10] == -1 && bytes[11] == -1;
   }

   public boolean isWildAnyAddress()
   {
       // For IPv4 the match is numeric, so a null address with all-zero bytes also equals
       // WILD_ANY.
       if ( isIPV6() )
           return IPV6_WILD_ANY.equals( this );
       else
           return WILD_ANY.equals( this );
   }


    /**
     * Check if this ipaddress is a Network address based on the mask string passed in
     * <p>
     * The mask is expected in dotted form, e.g. "255.255.255.0".
     * @param maskStr
     * @return
     */
    public boolean isNetworkAddress(String maskStr) {
        if ( (maskStr == null) || maskStr.equals("255.255.255.255") || maskStr.equals("0.0.0.0") ) {
            return false;
        }

        try {
            IPMask mask = new IPMask(maskStr);
            return equals(getBeginningAddress(mask));
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Check if this ipaddress is a Broadcast address based on the mask string passed in
     * <p>
     * The mask is expected in dotted form, e.g. "255.255.255.0".
     * @param maskStr
     * @return
     */
    public boolean isBroadcastAddress(String maskStr) {
        if ((maskStr == null) || maskStr.equals("255.255.255.255") || maskStr.equals("0.0.0.0")) {
            return false;
        }

        try {
            IPMask mask = new IPMask(maskStr);
            return equals(getFinalAddress(mask));
        } catch (NumberFormatException nfe) {
            return false;
        }
    }


    /** Returns true if this address is a host on the same subnet as subnetIP/subnetMask */
    public boolean isSubnetHost(IPAddress subnetIP, IPMask subnetMask) {
        if ((subnetIP == null) || (subnetMask == null)
                || subnetMask.isHost() || subnetMask.isWildAny()) {
            return false;
        }

        IPAddress lowHostIP = subnetIP.getBeginningHostAddress(subnetMask);
        IPAddress highHostIP = subnetIP.getFinalHostAddress(subnetMask);
        return (greaterThanOrEqual(lowHostIP) && lessThanOrEqual(highHostIP));
    }


    public static IPAddress makeHiAddrInRange(IPAddress addr, IPMask mask)
            throws NumberFormatException {
        IPAddress ret;
        if (!addr.isIPV6){
            int b[] = new int[4];
            b[0] = addr.bytes[0] | ( ( mask.bytes[0]  ^ 255 ) );
            b[1] = addr.bytes[1] | ( ( mask.bytes[1]  ^ 255 ) );
            b[2] = addr.bytes[2] | ( ( mask.bytes[2]  ^ 255 ) );
            b[3] = addr.bytes[3] | ( ( mask.bytes[3]  ^ 255 ) );
            ret = new IPAddress(b[0], b[1], b[2], b[3]);
        }else{
            ret= addr.getFinalAddress(mask);
        }
        return ret;
    }

    public static IPAddress getHighAddressForIPv6Range(IPAddress addr, int numAddrs) {
        // Adds numAddrs - 1 to the base so the base counts as the first of the block. The offset
        // is split into four big-endian bytes, added to the last four octets with carry, and any
        // carry left over moves into the upper twelve. A base ending ff with 2 addresses ends 01
        // 00.
        if (!addr.isIPV6) {
            logger.error("Must be an IPv6 address");
            throw new ApplicationException("GENERAL.unknownError");
        }
        numAddrs--;  //Base Address is inclusive
        byte[] bytesForNum = new byte[IN4ADDRSZ];
        bytesForNum[3] = (byte) (numAddrs & 0xFF);
        numAddrs >>>= 8;
        bytesForNum[2] = (byte) (numAddrs & 0xFF);
        numAddrs >>>= 8;
        bytesForNum[1] = (byte) (numAddrs & 0xFF);
        numAddrs >>>= 8;
        bytesForNum[0] = (byte) (numAddrs & 0xFF);
        byte[] bytes = addr.getBytes().clone();
        int carry = 0;
        for ( int i = 0; i < IN4ADDRSZ; i++) {
            // Both bytes are masked to unsigned before adding; a sum above 255 carries 1 into the
            // next higher octet.
            int iTmp = (bytes[IN6ADDRSZ - i - 1] & 0xff) + (bytesForNum[IN4ADDRSZ - i - 1] & 0xff) + carry;
            carry = ( iTmp > 255 ) ? 1 : 0;
            bytes[IN6ADDRSZ - i - 1] = (byte)(iTmp & 0xff);
        }
        for ( int j = IN6ADDRSZ - IN4ADDRSZ - 1; carry > 0 && j >= 0; j--) {
            int iTmp = (bytes[j] & 0xff) + carry;
            carry = ( iTmp > 255 ) ? 1 : 0;
            bytes[j] = (byte)(iTmp & 0xff);
        }

        return new IPAddress(bytes);
    }

    private long calcUnsigned()
    {
        long value = 0;

        value += (bytes[3] & 0x0FF);
        value += ((bytes[2] & 0x0FF) * 256);
        value += ((bytes[1] & 0x0FF) * 256 * 256);
        value += ((bytes[0] & 0x0FF) * 256 * 256 * 256);
        value &= 0xFFFFFFFFL;
        return value;
    }

    /**
     * Property-style aliases for the text form; setValue re-parses through setIpString.
     */
    public String getValue() {
        return this.toString();
    }

    public void setValue(String value) {
        setIpString(value);
    }

   public String cliString( boolean isDelete )
   {
       // With no name the result is empty, just "no ", or a line that begins with a space before
       // "description".
       String cli = isDelete ? "no " : "";
       if ( name != null ) {
           cli += "name " + this.toString() + " " + name;
       }
       if ( !isDelete && (description != null && description.length() > 0)) {
           cli += " description " + description;
       }

       return cli;
   }

    private void parseIPAddress(String s) throws NumberFormatException
    {
        // Null or empty input marks isNull and leaves the bytes at zero. Otherwise at most three
        // dots and exactly four tokens from 0 to 255 are required, and anything else throws
        // NumberFormatException.
        if ((s == null) || s.equals("")) {
            this.isNull = true;
        }
        else if (s.equals("0.0.0.0") || s.equals("0")) {
            this.unsignedIntValue = 0;
        }
        else {
            int i, value;

            if (findIPDots(s) > 3) {
                throw new NumberFormatException(errorStr + s);
            }

            StringTokenizer st = new StringTokenizer(s, ".");

            for (i = 0; i < IN4ADDRSZ; i++) {
                if (!st.hasMoreTokens()) {
                    throw new NumberFormatException(errorStr + s);
                }

                value = Integer.parseInt(st.nextToken(), 10);

                if ((value < 0) || (value > 255)) {
                    throw new NumberFormatException(errorStr + s);
                }

                bytes[i] = (byte) value;
            }

            this.unsignedIntValue = calcUnsigned();

            if (st.hasMoreTokens()) {
                throw new NumberFormatException(errorStr + s);
            }
        }
    }


    public static String isNameValid(String aName) {
        // Returns null for an acceptable name, otherwise the message for the first rule broken; a
        // 70-character name reports exceeding the limit by 7. Character.isLetter also accepts
        // non-ASCII letters.
        if (aName.length() == 0) {
            return "Name cannot be empty.";
        }
        if (aName.length() > MAX_NAME_LEN) {
            return "Name cannot contain more than " + MAX_NAME_LEN + " characters.  Your input exceeded the limit by "+
                    (aName.length()-MAX_NAME_LEN)+ " characters.";
    }
        if (!Character.isLetter(aName.charAt(0))) {
            return "Name must start with a-z, A-Z character.";
        }

        for (int i=1; i<aName.length(); i++)
        {
            char tmpChar = aName.charAt(i);
            if ((!Character.isLetterOrDigit(tmpChar)) &&
                (tmpChar != '_') &&
                (tmpChar != '-') &&
                (tmpChar != '.')) {
                return "Name can contain only a-z, A-Z, 0-9, _, -, . characters.";
            }
        }
        return null;
    }


    /**
     * Checks for FirstOctet as nonZero.
     * @param ipAddress
     * @return
     */
    private static boolean isFirstOctetNonZero (String ipAddress) {
        String [] firstOctet;
        if(ipAddress != null) {
                if(ipAddress.indexOf(':')==-1) {
                        firstOctet = ipAddress.split("\\.");
                }else {
                        // it is V6
                        firstOctet = ipAddress.split(":");
                }
        		// if the first octet consists only of zeros then it is not nonZero
                if (null != firstOctet && firstOctet.length != 0 && firstOctet[0].matches("^[0]+$")) {
                        return false;
                }

        }
        // Otherwise (including a null ipAddress) firstOctet is treated as nonZero
        return true;
    }
}
