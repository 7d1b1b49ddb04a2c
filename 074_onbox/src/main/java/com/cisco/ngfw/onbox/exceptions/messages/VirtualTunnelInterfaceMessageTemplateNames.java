/*
 * String constants naming the message template keys for virtual tunnel interface validation
 * errors, one key per rule: duplicate tunnel ID, IPv4 netmask, IPv6, static IP type, interface
 * count limit, MTU, tunnel ID change, unnamed tunnel source, monitoring, routed mode, source in a
 * user VRF and overlap with a remote access VPN address pool.
 */
package com.cisco.ngfw.onbox.exceptions.messages;

public interface VirtualTunnelInterfaceMessageTemplateNames {
    /**
     * The duplicate tunnel ID message takes two arguments, the clashing tunnel ID and the name of
     * the tunnel that already holds it.
     */
    public static final String VAL_VTI_DUPLICATE_TUNNEL_ID = "VAL.duplicateTunnelID";
    public static final String VAL_VTI_IPV4_NETMASK = "VAL.vtiIPv4Netmask";
    public static final String VAL_VTI_IPV6_NOT_NULL = "VAL.vtiIPv6NotSupported";
    public static final String VAL_VTI_IPTYPE_MUST_BE_STATIC = "VAL.vtiIPTypeMustBeStatic";
    public static final String VAL_VTI_MAX_LIMIT = "VAL.vtiMaxLimit";
    public static final String VAL_VTI_MTU_MUST_BE_SAME_AS_SOURCE_MTU = "VAL.vtiMTUMustBeSameAsSourceMTU";
    public static final String VAL_VTI_CANNOT_MODIFY_TUNNEL_ID = "VAL.vtiCannotModifyTunnelId";
    public static final String VAL_VTI_TUNNEL_SOURCE_NOT_NAMED = "VAL.vtiTunnelSourceNotNamed";
    public static final String VAL_VTI_CANNOT_BE_MONITORED_INTERFACE = "VAL.vtiCannotBeMonitoredInterface";
    public static final String VAL_VTI_MUST_BE_IN_ROUTED_MODE = "VAL.vtiMustBeInRoutedMode";
    public static final String VAL_VTI_SOURCE_INTF_USER_VRF = "VAL.vtiSourceCannotBeInUserVRF";
    public static final String VAL_VTI_IP_CANNOT_OVERLAP_RAVPN_ADDRESS_POOL = "VAL.vtiIPCannotOverlapRavpnAddressPool";
}
