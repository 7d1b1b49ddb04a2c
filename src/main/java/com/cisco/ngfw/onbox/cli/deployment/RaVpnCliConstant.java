/*
 * Holds the fixed text used to build remote-access VPN CLI commands, mostly group-policy attribute
 * lines and AnyConnect, proxy and address-pool commands. The class has only public static final
 * String fields and no methods, so callers join these pieces with names and values themselves.
 * Spacing is part of each value: a trailing space marks a prefix that takes text after it, and a
 * leading space marks a piece appended after earlier text on the same line.
 */
package com.cisco.ngfw.onbox.cli.deployment;

public class RaVpnCliConstant {
    /**
     * Prepended to a whole line to negate it: NEGATE_COMMAND + GROUP_POLICY_VPN_TO_VLAN_COMMAND +
     * "10" gives "no vlan 10".
     */
    public static final String NEGATE_COMMAND = "no ";
    /**
     * These bare keywords carry no surrounding spaces, so they stand as a complete word or line.
     */
    public static final String EXIT = "exit";
    public static final String NONE = "none";
    /**
     * Joined with a policy name and a leading-space suffix: GROUP_POLICY_COMMAND + "gp1" +
     * GROUP_POLICY_INTERNAL_COMMAND gives "group-policy gp1 internal", and with
     * GROUP_POLICY_ATTRIBUTES_COMMAND it gives "group-policy gp1 attributes".
     */
    public static final String GROUP_POLICY_COMMAND = "group-policy ";
    public static final String WEBVPN = "webvpn";
    /**
     * Takes the rest of a command after its space: CLEAR_CONFIGURE_SPACE + GROUP_POLICY_COMMAND +
     * "gp1" gives "clear configure group-policy gp1".
     */
    public static final String CLEAR_CONFIGURE_SPACE = "clear configure ";
    public static final String GROUP_POLICY_INTERNAL_COMMAND = " internal";
    public static final String GROUP_POLICY_EXTERNAL_COMMAND = " external";
    /**
     * The "value " constants are prefixes for an argument, while their matching "none" constants
     * are complete lines; GROUP_POLICY_DNS_SERVER_GROUP_COMMAND + "dg1" gives "dns-server value
     * dg1".
     */
    public static final String GROUP_POLICY_BANNER_COMMAND = "banner value ";
    public static final String GROUP_POLICY_NO_BANNER_COMMAND = "banner none";
    public static final String GROUP_POLICY_ATTRIBUTES_COMMAND = " attributes";
    public static final String GROUP_POLICY_DNS_SERVER_GROUP_COMMAND = "dns-server value ";
    public static final String GROUP_POLICY_DNS_SERVER_GROUP_NONE_COMMAND = "dns-server none";
    public static final String GROUP_POLICY_DHCP_SCOPE_COMMAND = "dhcp-network-scope ";
    public static final String GROUP_POLICY_SIMULTANEOUS_LOGIN_COMMAND = "vpn-simultaneous-logins ";
    public static final String GROUP_POLICY_VPN_IDLE_TIMEOUT_COMMAND = "vpn-idle-timeout ";
    /**
     * The alert-interval prefixes extend the plain timeout prefixes with one more keyword and
     * likewise take a number after the trailing space.
     */
    public static final String GROUP_POLICY_VPN_IDLE_TIMEOUT_ALERT_INTERVAL_COMMAND = "vpn-idle-timeout alert-interval ";
    public static final String GROUP_POLICY_VPN_SESSION_TIMEOUT_COMMAND = "vpn-session-timeout ";
    public static final String GROUP_POLICY_VPN_SESSION_TIMEOUT_ALERT_INTERVAL_COMMAND = "vpn-session-timeout alert-interval ";
    public static final String GROUP_POLICY_IPV4_SPLIT_TUNNEL_COMMAND = "split-tunnel-policy ";
    public static final String GROUP_POLICY_IPV6_SPLIT_TUNNEL_COMMAND = "ipv6-split-tunnel-policy ";
    public static final String GROUP_POLICY_SPLIT_TUNNEL_ACL_COMMAND = "split-tunnel-network-list value ";
    public static final String GROUP_POLICY_DEFAULT_DOMAIN_COMMAND = "default-domain value ";
    public static final String GROUP_POLICY_DEFAULT_DOMAIN_NONE_COMMAND = "default-domain none ";
    public static final String GROUP_POLICY_SPLIT_DNS_COMMAND = "split-dns ";
    public static final String GROUP_POLICY_SPLIT_DNS_TUNNEL_ALL_COMMAND = "split-tunnel-all-dns ";
    public static final String GROUP_POLICY_IPV4_ADDRESS_POOL_COMMAND = "address-pools value ";
    public static final String GROUP_POLICY_IPV6_ADDRESS_POOL_COMMAND = "ipv6-address-pools value ";
    public static final String GROUP_POLICY_IPV4_ADDRESS_POOL_NONE_COMMAND = "address-pools none";
    public static final String GROUP_POLICY_IPV6_ADDRESS_POOL_NONE_COMMAND = "ipv6-address-pools none";
    public static final String GROUP_POLICY_SCEP_FORWARD_URL_COMMAND = "scep-forwarding-url value ";
    public static final String GROUP_POLICY_PERIODIC_AUTHENTICATION_COMMAND = "periodic-authentication certificate ";
    public static final String GROUP_POLICY_VPN_TO_VLAN_COMMAND = "vlan ";
    /**
     * The two pieces share one line: this prefix + "a1" +
     * GROUP_POLICY_CLIENT_FIREWALL_ACL_OUT_COMMAN + "a2" gives "client-firewall req
     * cisco-integrated acl-in a1 acl-out a2".
     */
    public static final String GROUP_POLICY_CLIENT_FIREWALL_ACL_IN_COMMAND = "client-firewall req cisco-integrated acl-in ";
    public static final String GROUP_POLICY_CLIENT_FIREWALL_ACL_OUT_COMMAN = " acl-out ";
    public static final String GROUP_POLICY_PROXY_COMMAND = "msie-proxy server value ";
    public static final String GROUP_POLICY_PROXY_METHOD_COMMAND = "msie-proxy method ";
    public static final String GROUP_POLICY_VPN_TRAFFIC_FILTER_COMMAND = "vpn-filter value ";
    public static final String GROUP_POLICY_VPN_TRAFFIC_FILTER_NONE_COMMAND = "vpn-filter none";
    public static final String GROUP_POLICY_ANYCONNECT_PROFILE_COMMAND = "anyconnect profiles value ";

