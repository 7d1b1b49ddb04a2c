/*
 * Holds the settings of a remote-access VPN group policy as a configuration entity, and can
 * compare two such policies. Many string and number fields carry validation constraints. Fields
 * start with defaults, and the collection fields start as empty sorted or hash sets. Plain getters
 * and setters hand out and store the objects themselves, not copies. Four of the nested enums pair
 * each constant with a string returned by xmlValue. The static isGPsAreEqual walks a fixed subset
 * of fields in order, using three private helpers that treat two nulls as equal, and stops at the
 * first difference.
 */
package com.cisco.ngfw.onbox.models.vpn.ravpn;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml.WhiteListType;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.acl.ExtendedAccessList;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServer;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServerGroup;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectClientProfile;
import com.cisco.ngfw.onbox.models.vpn.ServerHostAndPort;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.Range;

/**
 * The RA VPN group policy
 *
 */
public class RaVpnGroupPolicy extends ConfigEntity {

    /**
     * The banner may be up to 3998 characters and must hold no semicolon or HTML. Its "[^;]"
     * pattern also matches line breaks, so a multi-line banner passes, unlike the fields below
     * that use the "(?!;)." form. These checks run only when a Bean Validation validator is
     * applied to the object, and the Pattern, Length and Range checks accept a null value.
     */
    @Pattern(regexp = "^[^;]*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType=WhiteListType.NONE, message="VAL.shouldNotContainHTML")
    @Length(max = 3998, message = "VAL.BannerTooLong")
    private String banner;

    /**
     * This field has no constraint and no default, so the group is null until set; isGPsAreEqual
     * treats a null group on both sides as equal.
     */
    private DNSServerGroup dnsServerGroup;

    /**
     * The "^((?!;).)*$" pattern rejects any semicolon. Because "." does not match a line
     * terminator without the DOTALL flag, it also rejects a value containing a newline. Example:
     * "corp.local" passes, while "a;b" and "a\nb" fail.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType=WhiteListType.NONE, message="VAL.shouldNotContainHTML")
    private String defaultDomainName;

    /**
     * Zero is allowed here, unlike the timeouts below, whose minimum is 1; the default is 3.
     */
    @Range(min = 0, max = Integer.MAX_VALUE, message = "VAL.invalidRange")
    private Integer simultaneousLoginPerUser = 3;

    /**
     * Unlike its neighbours, this timeout has no default and stays null unless set, which the
     * range check accepts; set values must lie from 1 to 4473924.
     */
    @Range(min = 1, max = 4473924, message = "VAL.invalidRange")
    private Integer maxConnectionTimeout;

    /**
     * Both alert intervals share the range 1 to 30 and default to 1.
     */
    @Range(min = 1, max = 30, message = "VAL.invalidRange")
    private Integer maxConnectionTimeAlertInterval = 1;

    /**
     * Allowed from 1 to 35791394; the default is 30.
     */
    @Range(min = 1, max = 35791394 , message = "VAL.invalidRange")
    private Integer vpnIdleTimeout = 30;

    @Range(min = 1, max = 30, message = "VAL.invalidRange")
    private Integer vpnIdleTimeoutAlertInterval = 1;

    /**
     * The address pools and split tunnel networks are TreeSets without a comparator. Elements are
     * therefore ordered and de-duplicated by their natural ordering (compareTo), not by equals,
     * and TreeSet throws ClassCastException for an element that has no natural ordering.
     */
    private SortedSet<NetworkObject> ipv4LocalAddressPool = new TreeSet<>();

    private SortedSet<NetworkObject> ipv6LocalAddressPool = new TreeSet<>();

    /**
     * A single network object with no default; it is null until set.
     */
    private NetworkObject dhcpScope;

    /**
     * Both IP families default to TUNNEL_ALL. isGPsAreEqual compares these two fields with ==,
     * which is exact for enum constants and also treats two nulls as equal.
     */
    private TunnelSettingEnum ipv4SplitTunnelSetting = TunnelSettingEnum.TUNNEL_ALL;

    private TunnelSettingEnum ipv6SplitTunnelSetting = TunnelSettingEnum.TUNNEL_ALL;

    // ----------------------------------------------
    // split Tunnel Networks

    private SortedSet<NetworkObject> ipv4SplitTunnelNetworks = new TreeSet<>();

    private SortedSet<NetworkObject> ipv6SplitTunnelNetworks = new TreeSet<>();

    // ---------------------------------------------
    // split dns request policy

    private SplitDnsRequestPolicyType splitDNSRequestPolicy = SplitDnsRequestPolicyType.USE_SPLIT_TUNNEL_SETTING;

    /**
     * Starts as the empty string rather than null, and uses the same no-semicolon, single-line
     * pattern as defaultDomainName.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType=WhiteListType.NONE, message="VAL.shouldNotContainHTML")
    private String splitDNSDomainList = "";

    // ---------------------------------------------
    /** 
     * SCEP forwarding URL 
     * e.g.: 
     * https://www.example.com/certsrv/mscep/mscep.dll/
    */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType=WhiteListType.NONE, message="VAL.shouldNotContainHTML")
    private String scepForwardingUrl;
    
