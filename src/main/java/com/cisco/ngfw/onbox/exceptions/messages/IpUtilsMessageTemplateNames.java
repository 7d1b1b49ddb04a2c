package com.cisco.ngfw.onbox.exceptions.messages;

/**
 * This class contains template message names for IP validation error messages.
 * A distinction is made between IP address, IP range, and IP prefix.
 * Then each category further defines error keys that make sense for that object.
 */
public final class IpUtilsMessageTemplateNames {
    /**
     * Private constructor so this holder of message keys is never instantiated; use the constants
     * statically.
     */
    private IpUtilsMessageTemplateNames() {}

    //CHECKSTYLE_OFF
    /*
     * general addresses
     */
    // beginning with VAL means it is a returned validation message
    public static final String VAL_INVALID_IPADDRESS = "VAL.invalidIpAddress";
    /**
     * Each value is a message template key, not display text; renaming a value breaks lookup of
     * the matching message.
     */
    public static final String VAL_MULTICAST_ADDRESS_NOT_ALLOWED = "VAL.multicastAddressNotAllowed";
    public static final String VAL_RESERVED_ADDRESS_NOT_ALLOWED = "VAL.reservedAddressNotAllowed";
    public static final String VAL_LOOPBACK_ADDRESS_NOT_ALLOWED = "VAL.loopbackAddressNotAllowed";

    /*
     * ranges and prefixes
     */
    public static final String VAL_INVALID_IP_ADDRESS_RANGE = "VAL.invalidIPAddressRange";
    /**
     * Keys for ranges and prefixes share the VAL prefix, so callers can tell they are validation
     * messages.
     */
    public static final String VAL_INVALID_RANGE = "VAL.invalidRange";
    public static final String VAL_INVALID_START_ADDRESS = "VAL.RangeInvalidStart";
    public static final String VAL_INVALID_END_ADDRESS = "VAL.RangeInvalidEnd";
    public static final String VAL_INCOMPATIBLE_START_END_ADDRESS = "VAL.incompatibleStartEndAddress";
    public static final String VAL_INVALID_RANGE_BAD_ORDER = "VAL.invalidRangeBadOrder";
    public static final String VAL_PREFIX_NOT_ALLOWED = "VAL.prefixNotAllowed";
    public static final String VAL_USE_HOST_FOR_SINGLE_ADDRESS = "VAL.useHostForSingleAddress";
    /**
     * The V6 keys report start or end addresses that are IPv4-compatible or IPv4-mapped IPv6
     * forms.
     */
    public static final String VAL_INVALID_V6_START_COMPATIBLE = "VAL.invalidV6StartCompatible";
    public static final String VAL_INVALID_V6_START_MAPPED = "VAL.invalidV6StartMapped";
    public static final String VAL_INVALID_V6_END_COMPATIBLE = "VAL.invalidV6EndCompatible";
    public static final String VAL_INVALID_V6_END_MAPPED = "VAL.invalidV6EndMapped";
    public static final String VAL_IPV6_POOL_MISSING_PREFIX_LENGTH = "VAL.ipv6PoolMissingPrefixLength";

    /**
     * These subnet keys are shared by mask and pool checks.
     */
    public static final String VAL_INVALID_SUBNET_MASK = "VAL.invalidSubnetMask";
    public static final String VAL_IP_POOL_START_END_IP_NOT_IN_SAME_SUBNET = "VAL.ipPoolStartEndIpNotInSameSubnet";

    public static final String VAL_ILLEGAL_NUM_BITS_FOR_MASK = "VAL.illegalNumBitsForMask";
    public static final String VAL_ADDRESS_DOES_NOT_MATCH_PREFIX_LENGTH = "VAL.addressDoesNotMatchPrefixLength";
    public static final String VAL_ADDRESS_DOES_NOT_MATCH_NETMASK = "VAL.addressDoesNotMatchNetmask";

    public static final String VAL_INVALID_HOSTNAME = "VAL.invalidHostName";
    /**
     * This key lacks the VAL prefix, so it is not reported as a validation message.
     */
    public static final String GENERAL_UNKNOWN_ERROR = "GENERAL.unknownError";
    //CHECKSTYLE_ON
}
