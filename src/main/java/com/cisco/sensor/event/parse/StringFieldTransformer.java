package com.cisco.sensor.event.parse;

import com.cisco.smx.common.util.IpUtils;
import com.cisco.smx.eventing.event.fields.cache.CompositeKeyValue;
import com.cisco.smx.eventing.event.utils.MaxSizeHashMap;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;

public class StringFieldTransformer {

	/**
	 * For transforming 16 raw bytes into a UUID value, most significant byte
	 * first.
	 * 
	 * @param bytes
	 * @param offset
	 * @return
	 * @throws InvalidDataFormatException
	 */
	public static UUID getUuidValue(byte[] bytes, int offset) throws InvalidDataFormatException {
		checkRequiredLength(bytes, offset, 16);

		// prepare the 2 long integers
		long msb = 0, lsb = 0;
		for (int i = 0; i < 8; i++) { // shift 1st 8 Bytes to msb
			// Masking with 0xFF stops sign extension, so a byte such as 0x80 adds 128 rather than
			// setting every higher bit.
			msb = ((msb << 8) | (bytes[offset + i] & 0xFF));
		}

		for (int i = 8; i < 16; i++) { // shift last 8 Bytes to lsb
			lsb = ((lsb << 8) | (bytes[offset + i] & 0xFF));
		}

		UUID uuid = new UUID(msb, lsb);
		return uuid;
	}

	public static String getUuidStr(byte[] bytes, int offset) throws InvalidDataFormatException {
		return getUuidValue(bytes, offset).toString();
	}

	private static void checkRequiredLength(byte[] bytes, int offset, int requiredLength)
			throws InvalidDataFormatException {
		// A negative offset is rejected here, so the length check below cannot pass for it.
		if (offset < 0) {
			throw new InvalidDataFormatException("Invalid offset " + offset);
		}
		if (bytes == null || bytes.length < offset + requiredLength) {
			throw new InvalidDataFormatException(
					String.format("Invalid input array: length=%s, offset=%s, requiredLength=%s",
							bytes == null ? "null" : String.valueOf(bytes.length), String.valueOf(offset),
							String.valueOf(requiredLength)));
		}
	}

	/**
	 * Displays the IpAddress fields as a string based on whether it is an Ipv4 or
	 * IpV6 address. The address is expected in network byte order, i.e. with the
	 * Most Significant Byte at the leftmost position. The reported IP address data
	 * is the 16-Byte equivalent.
	 * 
	 * @param bytes
	 * @param offset
	 * @return
	 * @throws InvalidDataFormatException
	 */

	public static String getIpAddressStr(byte[] bytes, int offset) throws InvalidDataFormatException {
		boolean isIpv4 = isIpV4Address(bytes, offset);
		if (isIpv4) {
			return getIpV4AddressStr(bytes, offset);
		} else {
			return getIpV6AddressStr(bytes, offset);
		}
	}

	/**
	 * For determining whether an IP address is IPv4, based on the 16 Bytes network
	 * address. IPv4 address is represented as an expanded IPv6 address in
	 * the form ::ffff:N.N.N.N, where N.N.N.N is the dotted decimal IPv4 address
	 * notation.
	 * 
	 * @param bytes
	 * @param offset
	 * @return
	 */
	public static boolean isIpV4Address(byte[] bytes, int offset) throws InvalidDataFormatException {
		checkRequiredLength(bytes, offset, 16);
		boolean isIpv4 = true;
		// An IPv4 address is stored as the mapped form ::ffff:a.b.c.d, so bytes 0-9 must be zero
		// and bytes 10-11 must be 0xff.
		for (int i = 0; i < 10; i++) {
			if (bytes[offset + i] != (byte) 0x0)
				isIpv4 = false;
		}

		if (isIpv4) {
			int byte10Value = bytes[offset + 10];
			int byte11Value = bytes[offset + 11];

			// Java bytes are signed; adding 256 gives the unsigned value, e.g. (byte) 0xff reads
			// as -1 and becomes 255.
			if (byte10Value < 0) {
				byte10Value += 256;
			}

			if (byte11Value < 0) {
				byte11Value += 256;
			}

			if (byte10Value != 0xff || byte11Value != 0xff) {
				isIpv4 = false;
			}
		}

		return isIpv4;
	}