    /**
     * The Boolean.FALSE and Boolean.TRUE constants used for these primitive flags are unboxed at
     * initialisation, so each flag simply starts false or true and can never be null.
     */
    private boolean enablePeriodicClientCertAuthentication = Boolean.FALSE;

    /**
     * Carries no range constraint, unlike the timeout fields; the default is 1.
     */
    private Integer periodicClientCertAuthenticationInterval = 1;

    private boolean enableDTLS = Boolean.FALSE;

    private boolean enableDTLSCompression = Boolean.FALSE;

    /**
     * Defaults to DISABLED, whose xmlValue is "disabled".
     */
    private SSLCompressionEnum sslCompression = SSLCompressionEnum.DISABLED;

    private boolean enableSSLrekey = Boolean.FALSE;

    /**
     * Defaults to NEW_TUNNEL; this enum carries no config string, so only its constant name is
     * available.
     */
    private RekeyMethodEnum rekeyMethod = RekeyMethodEnum.NEW_TUNNEL;

    /**
     * The default is 4, with no range check.
     */
    private Integer rekeyInterval = 4;

    private boolean ignoreDFBit = Boolean.FALSE;

    private boolean bypassUnsupportProtocol = Boolean.FALSE;

    /** range(: 576 to 1462) */
    @Range(min = 576, max = 1462, message = "VAL.invalidRange")
    private Integer mtuSize = 1406;

    /**
     * Starts true, as do the keep-alive flag and both DPD flags below.
     */
    private boolean useAlwaysOnVPNSettingInProfile = Boolean.TRUE;

    private boolean enableKeepAliveMessages = Boolean.TRUE;

    /**
     * The keep-alive and DPD intervals default to 20, 30 and 30 and have no range constraint, so
     * this class accepts any Integer for them, including null.
     */
    private Integer keepAliveMessageInterval = 20;

    private boolean enableGatewayDPD = Boolean.TRUE;

    private Integer gatewayDPDInterval = 30;

    private boolean enableClientDPD = Boolean.TRUE;

    private Integer clientDPDInterval = 30;

    /**
     * Also a TreeSet. isGPsAreEqual compares this set with a size check plus containsAll.
     */
    private SortedSet<AnyConnectClientProfile> clientProfiles = new TreeSet<>();

    private boolean keepInstallerOnClient = Boolean.TRUE;

    /**
     * The three access lists have no default and stay null until set; none of them takes part in
     * isGPsAreEqual.
     */
    private ExtendedAccessList vpnTrafficFilterACL;

    private boolean enableRestrictVPNToVLAN = Boolean.FALSE;

    /**
     * The VLAN id is stored apart from its enable flag and has no range check; nothing in this
     * class ties the two together.
     */
    private Integer restrictVPNToVLANId;

