package com.cisco.ngfw.onbox.utils.ipaddress;

import sun.net.util.IPAddressUtil;

/**
 * Parse IPV6 address and convert to bytes.
 */
public class IPV6Utils {

	public static final int INADDRSZ = 16;
        public static final String WILD_FULL_ANY_STR = "0:0:0:0:0:0:0:0";
	public static final String WILD_ANY_STR = "::";
        public static final String LOOP_BACK_STR = "::1";
        public static final int HOST_PREFIX_LENGTH = 128;
	public static final int WILD_PREFIX_LENGTH = 0;
	private static final int INADDR4SZ = 4;
	private static final int INT16SZ = 2;
	/**
	 * Convert IPv6 presentation level address to network order binary form. Supports IPv4 address and IPV4-indexed
	 * form; an IPv4 address is returned in its IPv4-mapped IPv6 form.
	 * 
	 * @param addrStr
	 *            the string representation of address, optionally enclosed in brackets
	 * @return the corresponding 16 octets in network byte order
	 */
	public static byte[] getBytes(String addrStr) {
		// Brackets are stripped only as a matching pair around a non-empty body. "[]" or a missing
		// "]" is rejected.
		if (addrStr.charAt(0) == '[') {
			if (((addrStr.length() <= 2) || (addrStr.charAt(addrStr.length() - 1) != ']'))) {
				throw new NumberFormatException(addrStr);
			} else {
				addrStr = addrStr.substring(1, addrStr.length() - 1);
			}
		}

		byte[] bytes = IPAddressUtil.textToNumericFormatV6(addrStr);

		if (bytes == null) {
			throw new NumberFormatException(addrStr);
		}

		// If IPV4 address embedded add the prefix
		if (bytes.length == INADDR4SZ) {
			byte[] newAddr = new byte[INADDRSZ];
			newAddr[10] = (byte) 0xFF;
			newAddr[11] = (byte) 0xFF;
			System.arraycopy(bytes, 0, newAddr, 12, INADDR4SZ);
			return newAddr;
		}

		if (bytes.length == INADDRSZ) {
			return bytes;
		}

		throw new NumberFormatException(addrStr);

	}

	public static boolean isValidIPAddress(String address) {

		// Only strings containing ':' and no '.' are treated as IPv6 addresses
		if (address != null) {
			// Any text containing '.' is refused here, so even IPv4-embedded IPv6 forms return
			// false from this check.
			if ((address.indexOf(':') != -1) && (!address.contains("."))) {
				try {
					getBytes(address);
					return true;
				} catch (NumberFormatException ex) {
					return false;
				}
			}
		}
		return false;
	}

        public static String numericToTextFormat(byte[] src) {
        if (src.length != INADDRSZ) {
            return "";
        }
        int[] words = new int[INADDRSZ/INT16SZ];
        for (int i = 0; i < words.length; i++) {
            // Joins each byte pair into one 16-bit word in big-endian order, so the bytes 0x20
            // 0x01 give 0x2001.
            words[i] = ((src[i << 1] << 8) & 0xFF00) | (src[(i << 1) + 1] & 0xFF);
        }
        /*
         * Find the longest "zero" region. It will be compressed by "::" if the region is 2 units or longer
         */
        int bestBase = -1;
        int bestLen = 0;
        int curBase = -1;
        int curLen = 0;
        for (int i = 0; i < words.length; i++) {
            if (words[i] == 0) {
                if (curBase == -1) {
                    curBase = i;
                    curLen = 1;
                } else {
                    curLen++;
                }
            } else {
                if (curBase != -1) {
                    // Ties keep the earlier zero run, because only a strictly longer run replaces
                    // the best one.
                    if (bestBase == -1 || curLen > bestLen) {
                        bestBase = curBase;
                        bestLen = curLen;
                    }
                    curBase = -1;
                }
            }
        }
        if (curBase != -1) {
            if (bestBase == -1 || curLen > bestLen) {
                bestBase = curBase;
                bestLen = curLen;
            }
        }
        // A single zero word is printed as "0" instead of being compressed to "::".
        if (bestBase != -1 && bestLen < 2) {
            bestBase = -1;
        }
        
        /*
         * Construct the compressed IPv6 text presentation.
         */
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            // Don't display region covered by "::"
            if (bestBase != -1 && i >= bestBase && i < (bestBase + bestLen)) {
                // If this is the start of the "::" compression then emit the ':' terminator
                if (i == bestBase) {
                    sb.append(':');
                }
            } else {
                if (i != 0) {
                    sb.append(':');
                }

                // check for IPv4-indexed format

                if (i == 6 && bestBase == 0 && (bestLen == 6 || (bestLen == 5 && (words[5] == 0xffff)))) {

                    sb.append(src[12] & 0xFF);
                    sb.append('.');
                    sb.append(src[13] & 0xFF);
                    sb.append('.');
                    sb.append(src[14] & 0xFF);
                    sb.append('.');
                    sb.append(src[15] & 0xFF);

                    return sb.toString();
                }

                sb.append(Integer.toHexString(words[i]));
            }
        }

        // Emit ":" terminator if this is the ending segment
        if (bestBase != -1 && (bestBase + bestLen) == words.length) {
            sb.append(':');
        }
        return sb.toString();
    }
        
    /**
     * Add the opening and closing brackets to the IPv6 address passed. If its already contains the brackets leaves the
     * address as is. If its not parsable leaves the address as is, since this might not be a valid ipcc string.
     * 
     * @param address
     *            IPv6 address
     * @return string representation with bracket
     */
    public static String addBrackets(String address) {

        // Text that is not IPv6, including IPv4 and null, is returned unchanged.
        if(!isValidIPAddress(address)) return address;

        if (address.charAt(0) != '[') {
            address = "[" + address;
        }

        if (address.charAt(address.length() - 1) != ']') {
            address = address + "]";
        }

        return address;
    }
    
    /**
     * Removes the opening and closing brackets to the IPv6 address passed. If its already present, else leaves it as is.
     * If its not parsable leaves the address as is, since this might not be a valid ipcc string.
     * 
     * @param address
     *            IPv6 address string in brackets
     * @return string representation without bracket
     */
    public static String removeBrackets(String address) {

        if(!isValidIPAddress(address)) return address;

        if (address.charAt(0) == '[') {
            address = address.substring(1);
        }

        if (address.charAt(address.length() - 1) == ']') {
            address = address.substring(0, address.length() - 1);
        }

        return address;
    }

}
