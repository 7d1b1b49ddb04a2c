package com.cisco.ngfw.onbox.backend.models.utils;

import com.cisco.ngfw.onbox.constraintvalidators.IPValidator;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.HAIPv4Address;
import com.cisco.ngfw.onbox.models.HAIPv6Address;
import com.cisco.ngfw.onbox.models.IPv4Address;
import com.cisco.ngfw.onbox.models.IPv6Address;
import com.cisco.ngfw.onbox.models.InterfaceIPv4;
import com.cisco.ngfw.onbox.models.InterfaceIPv6;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddressType;
import com.cisco.ngfw.onbox.utils.ipaddress.IPMask;
import com.cisco.ngfw.onbox.utils.ipaddress.IPV6Utils;
import com.cisco.ngfw.onbox.utils.ipaddress.Netmask;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that either return a result or append MessageData entries to a caller-owned list;
 * nothing here throws validation errors to the caller except parse failures.
 */
public class IPAddressValidationUtils {
	// reserved ranges blocked for shared interfaces
	public static final List<String> IPV4_NLP_RESERVED_RANGES = Arrays.asList("169.253.0.0/16", "169.254.0.0/16");

	/**
	 * A /56 covers fd00:: through fd00:0:0:ff:ffff:ffff:ffff:ffff.
	 */
	public static final List<String> IPV6_NLP_RESERVED_RANGES = Arrays.asList("fd00::/56");

	private static final String STANDBY_IP_ADDRESS = "standbyIpAddress";

	private static Logger logger = LoggerFactory.getLogger(IPAddressValidationUtils.class);

	/**
	 * Tests whether the IP address falls into IPV4_NLP_RESERVED_RANGES.
	 * Used to block the use of reserved IPs for shared I/F
	 * 
	 * @param ipv4Address in "A.B.C.D" format
	 * @return true if the IP address lies inside an excluded subnet range
	 * @throws NumberFormatException if the input string cannot be parsed
	 */