    private ExtendedAccessList clientFirewallPrivateNetworkRules;

    private ExtendedAccessList clientFirewallPublicNetworkRules;

    /**
     * Starts as NO_MODIFY, whose xmlValue is "no-modify".
     */
    private BrowserProxyTypeEnum browserProxyType = BrowserProxyTypeEnum.NO_MODIFY;

    private ServerHostAndPort proxy;

    /**
     * Also a TreeSet, so ServerHostAndPort elements are ordered and de-duplicated by their natural
     * ordering.
     */
    private SortedSet<ServerHostAndPort> proxyExceptions = new TreeSet<>();

    /**
     * Unlike the other collections, this is a HashSet, so insertion order is not kept; membership
     * follows enum identity.
     */
    private Set<EnabledAnyConnectModules> enabledAnyConnectModules = new HashSet<>();

    //--------------------- Getters and Setters ---------------------------

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public DNSServerGroup getDnsServerGroup() {
        return dnsServerGroup;
    }

    public void setDnsServerGroup(DNSServerGroup dnsServerGroup) {
        this.dnsServerGroup = dnsServerGroup;
    }

    public String getDefaultDomainName() {
        return defaultDomainName;
    }

    public void setDefaultDomainName(String defaultDomainName) {
        this.defaultDomainName = defaultDomainName;
    }

    public Integer getSimultaneousLoginPerUser() {
        return simultaneousLoginPerUser;
    }

    public void setSimultaneousLoginPerUser(Integer simultaneousLoginPerUser) {
        this.simultaneousLoginPerUser = simultaneousLoginPerUser;
    }

    public Integer getMaxConnectionTimeout() {
        return maxConnectionTimeout;
    }

    public void setMaxConnectionTimeout(Integer maxConnectionTimeout) {
        this.maxConnectionTimeout = maxConnectionTimeout;
    }

    public Integer getMaxConnectionTimeAlertInterval() {
        return maxConnectionTimeAlertInterval;
    }

    public void setMaxConnectionTimeAlertInterval(Integer maxConnectionTimeAlertInterval) {
        this.maxConnectionTimeAlertInterval = maxConnectionTimeAlertInterval;
    }

    public Integer getVpnIdleTimeout() {
        return vpnIdleTimeout;
    }

    public void setVpnIdleTimeout(Integer vpnIdleTimeout) {
        this.vpnIdleTimeout = vpnIdleTimeout;
    }

    public Integer getVpnIdleTimeoutAlertInterval() {
        return vpnIdleTimeoutAlertInterval;
    }

    public void setVpnIdleTimeoutAlertInterval(Integer vpnIdleTimeoutAlertInterval) {
        this.vpnIdleTimeoutAlertInterval = vpnIdleTimeoutAlertInterval;
    }

    /**
     * Returns the live set, not a copy, so changes made through it change this policy.
     */
    public SortedSet<NetworkObject> getIpv4LocalAddressPool() {
        return ipv4LocalAddressPool;
    }

    /**
     * Stores the given set as is, including null. A set passed in with its own comparator keeps
     * that ordering.
     */
    public void setIpv4LocalAddressPool(SortedSet<NetworkObject> ipv4LocalAddressPool) {
        this.ipv4LocalAddressPool = ipv4LocalAddressPool;
    }

    public SortedSet<NetworkObject> getIpv6LocalAddressPool() {
        return ipv6LocalAddressPool;
    }

    public void setIpv6LocalAddressPool(SortedSet<NetworkObject> ipv6LocalAddressPool) {
        this.ipv6LocalAddressPool = ipv6LocalAddressPool;
    }

    public NetworkObject getDhcpScope() {
        return dhcpScope;
    }

    public void setDhcpScope(NetworkObject dhcpScope) {
        this.dhcpScope = dhcpScope;
    }

    public TunnelSettingEnum getIpv4SplitTunnelSetting() {
        return ipv4SplitTunnelSetting;
    }

