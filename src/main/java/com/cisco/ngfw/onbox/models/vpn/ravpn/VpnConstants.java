/*
 * Holds the default listening port that VpnGatewaySettings uses.
 */
package com.cisco.ngfw.onbox.models.vpn.ravpn;

public interface VpnConstants {

    public static final int WEBVPN_DEFAULT_PORT = 443;
}
