/*
 * Holds the keyword fragments that the tunnel-interface CLI generator joins with SPACE into device
 * commands, for example "tunnel mode ipsec ipv4", "tunnel source interface <name>" or "no nameif",
 * so each keyword is spelled in one place.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.interfaces;

public class VirtualTunnelInterfaceCliConstants {
    public static final String SPACE = " ";
    public static final String NO = "no";

    // Tunnel
    public static final String SOURCE = "source";
    public static final String INTERFACE = "interface";
    public static final String TUNNEL = "Tunnel";
    public static final String LOWER_CASE_TUNNEL = "tunnel";
    public static final String NAMEIF = "nameif";
    public static final String IP = "ip";
    public static final String ADDRESS = "address";
    public static final String DESTINATION = "destination";
    public static final String MODE = "mode";
    public static final String IPSEC = "ipsec";
    public static final String IPV4 = "ipv4";
    public static final String PROTECTION = "protection";
    public static final String PROFILE = "profile";
}