    public void setIpv4SplitTunnelSetting(TunnelSettingEnum ipv4SplitTunnelSetting) {
        this.ipv4SplitTunnelSetting = ipv4SplitTunnelSetting;
    }
    
    public TunnelSettingEnum getIpv6SplitTunnelSetting() {
        return ipv6SplitTunnelSetting;
    }

    public void setIpv6SplitTunnelSetting(TunnelSettingEnum ipv6SplitTunnelSetting) {
        this.ipv6SplitTunnelSetting = ipv6SplitTunnelSetting;
    }

    public SplitDnsRequestPolicyType getSplitDNSRequestPolicy() {
        return splitDNSRequestPolicy;
    }

    public void setSplitDNSRequestPolicy(SplitDnsRequestPolicyType splitDNSRequestPolicy) {
        this.splitDNSRequestPolicy = splitDNSRequestPolicy;
    }

    public String getSplitDNSDomainList() {
        return splitDNSDomainList;
    }

    public void setSplitDNSDomainList(String splitDNSDomainList) {
        this.splitDNSDomainList = splitDNSDomainList;
    }

    public String getScepForwardingUrl() {
        return this.scepForwardingUrl;
    }

    public void setScepForwardingUrl(String scepForwardingUrl) {
        this.scepForwardingUrl = scepForwardingUrl;
    }

    public boolean getIsEnablePeriodicClientCertAuthentication() {
        return enablePeriodicClientCertAuthentication;
    }

    public void setEnablePeriodicClientCertAuthentication(boolean enablePeriodicClientCertAuthentication) {
        this.enablePeriodicClientCertAuthentication = enablePeriodicClientCertAuthentication;
    }

    public Integer getPeriodicClientCertAuthenticationInterval() {
        return periodicClientCertAuthenticationInterval;
    }

    public void setPeriodicClientCertAuthenticationInterval(Integer periodicClientCertAuthenticationInterval) {
        this.periodicClientCertAuthenticationInterval = periodicClientCertAuthenticationInterval;
    }

    public boolean isEnableDTLS() {
        return enableDTLS;
    }

    public void setEnableDTLS(boolean enableDTLS) {
        this.enableDTLS = enableDTLS;
    }

    public boolean isEnableDTLSCompression() {
        return enableDTLSCompression;
    }

    public void setEnableDTLSCompression(boolean enableDTLSCompression) {
        this.enableDTLSCompression = enableDTLSCompression;
    }

    public SSLCompressionEnum getSslCompression() {
        return sslCompression;
    }

    public void setSslCompression(SSLCompressionEnum sslCompression) {
        this.sslCompression = sslCompression;
    }

    public boolean isEnableSSLrekey() {
        return enableSSLrekey;
    }

    public void setEnableSSLrekey(boolean enableSSLrekey) {
        this.enableSSLrekey = enableSSLrekey;
    }

    public RekeyMethodEnum getRekeyMethod() {
        return rekeyMethod;
    }

    public void setRekeyMethod(RekeyMethodEnum rekeyMethod) {
        this.rekeyMethod = rekeyMethod;
    }

    public Integer getRekeyInterval() {
        return rekeyInterval;
    }

    public void setRekeyInterval(Integer rekeyInterval) {
        this.rekeyInterval = rekeyInterval;
    }

    public boolean isIgnoreDFBit() {
        return ignoreDFBit;
    }

    public void setIgnoreDFBit(boolean ignoreDFBit) {
        this.ignoreDFBit = ignoreDFBit;
    }

    public boolean isBypassUnsupportProtocol() {
        return bypassUnsupportProtocol;
    }

    public void setBypassUnsupportProtocol(boolean bypassUnsupportProtocol) {
        this.bypassUnsupportProtocol = bypassUnsupportProtocol;
    }

    public Integer getMtuSize() {
        return mtuSize;
    }

    public void setMtuSize(Integer mtuSize) {
        this.mtuSize = mtuSize;
    }