    /**
     * Not a command keyword but a plain text suffix that starts with a pipe and has no spaces
     * around it.
     */
    public static final String SPLIT_TUNNEL_ACL_NAME_SUFFIX = "|splitAcl";
    /**
     * TYPE has a space on both sides so it fits between two words: "x" + TYPE + USER gives "x type
     * user".
     */
    public static final String TYPE = " type ";
    public static final String USER = "user";

    public static final String GROUP_POLICY_ANYCONNECT_PROFILE_NONE_COMMAND = "anyconnect profiles none";
    /**
     * Unlike the value/none pair, this is a negation prefix that takes a profile argument after
     * its trailing space.
     */
    public static final String GROUP_POLICY_NO_ANYCONNECT_PROFILE_COMMAND = "no anyconnect profiles ";
    /**
     * The enable/disable and enable/none pairs are complete lines with no trailing space, while
     * the compression, rekey, MTU, DPD and keepalive prefixes take a value.
     */
    public static final String ANYCONNECT_ENABLE_DTLS_ENABLE_COMMAND = "anyconnect ssl dtls enable";
    public static final String ANYCONNECT_ENABLE_DTLS_DISABLE_COMMAND = "anyconnect ssl dtls none";
    public static final String ANYCONNECT_SSL_COMPRESSION_COMMAND = "anyconnect ssl compression ";
    public static final String ANYCONNECT_DTLS_COMPRESSION_ENABLE_COMMAND = "anyconnect dtls compression lzs";
    public static final String ANYCONNECT_DTLS_COMPRESSION_NONE_COMMAND = "anyconnect dtls compression none";
    public static final String ANYCONNECT_REKEY_INTERVAL_COMMAND = "anyconnect ssl rekey time ";
    public static final String ANYCONNECT_SSL_REKEY_COMMAND = "anyconnect ssl rekey method ";
    public static final String ANYCONNECT_SSL_DF_BIT_IGNORE_ENABLE_COMMAND = "anyconnect ssl df-bit-ignore enable";
    public static final String ANYCONNECT_SSL_DF_BIT_IGNORE_DISABLE_COMMAND = "anyconnect ssl df-bit-ignore disable";
    public static final String ANYCONNECT_CLIENT_BYPASS_DISABLE_COMMAND = "client-bypass-protocol disable";
    public static final String ANYCONNECT_CLIENT_BYPASS_ENABLE_COMMAND = "client-bypass-protocol enable";
    public static final String ANYCONNECT_MTU_COMMAND = "anyconnect mtu ";
    public static final String ANYCONNECT_ALWAYS_ON_VPN_COMMAND = "always-on-vpn profile-setting";
    public static final String ANYCONNECT_ALWAYS_ON_VPN_DISABLE_COMMAND = "always-on-vpn disable";
    public static final String ANYCONNECT_DPD_INTERVAL_CLIENT_COMMAND = "anyconnect dpd-interval client ";
    public static final String ANYCONNECT_DPD_INTERVAL_GATEWAY_COMMAND = "anyconnect dpd-interval gateway ";
    public static final String ANYCONNECT_SSL_KEEP_ALIVE_INTERVAL_COMMAND = "anyconnect ssl keepalive ";