	/**
	 * when you know it is an IPv4 address, get its string value
	 * 
	 * @param bytes
	 * @param offset
	 * @return
	 */
	public static String getIpV4AddressStr(byte[] bytes, int offset) {
		int[] intVals = { bytes[offset + 12], bytes[offset + 13], bytes[offset + 14], bytes[offset + 15] };

		for (int i = 0; i < 4; i++) {
			if (intVals[i] < 0) {
				intVals[i] += 256;
			}
		}

		return String.format("%d.%d.%d.%d", intVals[0], intVals[1], intVals[2], intVals[3]);
	}

	/**
	 * when you know it is an IPv6 address, get its string value
	 * 
	 * @param bytes
	 * @param offset
	 * @return
	 * @throws InvalidDataFormatException
	 */
	public static String getIpV6AddressStr(byte[] bytes, int offset) throws InvalidDataFormatException {

		// Copies bytes without checking the length first; copyOfRange pads with zeros when offset
		// + 16 runs past the end.
		byte[] sixteenBytes = Arrays.copyOfRange(bytes, offset, (offset + 16));

		String displayString = IpUtils.getUnCompressedIpv6Address(sixteenBytes);
		if (displayString.indexOf(":") != -1) {

			// Convert the IPv6 address from the uncompressed form to its
			// normalized form
			try {
				displayString = IpUtils.getNormalizedFormIpv6Address(displayString);
			}catch(Exception e) {
				// normalization failed: keep the uncompressed form as long as
				// the bytes still form a valid address
				try {
					// Reached only when normalization fails; the uncompressed form is kept unless
					// the 16 bytes are not a valid address.
					InetAddress ipAddress = InetAddress.getByAddress(sixteenBytes);
					ipAddress.getHostAddress();
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
					throw new InvalidDataFormatException(e.toString());
				}
			}
		}

		return displayString;
	}

	public static String getMacAddress(byte[] bytes, int offset) throws InvalidDataFormatException {
		checkRequiredLength(bytes, offset, 6);
		// Example: bytes 00 1A 2B 3C 4D 5E give "00:1A:2B:3C:4D:5E", upper case and colon
		// separated.
		return String.format("%02X:%02X:%02X:%02X:%02X:%02X", bytes[offset], bytes[offset + 1], bytes[offset + 2],
				bytes[offset + 3], bytes[offset + 4], bytes[offset + 5]);
	}
	
	/**
	 * this is for the fields that need to be turned into HEX string
	 * instead of UTF8 format string.
	 * 
	 * A cache is used here to improve the performance for repeated 
	 * byte array patterns.
	 */
	
	private static final int HEX_MAP_MAX_SIZE = 100;
	/**
	 * Shared by all threads and bounded at HEX_MAP_MAX_SIZE entries; the key wraps a copy of the
	 * bytes, so later changes to the input array do not affect cached keys.
	 */
	private static Map<CompositeKeyValue, String> byteArrayToHexMap
		= new MaxSizeHashMap<CompositeKeyValue, String>(HEX_MAP_MAX_SIZE);

	public static String getRawHexString(byte[] bytes, int offset, int length)
			throws InvalidDataFormatException {
		checkRequiredLength(bytes, offset, length);
		
		byte[] requiredBytes = Arrays.copyOfRange(bytes, offset, (offset + length));
		String hexString = "";
		CompositeKeyValue keyValue = new CompositeKeyValue(new Object[] { requiredBytes });
		hexString = byteArrayToHexMap.get(keyValue);
		if (hexString == null) {
			// Output is lower-case hex, two characters per byte; a zero length gives an empty
			// string.
			hexString = Hex.encodeHexString(requiredBytes);
			byteArrayToHexMap.put(keyValue, hexString);
		}
		return hexString;
	} 
}