    public boolean getUseAlwaysOnVPNSettingInProfile() {
        return useAlwaysOnVPNSettingInProfile;
    }

    public void setUseAlwaysOnVPNSettingInProfile(boolean useAlwaysOnVPNSettingInProfile) {
        this.useAlwaysOnVPNSettingInProfile = useAlwaysOnVPNSettingInProfile;
    }

    public boolean getEnableKeepAliveMessages() {
        return enableKeepAliveMessages;
    }

    public void setEnableKeepAliveMessages(boolean enableKeepAliveMessages) {
        this.enableKeepAliveMessages = enableKeepAliveMessages;
    }

    public Integer getKeepAliveMessageInterval() {
        return keepAliveMessageInterval;
    }

    public void setKeepAliveMessageInterval(Integer keepAliveMessageInterval) {
        this.keepAliveMessageInterval = keepAliveMessageInterval;
    }

    public boolean getEnableGatewayDPD() {
        return enableGatewayDPD;
    }

    public void setEnableGatewayDPD(boolean enableGatewayDPD) {
        this.enableGatewayDPD = enableGatewayDPD;
    }

    public Integer getGatewayDPDInterval() {
        return gatewayDPDInterval;
    }

    public void setGatewayDPDInterval(Integer gatewayDPDInterval) {
        this.gatewayDPDInterval = gatewayDPDInterval;
    }

    public boolean getEnableClientDPD() {
        return enableClientDPD;
    }

    public void setEnableClientDPD(boolean enableClientDPD) {
        this.enableClientDPD = enableClientDPD;
    }

    public Integer getClientDPDInterval() {
        return clientDPDInterval;
    }

    public void setClientDPDInterval(Integer clientDPDInterval) {
        this.clientDPDInterval = clientDPDInterval;
    }

    public SortedSet<AnyConnectClientProfile> getClientProfiles() {
        return clientProfiles;
    }

    /**
     * Accepts null. isGPsAreEqual then treats this policy's profiles as differing from any
     * non-null set and equal to another null.
     */
    public void setClientProfiles(SortedSet<AnyConnectClientProfile> clientProfiles) {
        this.clientProfiles = clientProfiles;
    }

    public boolean isKeepInstallerOnClient() {
        return keepInstallerOnClient;
    }

    public void setKeepInstallerOnClient(boolean keepInstallerOnClient) {
        this.keepInstallerOnClient = keepInstallerOnClient;
    }

    public ExtendedAccessList getVpnTrafficFilterACL() {
        return vpnTrafficFilterACL;
    }

    public void setVpnTrafficFilterACL(ExtendedAccessList vpnTrafficFilterACL) {
        this.vpnTrafficFilterACL = vpnTrafficFilterACL;
    }

    public boolean getEnableRestrictVPNToVLAN() {
        return enableRestrictVPNToVLAN;
    }

    public void setEnableRestrictVPNToVLAN(boolean enableRestrictVPNToVLAN) {
        this.enableRestrictVPNToVLAN = enableRestrictVPNToVLAN;
    }

    public Integer getRestrictVPNToVLANId() {
        return restrictVPNToVLANId;
    }

    public void setRestrictVPNToVLANId(Integer restrictVPNToVLANId) {
        this.restrictVPNToVLANId = restrictVPNToVLANId;
    }

    public ExtendedAccessList getClientFirewallPrivateNetworkRules() {
        return clientFirewallPrivateNetworkRules;
    }

    public void setClientFirewallPrivateNetworkRules(ExtendedAccessList clientFirewallPrivateNetworkRules) {
        this.clientFirewallPrivateNetworkRules = clientFirewallPrivateNetworkRules;
    }

    public ExtendedAccessList getClientFirewallPublicNetworkRules() {
        return clientFirewallPublicNetworkRules;
    }

    public void setClientFirewallPublicNetworkRules(ExtendedAccessList clientFirewallPublicNetworkRules) {
        this.clientFirewallPublicNetworkRules = clientFirewallPublicNetworkRules;
    }