	public static boolean fallsIntoBlockedIpv4Address(String ipv4Address) throws NumberFormatException {
		// Null, empty or all-blank input is not blocked and returns false.
		if (ipv4Address != null) {
			ipv4Address = ipv4Address.trim();
			if (ipv4Address.length() > 0) {
				IPAddress entityIP = new IPAddress(ipv4Address);
				for (String ipRange : IPV4_NLP_RESERVED_RANGES) {
					// Each range is expanded to its first and last address; the check is inclusive
					// at both ends.
					IPAddress[] subnetAddresses = NetworkObjectUtils.getStartEndIPAddressFromSubnetValue(ipRange);
					IPAddress subnetStartingAddress = subnetAddresses[0];
					IPAddress subnetEndingAddress = subnetAddresses[1];
					if ((entityIP.greaterThanOrEqual(subnetStartingAddress))
							&& (entityIP.lessThanOrEqual(subnetEndingAddress))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Tests whether the IP address falls into IPV6_NLP_RESERVED_RANGES. Used to
	 * block the use of reserved IPs for shared I/F
	 *
	 * @param ipv6Address in either "FF01::3000" format or "FF01::3000/64" format
	 * @return true if the IP address lies inside an excluded subnet range
	 * @throws NumberFormatException if the input string cannot be parsed
	 */
	public static boolean fallsIntoBlockedIpv6Address(String ipv6Address) throws NumberFormatException {
		// A trailing "/prefix" is ignored; only the address part is compared.
		String address = ipv6Address;
		// Emptiness is tested before trim, so a string of spaces reaches the parser.
		if (address != null && (address.length() > 0)) {
			address = address.trim();
			String[] addressParts = address.split("/");
			IPAddress entityIP = new IPAddress(addressParts[0]);
			for (String ipRange : IPV6_NLP_RESERVED_RANGES) {
				IPAddress[] subnetAddresses = NetworkObjectUtils.getStartEndIPAddressFromSubnetValue(ipRange);
				IPAddress subnetStartingAddress = subnetAddresses[0];
				IPAddress subnetEndingAddress = subnetAddresses[1];

				if ((entityIP.greaterThanOrEqual(subnetStartingAddress))
						&& (entityIP.lessThanOrEqual(subnetEndingAddress))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tests whether an IPv6Address falls within the blocked reserved subnet ranges
	 *
	 * @param ipv6Address Ip Address in the format <IP address>/<prefix length>
	 * @return true if reserved
	 * @throws NumberFormatException if unable to parse
	 */
	public static boolean fallsIntoReservedIpv6Subnet(String ipv6Address) {
		String address = ipv6Address;
		if (address != null && (address.length() > 0)) {
			address = address.trim();
			String[] addressParts = address.split("/");
			// Unlike fallsIntoBlockedIpv6Address, this reduces the address to the start of its own
			// subnet before comparing.
			IPAddress entityIP = new IPAddress(addressParts[0]);

			for (String ipRange : IPV6_NLP_RESERVED_RANGES) {
				IPAddress[] subnetAddresses = NetworkObjectUtils.getStartEndIPAddressFromSubnetValue(ipRange);
				IPAddress subnetStartingAddress = subnetAddresses[0];
				IPAddress subnetEndingAddress = subnetAddresses[1];

				// Requires a "/prefix" part; input without one makes addressParts[1] out of
				// bounds.
				IPMask entityMask = new IPMask(addressParts[1], true);
				// Example: fd00:0:0:1ff::5/48 reduces to fd00::, which lies in fd00::/56 even
				// though the address itself does not.
				IPAddress entityHost = entityIP.getBeginningHostAddress(entityMask);

				if ((entityHost.greaterThanOrEqual(subnetStartingAddress))
						&& (entityHost.lessThanOrEqual(subnetEndingAddress))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tests whether the given IP addresse(s) fall into reserved IP ranges
	 * used for Shared Interface configuration. 
	 * 
	 * @param entity the entity that contains either an IPv4 or IPv6 address.
	 * @return a {@link MessageData} object for validation
	 * @throws NumberFormatException if no address can be parsed
	 */
	public static MessageData fallIntoBlockedIpAddress(AddressableNetworkInterface entity)
			throws NumberFormatException {
		// Only the first IPv4 address is checked; the first blocked or malformed address found
		// returns at once.
		if ((entity.getIpv4() != null) && (entity.getIpv4().getIpAddress() != null)) {
			String ipv4 = entity.getIpv4().getIpAddress().getIpAddress();
			if (fallsIntoBlockedIpv4Address(ipv4)) {
				return new MessageData("VAL.ipAddressIsBlocked", entity, new String[] { ipv4 });
			}
		}

		if ((entity.getIpv6() != null) && (entity.getIpv6().getIpAddresses() != null)) {
			for (HAIPv6Address haiPv6Address : entity.getIpv6().getIpAddresses()) {
				int idx;
				String fullAddr = haiPv6Address.getIpAddress();
				String address = fullAddr;
				if (address != null && (address.length() > 0)) {
					address = address.trim();
					// Addresses without a prefix are reported as errors rather than checked
					// against the ranges.
					if ((idx = address.indexOf('/')) != -1) {
						address = address.substring(0, idx);
						// The exact-address check runs before the subnet-overlap check, so an
						// address inside the range gets the "blocked" message.
						if (fallsIntoBlockedIpv6Address(fullAddr)) {
							return new MessageData("VAL.ipAddressIsBlocked", entity, new String[] { fullAddr });
						}
						if (fallsIntoReservedIpv6Subnet(fullAddr)) {
							return new MessageData("VAL.ipv6SubnetOverlap", entity,
									new String[] { fullAddr, String.join(",", IPV6_NLP_RESERVED_RANGES) });
						}
					} else {
						logger.error("Unable to parse Ipv6 address: " + fullAddr);
						return new MessageData("VAL.ipWithoutPrefix", entity, new String[] { fullAddr });
					}
				}
			}
		}
		// null means no problem was found.
		return null;
	}

	/**
	 * Tests whether an {@link InterfaceIPv6} is empty.
	 *
	 * @param ipv6 the {@link InterfaceIPv6} to test.
	 * @return true if the {@link InterfaceIPv6} is empty, else false.
	 */
	public static boolean isEmpty(InterfaceIPv6 ipv6) {
		if ((ipv6 == null) || (ipv6.getIpAddresses() == null) || ipv6.getIpAddresses().isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Tests whether an InterfaceIPv6 is not empty.
	 *
	 * @param ipv6 the {@link InterfaceIPv6} to test.
	 * @return true if the {@link InterfaceIPv6} is not empty, else false.
	 */
	public static boolean isNotEmpty(InterfaceIPv6 ipv6) {
		return !isEmpty(ipv6);
	}

	/**
	 * Tests whether an InterfaceIPv4 is empty.
	 *
	 * @param ipv4 the {@link InterfaceIPv4} to test.
	 * @return true if the {@link InterfaceIPv4} is empty, else false.
	 */
	public static boolean isEmpty(InterfaceIPv4 ipv4) {
		// A blank address string counts as empty, as does a missing object.
		if ((ipv4 == null) || (ipv4.getIpAddress() == null) || StringUtils.isBlank(ipv4.getIpAddress().getIpAddress())) {
			return true;
		}
		return false;
	}

	/**
	 * Tests whether an InterfaceIPv4 is not empty.
	 *
	 * @param ipv4 the {@link InterfaceIPv4} to test.
	 * @return true if the {@link InterfaceIPv4} is not empty, else false.
	 */
	public static boolean isNotEmpty(InterfaceIPv4 ipv4) {
		return !isEmpty(ipv4);
	}

	/**
	 * Tests whether the IPv6 prefix is the same as the other IP address,
	 * the input should be a valid IPv6 address AND prefix length.
	 *
	 * @param entity - The interface to test
	 * @param ipv6AddrMaskPair - IPv6 address and prefix length to be compared with others
	 * @param constraintViolations - Validation messages to be displayed
	 * @return the address of the interface that shares the prefix with ipv6AddrMaskPair, or null
	 */
	public static IPv6Address ipv6HasSameSubnet(AddressableNetworkInterface entity, IPAddress[] ipv6AddrMaskPair,
			List<MessageData> constraintViolations) {

		// A missing address, or an interface without IPv6 addresses, gives null, the same result
		// as no match.
		if ((ipv6AddrMaskPair == null) || (ipv6AddrMaskPair[0] == null) || isEmpty(entity.getIpv6())) {
			return null;
		}

		IPAddressType entityIpAddr = null;
		Netmask entityMask = null;

		IPAddressType ipv6Addr = new IPAddressType(ipv6AddrMaskPair[0].getValue());

		Netmask ipv6Mask;

		if (ipv6AddrMaskPair[1] != null) {
			// An illegal prefix length gives null instead of a violation.
			if (Netmask.isLegalNetmask(ipv6AddrMaskPair[1].getValue(), true)) {
				ipv6Mask = new Netmask(Integer.parseInt(ipv6AddrMaskPair[1].getValue()), true);
			} else {
				return null;
			}
		} else { // no prefix length given, use a host mask
			// 128 bits treats the given address as a single host.
			ipv6Mask = new Netmask(128, true);
		}

		List<HAIPv6Address> entityIpv6Addrs = entity.getIpv6().getIpAddresses();
		// The first interface address whose prefix matches is returned.
		for (IPv6Address entityIp : entityIpv6Addrs) {
			if (StringUtils.isNotBlank(entityIp.getIpAddress())) {
				String[] addr = entityIp.getIpAddress().split("/");
				if (addr.length >= 1) {
					entityIpAddr = new IPAddressType(addr[0]);
					if (addr.length == 2) {
						try {
							entityMask = new Netmask(Integer.parseInt(addr[1]), true);
						} catch (Exception NumberFormatException) {
							return null;
						}
					} else {
						entityMask = new Netmask(128, true);
					}
					if (IPAddressType.comparePrefix(ipv6Addr, ipv6Mask, entityIpAddr, entityMask)) {
						return entityIp;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Tests whether two IPv4 addresses are in the same subnet for the given mask.
	 */
	public static boolean validateIPv4AddressesInSameSubnet(String address, String address2, String maskString) {
		boolean result = true;
		try {
			// Only dotted-quad strings pass, so getByName never does a name lookup here.
			if (maskString.matches("(\\d{1,3}\\.){3}\\d{1,3}") && address.matches("(\\d{1,3}\\.){3}\\d{1,3}")
					&& address2.matches("(\\d{1,3}\\.){3}\\d{1,3}")) {
				byte[] ip1 = InetAddress.getByName(address).getAddress();
				byte[] ip2 = InetAddress.getByName(address2).getAddress();
				byte[] mask = InetAddress.getByName(maskString).getAddress();
				for (int i = 0; i < ip1.length; i++) {
					if ((ip1[i] & mask[i]) != (ip2[i] & mask[i])) {
						result = false;
						break;
					}
				}
			} else {
				// Bad format goes through the same catch as a parse failure and yields false.
				throw new UnknownHostException("Address not in correct format.");
			}
		} catch (UnknownHostException ue) {
			result = false;
			logger.error("Could not parse address, standbyAddress, maskString. Reason:" + ue.getMessage());
		}
		return result;
	}

	public static void validateInterfaceIpv4Address(IPv4Address ipv4Address,
			List<MessageData> constraintViolations) {
		if (null == ipv4Address) {
			return;
		}

		String address = ipv4Address.getIpAddress();
		// Validation runs if either the address or the netmask is set, so a netmask alone reports
		// an invalid address.
		if (StringUtils.isNotBlank(address) || StringUtils.isNotBlank(ipv4Address.getNetmask())) {
			if (!IPAddress.isLegalIPAddress(address)) {
				constraintViolations
						.add(new MessageData("VAL.invalidIpAddress", ipv4Address, new String[0]));
			}

			// validate the mask
			IPMask ipMask = null;
			try {
				ipMask = IPMask.parseSubnetMask(ipv4Address.getNetmask());
			} catch (ApplicationException ex) {
				constraintViolations.addAll(ex.getAllMessages());
			} catch (Exception ex) {
				MessageData violationData = new MessageData("VAL.invalidSubnetMask",
						ipv4Address, new String[0]);
				constraintViolations.add(violationData);
			}

			// The later checks need a parsed mask and address, so they run only when the shared
			// list is still empty, including violations the caller added earlier.
			if (constraintViolations.isEmpty()) {

				IPAddress ipAddress = new IPAddress(address);

				if (ipAddress.isBroadcastAddress(ipMask.getIpString())) {
					constraintViolations.add(
							new MessageData("VAL.broadcastAddressNotAllowed", ipv4Address, new String[0]));
				}

				if (ipAddress.isNetworkAddress(ipMask.getIpString())) {
					constraintViolations.add(
							new MessageData("VAL.networkAddressNotAllowed",
									ipv4Address, new String[] { address, ipv4Address.getNetmask() }));
				}

				if (ipAddress.isLoopBackAddress()) {
					constraintViolations
							.add(new MessageData("VAL.loopbackAddressNotAllowed", ipv4Address, new String[0]));
				}

				if (ipAddress.isMulticast()) {
					constraintViolations
							.add(new MessageData("VAL.multicastAddressNotAllowed", ipv4Address, new String[0]));
				}

				if (ipAddress.isIPv4Experimental()) {
					constraintViolations
							.add(new MessageData("VAL.reservedAddressNotAllowed", ipv4Address, new String[0]));
				}
			}
		}
	}

	/**
	 * A blank standby address means no standby, and nothing is checked.
	 */
	public static void validateStandbyIPv4Address(HAIPv4Address haIPv4Address,
			List<MessageData> constraintViolations) {
		if (StringUtils.isNotBlank(haIPv4Address.getStandbyIpAddress())) {

			String address = haIPv4Address.getIpAddress();
			String standbyAddress = haIPv4Address.getStandbyIpAddress();

			if (StringUtils.isBlank(address)) { // is blank?
				constraintViolations.add(new MessageData("VAL.standbyIPWithoutActiveIPAddress",
						STANDBY_IP_ADDRESS, ""));
			} else if (!IPAddress.isLegalIPAddress(standbyAddress)) {
				constraintViolations // is a valid IP addr?
						.add(new MessageData("VAL.invalidIpAddress", STANDBY_IP_ADDRESS, ""));
			} else if (standbyAddress.equals(address)) { // standby and Ipv4 are
															// the same address?
				constraintViolations.add(new MessageData("VAL.standbyIPSameAsActiveIPAddress",
						STANDBY_IP_ADDRESS, ""));
			} else { // standby Ipv4 has same subnet as Ipv4?
				// A mask that cannot be parsed throws here; it is not caught.
				IPMask ipMask = IPMask.parseSubnetMask(haIPv4Address.getNetmask());
				if (!validateIPv4AddressesInSameSubnet(address, standbyAddress,
						IPMask.getMaskString(ipMask.getMaskLength()))) {
					constraintViolations.add(new MessageData("VAL.standbyIPNotInSameSubnetOfActiveIPAddress",
							new String[0]));

				}

				IPValidator ipValidator = new IPValidator();

				// The false flags reject multicast, RD and loopback addresses for the standby IP.
				String msg = ipValidator.validateIPAddressField(standbyAddress, false, false, false);
				if (msg != null) {
					constraintViolations.add(new MessageData(msg, STANDBY_IP_ADDRESS, ""));
				}

				IPAddress ipAddress = new IPAddress(standbyAddress);
				if (ipAddress.isBroadcastAddress(ipMask.getIpString())) {
					constraintViolations.add(
							new MessageData("VAL.broadcastAddressNotAllowed", haIPv4Address, new String[0]));
				}

				if (ipAddress.isNetworkAddress(ipMask.getIpString())) {
					constraintViolations.add(
							new MessageData("VAL.networkAddressNotAllowed",
									haIPv4Address, new String[] { standbyAddress, haIPv4Address.getNetmask() }));
				}
			}

		}

	}

	public static void validateInterfaceIPv6Address(IPv6Address ipv6Address, List<MessageData> constraintViolations) {
		if (null == ipv6Address) {
			return;
		}
		String address = ipv6Address.getIpAddress();
		if (StringUtils.isNotBlank(address)) {
			// The address must be in "addr/prefix" form with exactly one slash.
			String[] addr = address.split("/");
			if (addr.length != 2) {
				constraintViolations
						.add(new MessageData("VAL.ipWithoutPrefix", ipv6Address, new String[0]));
			} else if (!IPV6Utils.isValidIPAddress(addr[0])) {
				constraintViolations.add(new MessageData("VAL.invalidIpAddress", "ipAddress", ""));
			} else {
				IPValidator ipValidator = new IPValidator();
				String msg = ipValidator.validateIPAddressField(addr[0], false, false, false);
				if (msg != null) {
					constraintViolations.add(new MessageData(msg, ipv6Address, new String[0]));
				} else {
					IPAddress ip = new IPAddress(addr[0]);
					if (ip.isLinkLocal()) {
						constraintViolations.add(new MessageData("VAL.linkLocalIPAddressNotAllowed", ipv6Address,
								new String[] { address }));
					} else if (ip.equals("::")) { // The unspecified address can
													// NOT be specified with the
													// prefix
						constraintViolations.add(new MessageData("VAL.useOfUnspecifiedIPAddressWithPrefix",
								ipv6Address, new String[] { addr[0], addr[1] }));
					} else if (addr[0].startsWith("::")) { // "::" are not
															// allowed as a
															// prefix
						constraintViolations.add(new MessageData("VAL.invalidAddress", ipv6Address, new String[0]));
					}
				}

				// validate the mask
				try {
					new IPMask(addr[1], true);
				} catch (ApplicationException ex) {
					constraintViolations.addAll(ex.getAllMessages());
				} catch (Exception ex) {
					MessageData violationData = new MessageData("VAL.invalidSubnetMask",
							ipv6Address, new String[0]);
					constraintViolations.add(violationData);
				}
			}
		}
	}

	public static void validateStandbyIPv6Address(HAIPv6Address haiPv6Address,
			List<MessageData> constraintViolations) {
		// isNotEmpty, not isNotBlank: a standby of spaces is still validated.
		if (StringUtils.isNotEmpty(haiPv6Address.getStandbyIpAddress())) { // Standby
																			// IPv6
																			// Addr?

			String address = haiPv6Address.getIpAddress();
			String standbyAddress = haiPv6Address.getStandbyIpAddress();
			IPValidator ipValidator = new IPValidator();
			if (StringUtils.isBlank(address)) { // Standby without active?
				constraintViolations.add(new MessageData("VAL.standbyIPWithoutActiveIPAddress",
						haiPv6Address, new String[0]));
			} else if (standbyAddress.indexOf('/') >= 0) { // is valid without
															// no prefix?
				constraintViolations.add(
						new MessageData("VAL.invalidIpAddress", STANDBY_IP_ADDRESS, haiPv6Address));
			} else { // is in same subnet?
				address = address.split("/")[0];
				// Expects the active address to carry "/prefix"; without it this throws.
				int addressPrefixLength = Integer.parseInt(haiPv6Address.getIpAddress().split("/")[1]);

				String msg = ipValidator.validateIPAddressField(standbyAddress, false, false, false);
				if (msg != null) {
					constraintViolations.add(new MessageData(msg, STANDBY_IP_ADDRESS, ""));
				} else {
					IPAddress ip = new IPAddress(standbyAddress);
					if (ip.isLinkLocal()) {
						constraintViolations
								.add(new MessageData("VAL.linkLocalIPAddressNotAllowed",
										new String[] { standbyAddress }));
					} else if (ip.equals("::")) { // The unspecified address
													// can NOT be specified
													// with the prefix
						constraintViolations
								.add(new MessageData("VAL.invalidAddress", STANDBY_IP_ADDRESS, ""));
					} else if (standbyAddress.startsWith("::")) { // "::" are
																	// not
																	// allowed
																	// as a
																	// prefix
						constraintViolations
								.add(new MessageData("VAL.invalidAddress", STANDBY_IP_ADDRESS, ""));
					} else {
						IPAddressType activeIpv6Address = new IPAddressType(address);
						IPAddressType standbyIpv6Address = new IPAddressType(standbyAddress);
						if (address.equals(standbyAddress)) { // standby and
																// Ipv6 are the
																// same?
							constraintViolations.add(new MessageData("VAL.standbyIPSameAsActiveIPAddress",
									new String[0]));
						} else if (!IPAddressType.comparePrefix(activeIpv6Address, addressPrefixLength,
								standbyIpv6Address, addressPrefixLength)) {
							constraintViolations.add(new MessageData("VAL.standbyIPNotInSameSubnetOfActiveIPAddress",
									new String[0]));
						}

					}
				}
			}
		}
	}

	/**
	 * Link-local variant: the standby must be link-local, the reverse of
	 * validateStandbyIPv6Address.
	 */
	public static void validateStandbyIPv6LinkLocalAddress(HAIPv6Address haiPv6Address,
			List<MessageData> constraintViolations) {
		if (StringUtils.isNotEmpty(haiPv6Address.getStandbyIpAddress())) { // Standby
																			// IPv6
																			// Addr?

			String standbyAddress = haiPv6Address.getStandbyIpAddress();
			String address = haiPv6Address.getIpAddress();

			if (StringUtils.isBlank((haiPv6Address.getIpAddress()))) { // Standby
																		// without
																		// active?
				constraintViolations.add(new MessageData("VAL.standbyIPWithoutActiveIPAddress", new String[0]));
			} else if (standbyAddress.indexOf('/') >= 0) { // valid without
															// prefix?
				constraintViolations
						.add(new MessageData("VAL.invalidIpAddress", STANDBY_IP_ADDRESS, ""));
			} else if (!IPAddress.isLegalIPAddress(standbyAddress)) { // is
																		// a
																		// valid
																		// IPv6
																		// Addr?
				constraintViolations.add(new MessageData("VAL.invalidIpAddress", STANDBY_IP_ADDRESS, ""));
			} else {
				IPAddress standbyIp = new IPAddress(standbyAddress);
				if (!standbyIp.isLinkLocal()) {
					constraintViolations
							.add(new MessageData("VAL.invalidLinkLocalIPAddress", new String[] { standbyAddress }));
				} else if (standbyAddress.equals(address)) { // standby and
																// Ipv6 are the
																// same?
					constraintViolations.add(new MessageData("VAL.standbyIPSameAsActiveIPAddress", new String[0]));
				}
			}
		}

	}
}
