/*
 * Holds the text fragments used to build remote-access VPN group-policy and AnyConnect CLI
 * commands. Fragments ending in a space take a value appended directly, those starting with a
 * space are appended after a name, and the rest are complete commands used as they stand.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn.ra;

public class RaVpnCliConstant {
    /**
     * Prefixed to a command to negate it, e.g. NEGATE_COMMAND plus vpn-filter value X gives no
     * vpn-filter value X.
     */
    public static final String NEGATE_COMMAND = "no ";
    public static final String EXIT = "exit";
    public static final String NONE = "none";
    public static final String GROUP_POLICY_COMMAND = "group-policy ";
    public static final String WEBVPN = "webvpn";
    /**
     * Followed by a command keyword, e.g. clear configure group-policy.
     */
    public static final String CLEAR_CONFIGURE_SPACE = "clear configure ";
    /**
     * Leading space because it follows the policy name: GROUP_POLICY_COMMAND plus gp1 plus this
     * gives group-policy gp1 internal; the external form on the next line works the same way.
     */
    public static final String GROUP_POLICY_INTERNAL_COMMAND = " internal";
    public static final String GROUP_POLICY_EXTERNAL_COMMAND = " external";
    public static final String GROUP_POLICY_BANNER_COMMAND = "banner value ";
    public static final String GROUP_POLICY_NO_BANNER_COMMAND = "banner none";
    /**
     * Also appended after the policy name, giving group-policy gp1 attributes.
     */
    public static final String GROUP_POLICY_ATTRIBUTES_COMMAND = " attributes";
    public static final String GROUP_POLICY_DNS_SERVER_GROUP_COMMAND = "dns-server value ";
    public static final String GROUP_POLICY_DNS_SERVER_GROUP_NONE_COMMAND = "dns-server none";
    public static final String GROUP_POLICY_DHCP_SCOPE_COMMAND = "dhcp-network-scope ";
    public static final String GROUP_POLICY_SIMULTANEOUS_LOGIN_COMMAND = "vpn-simultaneous-logins ";
    /**
     * Shares its prefix with the alert-interval form on the next line; both take the number after
     * the trailing space.
     */
    public static final String GROUP_POLICY_VPN_IDLE_TIMEOUT_COMMAND = "vpn-idle-timeout ";
    public static final String GROUP_POLICY_VPN_IDLE_TIMEOUT_ALERT_INTERVAL_COMMAND = "vpn-idle-timeout alert-interval ";
    public static final String GROUP_POLICY_VPN_SESSION_TIMEOUT_COMMAND = "vpn-session-timeout ";
    public static final String GROUP_POLICY_VPN_SESSION_TIMEOUT_ALERT_INTERVAL_COMMAND = "vpn-session-timeout alert-interval ";
    public static final String GROUP_POLICY_IPV4_SPLIT_TUNNEL_COMMAND = "split-tunnel-policy ";
    public static final String GROUP_POLICY_IPV6_SPLIT_TUNNEL_COMMAND = "ipv6-split-tunnel-policy ";
    public static final String GROUP_POLICY_SPLIT_TUNNEL_ACL_COMMAND = "split-tunnel-network-list value ";
    public static final String GROUP_POLICY_DEFAULT_DOMAIN_COMMAND = "default-domain value ";
    /**
     * Unlike the other none forms this one ends with a space.
     */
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
    public static final String GROUP_POLICY_CLIENT_FIREWALL_ACL_IN_COMMAND = "client-firewall req cisco-integrated acl-in ";
    /**
     * Spaces on both sides because it sits between two ACL names: the acl-in fragment plus A plus
     * this plus B gives client-firewall req cisco-integrated acl-in A acl-out B.
     */
    public static final String GROUP_POLICY_CLIENT_FIREWALL_ACL_OUT_COMMAN = " acl-out ";
    /**
     * Same text as MSIE_PROXY_SERVER_VALUE below.
     */
    public static final String GROUP_POLICY_PROXY_COMMAND = "msie-proxy server value ";
    public static final String GROUP_POLICY_PROXY_METHOD_COMMAND = "msie-proxy method ";
    public static final String GROUP_POLICY_VPN_TRAFFIC_FILTER_COMMAND = "vpn-filter value ";
    public static final String GROUP_POLICY_VPN_TRAFFIC_FILTER_NONE_COMMAND = "vpn-filter none";
    public static final String GROUP_POLICY_ANYCONNECT_PROFILE_COMMAND = "anyconnect profiles value ";
    /**
     * Not a command but a suffix appended to a name, e.g. corp becomes corp|splitAcl.
     */
    public static final String SPLIT_TUNNEL_ACL_NAME_SUFFIX = "|splitAcl";
    /**
     * Spaces on both sides so it can sit between two words.
     */
    public static final String TYPE = " type ";
    public static final String USER = "user";
    public static final String GROUP_POLICY_ANYCONNECT_PROFILE_NONE_COMMAND = "anyconnect profiles none";
    /**
     * Takes a profile name after the trailing space, unlike
     * GROUP_POLICY_ANYCONNECT_PROFILE_NONE_COMMAND, which stands alone.
     */
    public static final String GROUP_POLICY_NO_ANYCONNECT_PROFILE_COMMAND = "no anyconnect profiles ";
    public static final String ANYCONNECT_ENABLE_DTLS_ENABLE_COMMAND = "anyconnect ssl dtls enable";
    public static final String ANYCONNECT_ENABLE_DTLS_DISABLE_COMMAND = "anyconnect ssl dtls none";
    public static final String ANYCONNECT_SSL_COMPRESSION_COMMAND = "anyconnect ssl compression ";
    public static final String ANYCONNECT_DTLS_COMPRESSION_ENABLE_COMMAND = "anyconnect dtls compression lzs";
    public static final String ANYCONNECT_DTLS_COMPRESSION_NONE_COMMAND = "anyconnect dtls compression none";
    /**
     * Takes the rekey time after the space; the method variant on the next line takes the method
     * name instead.
     */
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
    public static final String MSIE_PROXY_LOCAL_BYPASS_ENABLE = "msie-proxy local-bypass enable";
    public static final String MSIE_PROXY_EXCEPT_LIST_VALUE = "msie-proxy except-list value ";
    public static final String MSIE_PROXY_EXCEPT_LIST_NONE = "msie-proxy except-list none";
    public static final String MSIE_PROXY_SERVER_VALUE = "msie-proxy server value ";
    /**
     * Complete negated commands, used without any value appended; the next two lines are the same
     * kind.
     */
    public static final String NO_MSIE_PROXY_SERVER = "no msie-proxy method use-server";
    public static final String NO_MSIE_PROXY_EXCEPT_LIST = "no msie-proxy except-list";
    public static final String NO_MSIE_PROXY_LOCAL_BYPASS_ENABLE = "no msie-proxy local-bypass enable";
    public static final String MSIE_PROXY_METHOD_USE_SERVER = "msie-proxy method use-server";
    public static final String MSIE_PROXY_METHOD_AUTO_DETECT = "msie-proxy method auto-detect";
    public static final String MSIE_PROXY_METHOD_NO_PROXY = "msie-proxy method no-proxy";
    public static final String MSIE_PROXY_METHOD_NO_MODIFY = "msie-proxy method no-modify";
    /**
     * A full command with no trailing space, sent as is.
     */
    public static final String VPN_TUNNEL_PROTOCOL_COMMAND = "vpn-tunnel-protocol ssl-client";
    /**
     * Followed by a pool name; the IPv6 form on the next line adds ipv6 before local.
     */
    public static final String NO_IP_POOL_COMMAND = "no ip local pool ";
    public static final String NO_IP6_POOL_COMMAND = "no ipv6 local pool ";
    /**
     * Same text as GROUP_POLICY_DHCP_SCOPE_COMMAND.
     */
    public static final String DHCP_SCOPE_COMMAND = "dhcp-network-scope ";
}