    public BrowserProxyTypeEnum getBrowserProxyType() {
        return browserProxyType;
    }

    public void setBrowserProxyType(BrowserProxyTypeEnum browserProxyType) {
        this.browserProxyType = browserProxyType;
    }

    public ServerHostAndPort getProxy() {
        return proxy;
    }

    public void setProxy(ServerHostAndPort proxy) {
        this.proxy = proxy;
    }

    public SortedSet<ServerHostAndPort> getProxyExceptions() {
        return proxyExceptions;
    }

    public void setProxyExceptions(SortedSet<ServerHostAndPort> proxyExceptions) {
        this.proxyExceptions = proxyExceptions;
    }

    public SortedSet<NetworkObject> getIpv4SplitTunnelNetworks() {
        return ipv4SplitTunnelNetworks;
    }

    public void setIpv4SplitTunnelNetworks(SortedSet<NetworkObject> ipv4SplitTunnelNetworks) {
        this.ipv4SplitTunnelNetworks = ipv4SplitTunnelNetworks;
    }

    public SortedSet<NetworkObject> getIpv6SplitTunnelNetworks() {
        return ipv6SplitTunnelNetworks;
    }

    public void setIpv6SplitTunnelNetworks(SortedSet<NetworkObject> ipv6SplitTunnelNetworks) {
        this.ipv6SplitTunnelNetworks = ipv6SplitTunnelNetworks;
    }

    public Set<EnabledAnyConnectModules> getEnabledAnyConnectModules() {
        return enabledAnyConnectModules;
    }

    public void setEnabledAnyConnectModules(Set<EnabledAnyConnectModules> enabledAnyConnectModules) {
        this.enabledAnyConnectModules = enabledAnyConnectModules;
    }

    // -------------------------Enums-----------------------------------

    public enum TunnelSettingEnum {
        /**
         * The first three constants map to lowercase strings; the last two use their own constant
         * names as the string.
         */
        TUNNEL_ALL("tunnelall"),
        TUNNEL_SPECIFIED("tunnelspecified"),
        EXCLUDE_SPECIFIED_OVER_TUNNEL("excludespecified"),
        USE_SPLIT_TUNNEL_SETTING("USE_SPLIT_TUNNEL_SETTING"),
        TUNNEL_SPECIFIED_DOMAINS("TUNNEL_SPECIFIED_DOMAINS");

        private final String value;

        TunnelSettingEnum(String configValue) {
            this.value = configValue;
        }

        /**
         * Returns the string fixed at construction, e.g. EXCLUDE_SPECIFIED_OVER_TUNNEL gives
         * "excludespecified".
         */
        public String xmlValue() {
            return this.value;
        }

    }

    /**
     * Maps each compression choice to a lowercase string; for example, LZS gives "lzs".
     */
    public enum SSLCompressionEnum {
        DISABLED("disabled"),
        DEFLATE("deflate"),
        LZS("lzs");

        private final String value;

        SSLCompressionEnum(String configValue) {
            this.value = configValue;
        }

        public String xmlValue() {
            return this.value;
        }

    }

    /**
     * Carries no string, unlike the enums around it.
     */
    public enum RekeyMethodEnum {
        NEW_TUNNEL,
        EXISTING_TUNNEL
    }

    /**
     * Its three constant names also appear in TunnelSettingEnum. The two are separate types, and
     * this class offers no conversion between them.
     */
    public enum SplitDnsRequestPolicyType {
        USE_SPLIT_TUNNEL_SETTING,
        TUNNEL_ALL,
        TUNNEL_SPECIFIED_DOMAINS
    }

    /**
     * The strings use hyphens; for example, AUTO_DETECT gives "auto-detect".
     */
    public enum BrowserProxyTypeEnum {
        NO_PROXY("no-proxy"),
        NO_MODIFY("no-modify"),
        AUTO_DETECT("auto-detect"),
        USE_SERVER("use-server");

        private final String value;

