/*
 * Holds the message template keys reported when validation of a virtual tunnel interface fails,
 * each a VAL-prefixed key string. The shown model uses only the tunnel source type key and the
 * tunnel ID range key, both in its validation annotations.
 */
package com.cisco.ngfw.onbox.exceptions.messages;

/**
 * Message template constants used for constructing appropriate error messages when applying validations on
 *
 * VirtualTunnelInterface.
 */
public interface VirtualTunnelInterfaceMessageTemplateNames {

    public static final String VAL_VTI_DUPLICATE_TUNNEL_ID = "VAL.duplicateTunnelID";

    public static final String VAL_VTI_IPV4_NETMASK = "VAL.vtiIPv4Netmask";

    public static final String VAL_VTI_IPV6_NOT_NULL = "VAL.vtiIPv6NotSupported";

    public static final String VAL_VTI_IPTYPE_MUST_BE_STATIC = "VAL.vtiIPTypeMustBeStatic";

    public static final String VAL_VTI_MAX_NUM_OF_INTF_FOR_SOURCE = "VAL.vtiMaxIntfPerSource";

    public static final String VAL_VTI_MTU_MUST_BE_SAME_AS_SOURCE_MTU = "VAL.vtiMTUMustBeSameAsSourceMTU";

    /**
     * Reported by the AllowedTypes check on the tunnel source when that source is not a physical,
     * sub- or EtherChannel interface.
     */
    public static final String VAL_VTI_TUNNEL_SOURCE_ALLOWED_TYPES = "VAL.vtiTunnelSourceAllowedTypes";

    public static final String VAL_VTI_CANNOT_MODIFY_TUNNEL_ID = "VAL.vtiCannotModifyTunnelId";

    public static final String VAL_VTI_TUNNEL_SOURCE_NOT_NAMED = "VAL.vtiTunnelSourceNotNamed";

    public static final String VAL_VTI_CANNOT_BE_MONITORED_INTERFACE = "VAL.vtiCannotBeMonitoredInterface";

    public static final String VAL_VTI_MUST_BE_IN_ROUTED_MODE = "VAL.vtiMustBeInRoutedMode";

    /**
     * Key and parameters are separated by pipes, so with the model's Range of 0 to 10413 the
     * placeholders interpolate to VAL.vtiTunnelIdNotInRange|0|10413.
     */
    public static final String VAL_VTI_TUNNEL_ID_NOT_IN_RANGE = "VAL.vtiTunnelIdNotInRange|{min}|{max}";

    public static final String VAL_VTI_SOURCE_INTF_USER_VRF = "VAL.vtiSourceCannotBeInUserVRF";

    public static final String VAL_VTI_IP_CANNOT_OVERLAP_RAVPN_ADDRESS_POOL = "VAL.vtiIPCannotOverlapRavpnAddressPool";
}