    /**
     * MSIE_PROXY_SERVER_VALUE holds the same text as GROUP_POLICY_PROXY_COMMAND.
     */
    public static final String MSIE_PROXY_LOCAL_BYPASS_ENABLE = "msie-proxy local-bypass enable";
    public static final String MSIE_PROXY_EXCEPT_LIST_VALUE = "msie-proxy except-list value ";
    public static final String MSIE_PROXY_EXCEPT_LIST_NONE = "msie-proxy except-list none";
    public static final String MSIE_PROXY_SERVER_VALUE = "msie-proxy server value ";

    /**
     * These lines already begin with "no ", so prepending NEGATE_COMMAND would give "no no ...".
     */
    public static final String NO_MSIE_PROXY_SERVER = "no msie-proxy method use-server";
    public static final String NO_MSIE_PROXY_EXCEPT_LIST = "no msie-proxy except-list";
    public static final String NO_MSIE_PROXY_LOCAL_BYPASS_ENABLE = "no msie-proxy local-bypass enable";
    /**
     * The method lines are complete; GROUP_POLICY_PROXY_METHOD_COMMAND + "auto-detect" gives the
     * same text as MSIE_PROXY_METHOD_AUTO_DETECT.
     */
    public static final String MSIE_PROXY_METHOD_USE_SERVER = "msie-proxy method use-server";
    public static final String MSIE_PROXY_METHOD_AUTO_DETECT = "msie-proxy method auto-detect";
    public static final String MSIE_PROXY_METHOD_NO_PROXY = "msie-proxy method no-proxy";
    public static final String MSIE_PROXY_METHOD_NO_MODIFY = "msie-proxy method no-modify";

    /**
     * A complete line with no trailing space, so nothing is appended to it.
     */
    public static final String VPN_TUNNEL_PROTOCOL_COMMAND = "vpn-tunnel-protocol ssl-client";

    /**
     * Pool-removal prefixes take a pool name; DHCP_SCOPE_COMMAND holds the same text as
     * GROUP_POLICY_DHCP_SCOPE_COMMAND.
     */
    public static final String NO_IP_POOL_COMMAND = "no ip local pool ";
    public static final String NO_IP6_POOL_COMMAND = "no ipv6 local pool ";
    public static final String DHCP_SCOPE_COMMAND = "dhcp-network-scope ";

    /**
     * Another value/none pair: the prefix takes module names, and the none form is a complete
     * line.
     */
    public static final String GROUP_POLICY_ANYCONNECT_MODULES_COMMAND = "anyconnect modules value ";
    public static final String GROUP_POLICY_ANYCONNECT_MODULES_NONE_COMMAND = "anyconnect modules none";

}