        BrowserProxyTypeEnum(String configValue) {
            this.value = configValue;
        }

        public String xmlValue() {
            return this.value;
        }
    }

    /**
     * Several strings differ from the constant names, e.g. START_BEFORE_LOGIN gives "vpngina" and
     * NETWORK_ACCESS_MANAGER gives "nam", so xmlValue, not name(), yields them.
     */
    public enum EnabledAnyConnectModules {
        ANY_CONNECT_CLIENT_PROFILE("user"),
        WEB_SECURITY("websecurity"),
        FEEDBACK("feedback"),
        DART("dart"),
        AMP_ENABLER("ampenabler"),
        UMBRELLA("umbrella"),
        ISE_POSTURE("iseposture"),
        NETWORK_ACCESS_MANAGER("nam"),
        NETWORK_VISIBILITY("nvm"),
        START_BEFORE_LOGIN("vpngina");

        private String value;

        EnabledAnyConnectModules(String xmlValue) {
            this.value = xmlValue;
        }

        /**
         * Returns the string stored by the constructor, the only place in this class that assigns
         * it.
         */
        public String xmlValue() {
            return this.value;
        }
    }

    /**
     * Compares only these fields: banner, default domain name, the connection and idle timeouts
     * with their alert intervals, logins per user, both split tunnel settings, the client profiles
     * and the DNS servers; all other fields are ignored. If either argument is null, the body is
     * skipped and the result is true, even when only one is null. Each step runs only while the
     * result is still true. Example: banners "Hi" and "Hi" match, but default domains null and
     * "corp" do not, so the result is false and no later field is read.
     */
    public static boolean isGPsAreEqual(RaVpnGroupPolicy grp1, RaVpnGroupPolicy grp2) {
        // Starts true, so a null argument or a run of matching fields returns true.
        boolean isEquals = Boolean.TRUE;
        if ((grp1 != null) && (grp2 != null)) {
            String grp1Banner = grp1.getBanner();
            String grp2Banner = grp2.getBanner();
            isEquals = isStringPropertyEquals(grp1Banner, grp2Banner);

            if (isEquals) {
                String defaultDomainGrp1 = grp1.getDefaultDomainName();
                String defaultDomainGrp2 = grp2.getDefaultDomainName();
                isEquals = isStringPropertyEquals(defaultDomainGrp1, defaultDomainGrp2);
            }

            if (isEquals) {
                Integer maxConnTimeout1 = grp1.getMaxConnectionTimeout();
                Integer maxConnTimeout2 = grp2.getMaxConnectionTimeout();
                isEquals = isIntPropertyEquals(maxConnTimeout1, maxConnTimeout2);
            }

            if (isEquals) {
                Integer connectionTimeAndInterval1 = grp1.getMaxConnectionTimeAlertInterval();
                Integer connectionTimeAndInterval2 = grp2.getMaxConnectionTimeAlertInterval();
                Integer connectionIdleTime1 = grp1.getVpnIdleTimeout();
                Integer connectionIdleTime2 = grp2.getVpnIdleTimeout();
                Integer connectionIdleAlertInterval1 = grp1.getVpnIdleTimeoutAlertInterval();
                Integer connectionIdleAlertInterval2 = grp2.getVpnIdleTimeoutAlertInterval();
                Integer loginPerUser1 = grp1.getSimultaneousLoginPerUser();
                Integer loginPerUser2 = grp2.getSimultaneousLoginPerUser();

                // The && chain stops at its first false operand; for example, differing idle
                // timeouts skip the login and tunnel checks.
                isEquals = isIntPropertyEquals(connectionTimeAndInterval1, connectionTimeAndInterval2) &&
                        isIntPropertyEquals(connectionIdleTime1, connectionIdleTime2) &&
                        isIntPropertyEquals(connectionIdleAlertInterval1, connectionIdleAlertInterval2) &&
                        isIntPropertyEquals(loginPerUser1, loginPerUser2) &&
                        (grp1.getIpv4SplitTunnelSetting() == grp2.getIpv4SplitTunnelSetting()) &&
                        (grp1.getIpv6SplitTunnelSetting() == grp2.getIpv6SplitTunnelSetting());
            }

            // compare the client profiles of both groups
            if (isEquals) {
                SortedSet<AnyConnectClientProfile> clientProfileSet1 = grp1.getClientProfiles();
                SortedSet<AnyConnectClientProfile> clientProfileSet2 = grp2.getClientProfiles();
                // Two null sets count as equal, and one null set as different. Two non-null sets
                // must have the same size, and the first must contain every element of the second.
                if (clientProfileSet1 != null && clientProfileSet2 != null) {
                    if (clientProfileSet1.size() != clientProfileSet2.size()) {
                        isEquals = Boolean.FALSE;
                    } else {
                        // With equal sizes, containsAll in one direction is enough for sets, since
                        // they hold no duplicates: n distinct members of set 2, all found in a set
                        // 1 of size n, give the same members. For a TreeSet, contains judges
                        // membership by the set's ordering, not by equals.
                        isEquals = isConfigEntitySetEquals(clientProfileSet1, clientProfileSet2);
                    }
                } else if (clientProfileSet1 != null || clientProfileSet2 != null) {
                    isEquals = Boolean.FALSE;
                }
            }

            // compare the DNS servers of both groups
            if (isEquals) {
                DNSServerGroup dnsGrp1 = grp1.getDnsServerGroup();
                DNSServerGroup dnsGrp2 = grp2.getDnsServerGroup();
                // The same null rules apply at two levels: first to the DNS server groups, then to
                // their server lists.
                if (dnsGrp1 != null && dnsGrp2 != null) {
                    List<DNSServer> dnsServers1 = dnsGrp1.getDnsServers();
                    List<DNSServer> dnsServers2 = dnsGrp2.getDnsServers();
                    if (dnsServers1 != null && dnsServers2 != null) {
                        if (dnsServers1.size() != dnsServers2.size()) {
                            isEquals = Boolean.FALSE;
                        } else {
                            // Only membership is checked, so order does not matter: lists [a, b]
                            // and [b, a] compare equal.
                            isEquals =  isConfigEntitySetEquals (dnsServers1, dnsServers2);
                        }
                    } else if (dnsServers1 != null || dnsServers2 != null) {
                        isEquals = Boolean.FALSE;
                    }
                } else if (dnsGrp1 != null || dnsGrp2 != null) {
                    isEquals = Boolean.FALSE;
                }
            }
        }
        return isEquals;
    }

