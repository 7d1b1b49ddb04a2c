package com.cisco.ngfw.onbox.utils.ipaddress;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;

/**
 * Helper class containing methods for converting between netmasks and prefix lengths and
 * also for converting between native masks and string based netmasks.
 */
public final class IPMask extends IPAddress {
    public static final String HOST_MASK_STR = "255.255.255.255";
    public static final String WILD_MASK_STR = "0.0.0.0";
    public static final String MASK_NAME_STR = "MASK";
    public static final long   HOST_MASK_INT = 0xFFFFFFFFL;
    public static final long   WILD_MASK_INT = 0x00000000;

    //region Pre-defined and commonly used netmasks and prefix lengths
    public static final IPMask HOST_MASK = new IPMask(HOST_MASK_STR);
    public static final IPMask WILD_MASK = new IPMask(WILD_MASK_STR);
    public static final IPMask NULL = new IPMask((String)null);

    public static final IPMask IPV6_HOST_MASK = new IPMask(IPV6Utils.HOST_PREFIX_LENGTH, true);
    public static final IPMask IPV6_WILD_MASK = new IPMask(IPV6Utils.WILD_PREFIX_LENGTH, true);
    public static final String MAXPREFIXV6="128";
    //endregion Pre-defined and commonly used netmasks and prefix lengths

    private           int      nBits;
    private static final int MIN_MASK_LENGTH = 1;
    private static final int MAX_MASK_LENGTH = 32;
    private static final int MIN_IPV6_MASK_LENGTH = 0;
    private static final int MAX_IPV6_MASK_LENGTH = 128;

    public IPMask(int nBits, boolean isIPV6){
        super("::");
        // The isIPV6 argument is ignored, and this constructor always builds an IPv6 mask of
        // nBits, which must be within 0..128.
        this.isIPV6 = true;
        if(nBits <= 128 && nBits >= 0){
            this.nBits = nBits;
            initIPv6Mask(nBits);
        }else{
            MessageData violationData = new MessageData("VAL.illegalNumBitsForMask", nBits);
            throw new ApplicationException(violationData);
        }
    }

    public IPMask(Netmask n) {
        // An IPv6 Netmask is seeded with "::" and then overwritten by the prefix bytes. An IPv4
        // Netmask is parsed from its dotted text, and nBits stays 0.
        super(n.isIPV6()? "::" : n.toString());
        if(n.isIPV6()) {
            this.isIPV6 = true;
            nBits = n.getMaskLength();
            initIPv6Mask(nBits);
        }
    }

    public IPMask(IPMask mask){
        super(mask);
        this.nBits = mask.nBits;
    }

    public IPMask(String s) throws NumberFormatException{
        super(s);
    }

    public IPMask(String s, boolean ipv6) {
        // With ipv6 set, s is a prefix length rather than an address. Integer.parseInt throws
        // NumberFormatException on non-numeric text, before the range check.
        super(ipv6 ? "::" : s);
        if (ipv6){
            this.isIPV6 = true;
            this.nBits = Integer.parseInt(s);
            if(nBits > 128 || nBits < 0){
                MessageData violationData = new MessageData("VAL.illegalNumBitsForMask", s, nBits);
                throw new ApplicationException(violationData);
            }
            initIPv6Mask(nBits);
        }
    }

    public IPMask(int b0,
                  int b1,
                  int b2,
                  int b3){
        super(b0, b1, b2, b3);
    }

    public IPMask(IPAddress mask){
        // A null source gives the mask 0.0.0.0. Each byte is masked with 0xFF so that negative
        // Java bytes become 0..255.
        this(
                mask != null ? mask.getByte(0) & 0xFF : 0,
                mask != null ? mask.getByte(1) & 0xFF : 0,
                mask != null ? mask.getByte(2) & 0xFF : 0,
                mask != null ? mask.getByte(3) & 0xFF : 0);
    }

    public IPMask(long maskInt) {
        super(maskInt);
    }

