/*
 * Lists the attribute names that an LDAP attribute mapping may target, and each constant carries
 * the exact string that the configuration output uses. The string is fixed when the constant is
 * built and is read back through xmlValue. Constant names are upper-case identifiers, while the
 * stored strings keep their own mixed case and hyphens, so one cannot stand in for the other.
 */
package com.cisco.ngfw.onbox.models.vpn.ravpn;

/**
 * LdapAttributeMapping.ciscoName holds one of these constants and must not be null.
 */
public enum CiscoLdapAttributeName {
    ACCESS_HOURS("Access-Hours"),
    ALLOW_NETWORK_EXTENSION_MODE("Allow-Network-Extension-Mode "),
    AUTH_SERVICE_TYPE("Auth-Service-Type"),
    AUTHENTICATED_USER_IDLE_TIMEOUT("Authenticated-User-Idle-Timeout"),
    AUTHORIZATION_REQUIRED("Authorization-Required"),
    AUTHORIZATION_TYPE("Authorization-Type"),
    BANNER1("Banner1"),
    BANNER2("Banner2"),
    CISCO_AV_PAIR("Cisco-AV-Pair"),
    CISCO_IP_PHONE_BYPASS("Cisco-IP-Phone-Bypass"),
    CISCO_LEAP_BYPASS("Cisco-LEAP-Bypass"),
    CLIENT_BYPASS_PROTOCOL("Client-Bypass-Protocol "),
    CLIENT_INTERCEPT_DHCP_CONFIGURE_MSG("Client-Intercept-DHCP-Configure-Msg"),
    CLIENT_TYPE_VERSION_LIMITING("Client-Type-Version-Limiting"),
    CONFIDENCE_INTERVAL("Confidence-Interval"),
    DHCP_NETWORK_SCOPE("DHCP-Network-Scope"),
    DN_FIELD("DN-Field"),
    DISABLE_ALWAYS_ON_VPN("Disable-Always-On-VPN"),
    FIREWALL_ACL_IN("Firewall-ACL-In"),
    FIREWALL_ACL_OUT("Firewall-ACL-Out"),
    GATEWAY_FQDN("GATEWAY-FQDN"),
    GROUP_POLICY("Group-Policy"),
    IE_PROXY_BYPASS_LOCAL("IE-Proxy-Bypass-Local"),
    IE_PROXY_EXCEPTION_LIST("IE-Proxy-Exception-List"),
    IE_PROXY_METHOD("IE-Proxy-Method"),
    IE_PROXY_SERVER("IE-Proxy-Server"),
    IETF_RADIUS_CLASS("IETF-Radius-Class"),
    IETF_RADIUS_FILTER_ID("IETF-Radius-Filter-Id"),
    IETF_RADIUS_FRAMED_IP_ADDRESS("IETF-Radius-Framed-IP-Address"),
    IETF_RADIUS_FRAMED_IP_NETMASK("IETF-Radius-Framed-IP-Netmask"),
    IETF_RADIUS_IPV6_PREFIX("IETF-Radius-IPv6-Prefix"),
    IETF_RADIUS_IDLE_TIMEOUT("IETF-Radius-Idle-Timeout"),
    IETF_RADIUS_INTERFACE_ID("IETF-Radius-Interface-Id"),
    IETF_RADIUS_SERVICE_TYPE("IETF-Radius-Service-Type"),
    IETF_RADIUS_SESSION_TIMEOUT("IETF-Radius-Session-Timeout"),
    /**
     * This constant's name mixes case, but like every other constant its value is the hyphenated
     * string, so callers still need xmlValue to get it.
     */
    IKE_DPD_Retry_Interval("IKE-DPD-Retry-Interval"),
    IKE_KEEP_ALIVES("IKE-Keep-Alives"),
    IPSEC_ALLOW_PASSWD_STORE("IPSec-Allow-Passwd-Store"),
    IPSEC_AUTH_ON_REKEY("IPSec-Auth-On-Rekey"),
    IPSEC_AUTHENTICATION("IPSec-Authentication"),
    IPSEC_BACKUP_SERVER_LIST("IPSec-Backup-Server-List"),
    IPSEC_BACKUP_SERVERS("IPSec-Backup-Servers"),
    IPSEC_CLIENT_FIREWALL_FILTER_NAME("IPSec-Client-Firewall-Filter-Name"),
    IPSEC_CLIENT_FIREWALL_FILTER_OPTIONAL("IPSec-Client-Firewall-Filter-Optional"),
    IPSEC_DEFAULT_DOMAIN("IPSec-Default-Domain"),
    IPSEC_EXTENDED_AUTH_ON_REKEY("IPSec-Extended-Auth-On-Rekey"),
    IPSEC_IKE_PEER_ID_CHECK("IPSec-IKE-Peer-ID-Check"),
    IPSEC_IP_COMPRESSION("IPSec-IP-Compression"),
    IPSEC_IPV6_SPLIT_TUNNELING_POLICY("IPSec-IPv6-Split-Tunneling-Policy"),
    IPSEC_MODE_CONFIG("IPSec-Mode-Config"),
    IPSEC_OVER_UDP("IPSec-Over-UDP"),
    IPSEC_OVER_UDP_PORT("IPSec-Over-UDP-Port"),
    IPSEC_REQUIRED_CLIENT_FIREWALL_CAPABILITY("IPSec-Required-Client-Firewall-Capability"),
    IPSEC_SPLIT_DNS_NAMES("IPSec-Split-DNS-Names"),
    IPSEC_SPLIT_TUNNEL_ALL_DNS("IPSec-Split-Tunnel-All-DNS"),
    IPSEC_SPLIT_TUNNEL_LIST("IPSec-Split-Tunnel-List"),
    IPSEC_SPLIT_TUNNELING_POLICY("IPSec-Split-Tunneling-Policy"),
    IPSEC_TUNNEL_TYPE("IPSec-Tunnel-Type"),
    IPSEC_USER_GROUP_LOCK("IPSec-User-Group-Lock"),
    IPV6_PRIMARY_DNS("IPv6-Primary-DNS"),
    IPV6_SECONDARY_DNS("IPv6-Secondary-DNS"),
    L2TP_ENCRYPTION("L2TP-Encryption"),
    L2TP_MPPC_COMPRESSION("L2TP-MPPC-Compression"),
    MS_CLIENT_SUBNET_MASK("MS-Client-Subnet-Mask"),
    PFS_REQUIRED("PFS-Required"),
    PPTP_ENCRYPTION("PPTP-Encryption"),
    PPTP_MPPC_COMPRESSION("PPTP-MPPC-Compression"),
    WEBVPN_VLAN("WebVPN-VLAN");

    /**
     * The constructor sets this once and nothing changes it afterwards, so each constant always
     * yields the same string.
     */
    private final String value;

    /**
     * Runs once per constant when the enum is initialised; enum constructors are private whether
     * or not the modifier is written.
     */
    private CiscoLdapAttributeName(final String value) {
        this.value = value;
    }

    /**
     * Returns the stored string rather than name(), so BANNER1 gives Banner1 and GATEWAY_FQDN
     * gives GATEWAY-FQDN. Enum.valueOf matches only constant names, so turning such a string back
     * into a constant means looping over values() and comparing xmlValue.
     */
    public String xmlValue() {
        return this.value;
    }
}