    /**
     * Returns whether entitySet1 contains every element of entitySet2, judged by entitySet1's own
     * contains. It does not check the reverse direction, which is why both callers compare sizes
     * first.
     */
    private static boolean isConfigEntitySetEquals(Collection<? extends Entity> entitySet1, Collection<? extends Entity> entitySet2) {
        return entitySet1.containsAll(entitySet2);
    }

    /**
     * Null-safe equality: two nulls are equal, one null is not, and two strings are compared with
     * equals, so case matters ("Corp" differs from "corp").
     */
    private static boolean isStringPropertyEquals(String val1, String val2) {
        boolean isEquals = Boolean.TRUE;
        if (val1 != null && val2 != null) {
            isEquals = val1.equals(val2);
        } else if (val1 != null || val2 != null) {
            isEquals = Boolean.FALSE;
        }
        return isEquals;
    }

    /**
     * Applies the same null rules to Integers. equals compares values, so two Integer objects
     * holding 300 match even though == on them can be false outside the small cached range.
     */
    private static boolean isIntPropertyEquals(Integer val1, Integer val2) {
        Boolean isEqual = Boolean.TRUE;
        if (val1 != null && val2 != null) {
            isEqual = val1.equals(val2);
        } else if (val1 != null || val2 != null) {
            isEqual = Boolean.FALSE;
        }
        return isEqual;
    }

}
