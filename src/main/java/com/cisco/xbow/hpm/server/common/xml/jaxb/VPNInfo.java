/*
 * Maps the VPNInfo XML enumeration onto Java constants by their exact names.
 */
package com.cisco.xbow.hpm.server.common.xml.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Which VPN configuration a CLI command of the HPM inventory applies to.
 */
@XmlType(name = "VPNInfo")
@XmlEnum
public enum VPNInfo {

    NOT_APPLICABLE,
    VPN_S_2_S_COMMAND,
    VPN_RA_COMMAND,
    VPN_S_2_S_AND_RA_COMMAND;

    public String value() {
        return name();
    }

    /**
     * valueOf is case-sensitive and throws IllegalArgumentException on an unknown name.
     */
    public static VPNInfo fromValue(String v) {
        return valueOf(v);
    }
}