    public IPMask(int masklen){
        this(HOST_MASK_INT & (HOST_MASK_INT << (32 - masklen) ));
    }

    /**
     * Fills a 16-byte mask for an IPv6 prefix: whole 0xFF bytes first, then one partial byte from
     * prefixLenToMask. For example, 20 gives two 0xFF bytes and then the 4-bit mask in byte 2.
     * Only lengths up to 128 reach here, so byte index 16 is never written.
     */
    private void initIPv6Mask(int len) {
        bytes = new byte[16];
        int bytesToSet = len/8;
        for (int i=0; i<bytesToSet; i++) {
            bytes[i] = -1;
        }
        int remainingBits = len%8;
        if (remainingBits != 0) {
            bytes[bytesToSet] = prefixLenToMask[remainingBits];
        }
    }

    @Override
    public String toString()
    {
        if(isIPV6()){
            // IPv6 masks print as their prefix length, such as "64", not in address form.
            return Integer.toString(nBits);
        }else{
            return super.toString();
        }
    }

    /**
     * Return whether mask is 255.255.255.255
     *
     * @return true if Host Mask
     */
    public boolean isHost()
    {
        if (isIPV6()){
            return IPV6_HOST_MASK.equals(this);
        }else{
            return HOST_MASK.equals(this);
        }
    }

    /**
     * Return whether mask is 0.0.0.0
     *
     * @return true if WildAny Mask
     */
    public boolean isWildAny()
    {
        if (isIPV6()){
            return IPV6_WILD_MASK.equals(this);
        }else{
            return WILD_MASK.equals(this);
        }
    }

    public boolean equals(IPMask ip) {
        if(ip == null) return false;

        // Masks compare by family and prefix length only. Two IPv4 masks that are not contiguous
        // both report -1 and therefore compare as equal.
        return this.isIPV6() == ip.isIPV6() && getMaskLength() == ip.getMaskLength();

    }

    public int compareTo(IPAddress ip)
    {
        if (ip instanceof IPMask){
            // Against another mask the ordering is by prefix length, so /24 compares greater than
            // /16 by 8.
            return getMaskLength() - ((IPMask)ip).getMaskLength();
        }
        return super.compareTo(ip);
    }

    /**
     * Return true of the mask is more specific than the mask being passed in, i.e. it masks fewer hosts,
     * otherwise it returns false.
     *
     * @param mask the mask to test against
     * @return true if the mask is more specific than ip
     */
    public boolean isMoreSpecificThan(IPMask mask){
        if(this.isIPV6()  && mask.isIPV6()){
            return this.nBits > mask.nBits;
        }else
            return this.greaterThan(mask);
    }

    /**
     * Returns true if the mask is more general than ip,
     * i.e. it masks a super set of hosts of ip. If the netwrk masks only a single host
     * or an equal set of hosts then it returns false.
     *
     * @param mask
     * @return true if the mask is more general than mask
     */
    public boolean isMoreGeneralThan(IPMask mask){
        if(this.isIPV6()  && mask.isIPV6()){
            return this.nBits < mask.nBits;
        }else
            return this.lessThan(mask);
    }

    /**
     * Return the number of network bits in the netmask, ignoring any don't care
     * bits.  Return -1 if netmask is not a valid netmask (can't be translated into
     * a netmask number).
     */
    public int getMaskLength()
    {
        // Do not allow inconsistent mask (dont care bits)

        if(isIPV6()){
            return nBits;
        }else {
            if (!isLegalNetmask(this))
                return -1;

            int length = 32;
            long tmp = unsignedIntValue;
            if (unsignedIntValue == 0)
                return 0;
            while (tmp % 2 == 0){
                length--;
                tmp >>= 1;
            }
            return length;
        }
    }

    /**
     * Return the string value representation of mask length.  Return null if the
     * <code>length</code> is negative.
     *
     * @param length is the prefix length to convert
     * @return string representation of mask, <code>null</code> if no valid masklen
     */

