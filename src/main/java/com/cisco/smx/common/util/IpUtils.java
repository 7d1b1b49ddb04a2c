/*
 * Static helpers between text, network-order bytes and numbers (int, unsigned long or BigInteger).
 * The parsing methods return null on bad input, while getNormalizedFormIpv6Address throws.
 */
package com.cisco.smx.common.util;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Conversions of IPv4 and IPv6 addresses between strings, numbers and network-order bytes.
 */
public class IpUtils {

	public static byte[] ipV4ToBytes(long value) {
		// Only the low 32 bits are used, high byte first: 0x0A000001L gives {10, 0, 0, 1}.
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static byte[] ipV4ToBytes(int value) {
		return ipV4ToBytes(value & 0xffffffffL);
	}

	/**
	 * @return the 4 bytes of a dotted-quad address, or null if it is not one
	 */
	public static byte[] ipV4ToByteArray(String s) {
		// The -1 limit keeps trailing empty parts, so "1.2.3.4." gives five parts and is rejected.
		String[] parts = s.trim().split("\\.", -1);
		if (parts.length != 4) {
			return null;
		}
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			// Only 1 to 3 ASCII digits pass, so signs, spaces and empty parts fail and parseInt
			// cannot overflow; "010" reads as 10.
			if (!parts[i].matches("\\d{1,3}")) {
				return null;
			}
			int v = Integer.parseInt(parts[i]);
			if (v > 255) {
				return null;
			}
			bytes[i] = (byte) v;
		}
		return bytes;
	}

	/**
	 * @return the 16 bytes of an IPv6 literal (4 bytes for an IPv4-mapped one), or null if it is
	 *         not one
	 */
	public static byte[] ipV6ToByteArray(String s) {
		String literal = s.trim();
		// Requiring a colon and only hex digits, colons, dots, brackets and '%' keeps host names
		// out, so getByName parses a literal instead of looking up a name.
		if (literal.indexOf(':') < 0 || !literal.matches("[0-9a-fA-F:.\\[\\]%]+")) {
			return null;
		}
		try {
			return InetAddress.getByName(literal).getAddress();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public static int ipV4ToInt(byte[] bytes) {
		return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
	}

	public static long ipV4ToLong(byte[] bytes) {
		return ipV4ToInt(bytes) & 0xffffffffL;
	}

	public static BigInteger getIpAsBigInt(byte[] bytes) {
		return new BigInteger(1, bytes);
	}

	public static String toIPv4String(int value) {
		return ((value >>> 24) & 0xff) + "." + ((value >>> 16) & 0xff) + "." + ((value >>> 8) & 0xff) + "."
				+ (value & 0xff);
	}

	/**
	 * @return eight groups of four hex digits for 16 bytes; the dotted quad for 4 bytes
	 */
	public static String getUnCompressedIpv6Address(byte[] bytes) {
		if (bytes.length == 4) {
			return toIPv4String(ipV4ToInt(bytes));
		}
		StringBuilder sb = new StringBuilder(39);
		// Expects an even length; each byte pair becomes one zero-padded group.
		for (int i = 0; i < bytes.length; i += 2) {
			if (i > 0) {
				sb.append(':');
			}
			sb.append(String.format("%02x%02x", bytes[i] & 0xff, bytes[i + 1] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * The canonical text form (RFC 5952): lower case, no leading zeros, the longest run of two or
	 * more zero groups written as "::".
	 */
	public static String getNormalizedFormIpv6Address(String address) {
		byte[] bytes = ipV6ToByteArray(address);
		if (bytes == null || bytes.length != 16) {
			throw new IllegalArgumentException("Not an IPv6 address: " + address);
		}
		int[] groups = new int[8];
		for (int i = 0; i < 8; i++) {
			groups[i] = ((bytes[2 * i] & 0xff) << 8) | (bytes[2 * i + 1] & 0xff);
		}
		// bestLen starts at 1, so a lone zero group stays "0", and the strict > keeps the first of
		// equal runs: 2001:db8:0:0:1:0:0:1 becomes 2001:db8::1:0:0:1.
		int bestStart = -1, bestLen = 1;
		for (int i = 0; i < 8; i++) {
			int j = i;
			while (j < 8 && groups[j] == 0) {
				j++;
			}
			if (j - i > bestLen) {
				bestStart = i;
				bestLen = j - i;
			}
			// Jumps past the run just measured; the loop's i++ then also skips the nonzero group
			// that ended it.
			i = Math.max(i, j);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			if (i == bestStart) {
				sb.append("::");
				i += bestLen - 1;
				continue;
			}
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ':') {
				sb.append(':');
			}
			sb.append(Integer.toHexString(groups[i]));
		}
		return sb.toString();
	}

	/**
	 * The address as fixed-width lower-case hex (8 digits for IPv4, 32 for IPv6), so that string
	 * order is address order within one family.
	 */
	public static String toCompactString(byte[] bytes) {
		return Util.convertToHexStringFromBytes(bytes);
	}
}
