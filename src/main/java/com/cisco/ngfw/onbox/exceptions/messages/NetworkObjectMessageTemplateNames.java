/*
 * Message template keys for network object and FQDN validation failures. Each constant holds the
 * key string that an ApplicationException carries, as FQDNDNSResolution does with
 * VAL_INVALID_FQDN_DNS_RESOLUTION. As interface fields, they are implicitly public static final.
 */
package com.cisco.ngfw.onbox.exceptions.messages;

public interface NetworkObjectMessageTemplateNames {

    String VAL_INVALID_LENGTH_FQDN = "VAL.invalidLengthFqdn";
    String VAL_INVALID_FQDN = "VAL.invalidFqdn";
    String VAL_INVALID_FQDN_DNS_RESOLUTION = "VAL.invalidFqdnDnsResolution";
    String VAL_FQDN_ID_ASSIGNMENT_FAILURE = "VAL.fqdnIdAssignmentFailure";
    String VAL_INVALID_V6_COMPATIBLE = "VAL.invalidV6Compatible";
    String VAL_INVALID_V6_MAPPED = "VAL.invalidV6Mapped";
    String VAL_INVALID_NETWORK_OBJECT_TYPE = "VAL.invalidNetworkObjectType";
    String VAL_NESTED_NETWORK_GROUP_CYCLE_DETECTED = "VAL.nestedNetworkGroupCycleDetected";
    String VAL_NESTED_NETWORK_GROUP_MAX_NESTING_LEVEL = "VAL.nestedNetworkGroupMaxNestingLevel";
}