    public static String getMaskString(int length)
    {
        if(length < 0) return null;

        String mask = "";
        int working = length / 8;
        for(int i = 0; i < working; i++)
            mask = mask.concat("255.");

        int remainder = length % 8;
        if(remainder > 0){
            // Counts the partial octet so the padding loop below adds only the remaining zero
            // octets.
            working++;
            switch(remainder){
                case 1:
                    mask = mask.concat("128.");
                    break;
                case 2:
                    mask = mask.concat("192.");
                    break;
                case 3:
                    mask = mask.concat("224.");
                    break;
                case 4:
                    mask = mask.concat("240.");
                    break;
                case 5:
                    mask = mask.concat("248.");
                    break;
                case 6:
                    mask = mask.concat("252.");
                    break;
                case 7:
                    mask = mask.concat("254.");
                    break;
            }
        }

        for( ; working < 4; working++)
            mask = mask.concat("0.");

        // Removes the trailing dot left by the last octet.
        String maskStr = mask.substring(0, mask.length() - 1);
        return maskStr;
    }

    /**
     * Return the netmask to use given an ip address and specific it class properties.
     * Classes A, B, C default masks are used.
     *
     * @param ip is the ip address the netmask is being generated for
     * @return the ip address based mask
     */
    public static IPMask getClassMask(IPAddress ip)
    {
        int firstOctet = ip.bytes[0] & 0xFF;
        // Classful default masks: A below 128, B from 128 to 191, C from 192 to 223. Everything
        // above that gets a host mask.
        if (firstOctet < 128)
            return new IPMask("255.0.0.0");
        else
            if (firstOctet >= 128 && firstOctet < 192)
                return new IPMask("255.255.0.0");
            else
                if (firstOctet >= 192 && firstOctet < 224)
                    return new IPMask("255.255.255.0");
                else
                    return new IPMask("255.255.255.255");
    }

    // Validates a netmask given in dotted decimal notation
    public static boolean isLegalNetmask(String s)
    {
        if(!isLegalIPAddress(s))
            return false;
        return(isLegalNetmask(new IPAddress(s).getIntValue()));
    }

    // used to verify if its a valid IPV4 or IPv6 mask
    public static boolean isLegalNetmask(String s, boolean ipv6){
        if(ipv6){
            try{
                int prefixLength = Integer.parseInt(s);
                return (prefixLength >=0  && prefixLength <=128);
            }catch(NumberFormatException ex){
            }
            return false;
        }
        return isLegalNetmask(s);
    }

    public static boolean isLegalNetmask(IPMask nm)
    { return(isLegalNetmask(nm.getIntValue())); }

    public static boolean isLegalNetmask(long maskInt)
    {
        // Scans from the top bit down. Once a zero bit has been seen, any later one bit makes the
        // mask illegal, so only contiguous leading ones pass.
        long                    LMB = 0x80000000L;
        boolean                 foundzero = false;

        for(int i = 0; i < 32; i++, maskInt <<= 1){
            if((maskInt & LMB) == 0 ) foundzero = true;
            else if( foundzero ) return false;
        }
        return(true);
    }

    /**
     * Convert a subnet mask from its string representation in "length" format into
     * "dotted decimal" format.
     *
     * @param  lengthString the subnet mask in "length" format
     * @return a string representation of the subnet mask in "dotted decimal" format
     */
    public static String lengthToString(String lengthString)
    {
        int length = 0;

        try {
            length = Integer.parseInt(lengthString);
        } catch (NumberFormatException ex) {
            // Non-numeric input yields an empty string rather than an exception.
            return "";
        }

        return lengthToString(length);
    }



