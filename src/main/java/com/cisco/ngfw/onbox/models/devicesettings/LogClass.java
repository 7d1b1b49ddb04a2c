/*
 * Lists the log classes that a custom logging list entry can name, each with the token used in the
 * command. getEnumValue exposes the same token through EnumType.
 */
package com.cisco.ngfw.onbox.models.devicesettings;

import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;

/**
 * Defines the logging class (the message class of the device logging) of a custom logging list
 * entry; the command token is the class as the logging list command names it.
 */
public enum LogClass implements EnumType {
    /**
     * Every token is the constant name in lower case, so WEBVPN gives 'webvpn'.
     */
    AUTH("auth"),
    BRIDGE("bridge"),
    CA("ca"),
    CITRIX("citrix"),
    CONFIG("config"),
    CSD("csd"),
    DAP("dap"),
    EAP("eap"),
    EAPOUDP("eapoudp"),
    EIGRP("eigrp"),
    EMAIL("email"),
    HA("ha"),
    IDS("ids"),
    IP("ip"),
    IPAA("ipaa"),
    IPS("ips"),
    IPV6("ipv6"),
    NAC("nac"),
    NACPOLICY("nacpolicy"),
    NACSETTINGS("nacsettings"),
    NP("np"),
    NPSSL("npssl"),
    OSPF("ospf"),
    RIP("rip"),
    RM("rm"),
    SESSION("session"),
    SNMP("snmp"),
    SSL("ssl"),
    SVC("svc"),
    SYS("sys"),
    TRE("tre"),
    VM("vm"),
    VPDN("vpdn"),
    VPN("vpn"),
    VPNC("vpnc"),
    VPNFO("vpnfo"),
    VPNLB("vpnlb"),
    WEBFO("webfo"),
    WEBVPN("webvpn");

    /**
     * Not final, but only the constructor assigns it, so a constant's token never changes.
     */
    private String commandToken;

    private LogClass(String commandToken) {
        this.commandToken = commandToken;
    }

    public String getCommandToken() {
        return commandToken;
    }

    /**
     * Returns the same token as getCommandToken.
     */
    @Override
    public String getEnumValue() {
        return commandToken;
    }
}