    /**
     * This is the same conversion as getMaskString, except that a negative length is not rejected
     * here.
     */
    public static String lengthToString(int length) {

        String mask = "";

        int working = length / 8;
        for (int i = 0; i < working; i++) {
            mask = mask + "255.";
        }

        final int remainder = length % 8;
        if (remainder > 0) {
            working++;

            switch (remainder) {
                case 1:
                    mask = mask + "128.";
                    break;
                case 2:
                    mask = mask + "192.";
                    break;
                case 3:
                    mask = mask + "224.";
                    break;
                case 4:
                    mask = mask + "240.";
                    break;
                case 5:
                    mask = mask + "248.";
                    break;
                case 6:
                    mask = mask + "252.";
                    break;
                case 7:
                    mask = mask + "254.";
                    break;

            }
        }

        while (working < 4) {
            mask = mask + "0.";
            working++;
        }

        return(mask.substring(0, mask.length() - 1));

    }

    public IPMask clone(){return createCopy();}
    public IPMask createCopy(){return new IPMask(this);}

    /**
     * Static function to validate the mask. If the ipaddress and mask does not match this method throws exception
     * @param newMaskStr
     * @param mask
     * @param ipAdd
     */
    public static void validateMask (String newMaskStr, IPMask mask, IPAddress ipAdd){

        if(ipAdd.isIPV6){
            // IPv6 addresses must equal their own prefix under the mask. IPv4 addresses must equal
            // the network's first address. Otherwise the call throws.
            IPAddress prefix = ipAdd.prefixOnly(mask);
            if (!ipAdd.equals(prefix)){
                String [] expressionVariables = {ipAdd.toString(), newMaskStr, prefix.toString(), newMaskStr, ipAdd.toString()};
                MessageData violationData = new MessageData("VAL.addressDoesNotMatchPrefixLength", mask, expressionVariables);
                throw new ApplicationException(violationData);
            }
        }else{
            IPAddress beginAddr = ipAdd.getBeginningAddress(mask);
            if (!ipAdd.equals(beginAddr)){
                String [] expressionVariables = {ipAdd.toString(), newMaskStr, beginAddr.toString(), newMaskStr, ipAdd.toString()};
                MessageData violationData = new MessageData("VAL.addressDoesNotMatchNetmask", mask, expressionVariables);
                throw new ApplicationException(violationData);
            }
        }

    }

    /**
     * Used to parse both mask string and mask length into an IPMask.
     * @param maskStr
     * @return
     */
    public static IPMask parseSubnetMask(String maskStr) {
        try{
            int masklen = Integer.parseInt(maskStr);
            // A bare number is accepted as an IPv4 length only from 1 to 31. 0 and 32 fall through
            // to the dotted-decimal check, where they fail because they are not dotted addresses.
            if (masklen >= MIN_MASK_LENGTH && masklen < MAX_MASK_LENGTH) {
                return new IPMask(masklen);
            }
        }catch(NumberFormatException ne){
            //do nothing
        }
        if (isLegalNetmask(maskStr)){
            return new IPMask(maskStr);
        }
        MessageData violationData = new MessageData("VAL.invalidSubnetMask", new String[]{maskStr});
        throw new ApplicationException(violationData);

    }

    /**
     * Validate whether the input mask is either a valid IP mask or a mask length respectively for IPV4 and IPv6.
     * @param maskStr
     * @param isIpV6
     * @return true if the mask is valid, false otherwise
     */
    public static Boolean validateAnyMask(String maskStr, boolean isIpV6){
        // Dotted input is validated as IPv4 netmask text. Any other input must be a number: 0..128
        // for IPv6, or 1..31 for IPv4.
        if(!isIpV6 && maskStr.contains(".")){
            return isLegalNetmask(maskStr);
        }

        try{
            int masklen = Integer.parseInt(maskStr);
            if((isIpV6 && masklen >= MIN_IPV6_MASK_LENGTH && masklen <= MAX_IPV6_MASK_LENGTH) ||
                    (!isIpV6 && masklen >= MIN_MASK_LENGTH && masklen < MAX_MASK_LENGTH)){
                return true;
            } else{
                return false;
            }
        }catch(NumberFormatException e){
            //do nothing
        }
        return false;
    }



}
