package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ActionInfo;
import com.cisco.ngfw.onbox.annotations.IP;
import com.cisco.ngfw.onbox.annotations.IPAddressRange;
import com.cisco.ngfw.onbox.annotations.IPNetmask;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;
import org.neo4j.ogm.annotation.Transient;

/**
 * Users may only read and update the single management address record; creating or deleting one is
 * blocked, so the record always exists once provisioned.
 */
@ActionInfo(blockedUserActions = {ActionInfo.ModelAction.CREATE, ActionInfo.ModelAction.DELETE})
public class ManagementIP extends ManagementEntity implements SaveAndApply {

    // Both address families default to STATIC until a caller or constructor switches them to DHCP.
    ipMode ipv4Mode = ipMode.STATIC;
    // Multicast, loopback and the excluded ranges are rejected here, but a null address passes
    // this check, so nothing here forces an address when the mode is STATIC.
    @IP(allowMulticast = false, allowRD = false, allowLoopback = false)
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    String ipv4Address;

    @IPNetmask
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    String ipv4NetMask;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @IP(allowMulticast = false, allowRD = false, allowLoopback = false)
    String ipv4Gateway;
    ipMode ipv6Mode = ipMode.STATIC;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @IP(allowMulticast = false, allowRD = false, allowLoopback = false)
    String ipv6Address;
    // Carries no validation annotation, so any integer or null is accepted at this layer.
    Integer ipv6Prefix;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @IP(allowMulticast = false, allowRD = false, allowLoopback = false)
    String ipv6Gateway;
    // The @NotNull is redundant on a primitive int; the range rule still applies, and the field
    // starts at 1500, the top of the allowed 68..1500.
    @NotNull
    @Range(min = 68, max = 1500, message = "VAL.mgmtMtuInvalidRange")
    private int mtu = 1500;
    // Defaults to true, so a record built with the no-argument constructor has the DHCP server
    // turned on.
    private java.lang.Boolean dhcpServerEnabled = true;

    // Null is explicitly allowed and is the default, so an enabled DHCP server with no pool passes
    // validation.
    @IPAddressRange(allowNull = true)
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String dhcpServerAddressPool = null;

    // Not persisted to the graph store; it holds runtime state only and is null until set after
    // loading.
    @Transient
    private LinkState linkState;
    // Only this annotation forbids null; the constructors still accept a null value for it.
    @NotNull
    private Boolean routeInternally = true;

    /* ----- Config Getters Setters ------ */

    public LinkState getLinkState() {
        return linkState;
    }

    public void setLinkState(LinkState linkState) {
        this.linkState = linkState;
    }

    public ManagementIP() {

    }

    // Leaves mtu at its default of 1500; use the overload below to set it.
    public ManagementIP(ipMode ipv4Mode, String ipAddress, String netMask,
                        String gateway, ipMode ip6Mode, String ip6addr, Integer ip6prefix, String ip6gw,
                        java.lang.Boolean dhcpServerEnabled,
                        String dhcpServerAddressPool,
                        Boolean routeInternally) {
        this.ipv4Mode = ipv4Mode;
        this.ipv4Address = ipAddress;
        this.ipv4NetMask = netMask;
        this.ipv4Gateway = gateway;
        this.ipv6Mode = ip6Mode;
        this.ipv6Address = ip6addr;
        this.ipv6Prefix = ip6prefix;
        this.ipv6Gateway = ip6gw;
        this.dhcpServerEnabled = dhcpServerEnabled;
        this.dhcpServerAddressPool = dhcpServerAddressPool;
        this.routeInternally = routeInternally;
    }

    // Delegates first so every address field is assigned before mtu, which is the only extra
    // value.
    public ManagementIP(ipMode ipv4Mode, String ipAddress, String netMask, String gateway, ipMode ip6Mode,
                        String ip6addr, Integer ip6prefix, String ip6gw,
                        java.lang.Boolean dhcpServerEnabled,
                        String dhcpServerAddressPool,
                        Boolean routeInternally,
                        int mtu) {
        this(ipv4Mode, ipAddress, netMask, gateway, ip6Mode, ip6addr, ip6prefix, ip6gw, dhcpServerEnabled, dhcpServerAddressPool, routeInternally);
        this.mtu = mtu;
    }


    /**
     * Enums to indicate whether IP is configured statically or using DHCP.
     */
    public enum ipMode {
        /**
         * The lowercase string is stored in the constant, but nothing shown here reads it back.
         */
        STATIC("static"),
        DHCP("dhcp");

        private final String value;

        ipMode(String val) {
            value = val;
        }

    }

    /**
     * Get the ipv4NetMask configured for the ManagementIP
     *
     * @return ipv4NetMask
     */
    public String getIpv4NetMask() {
        return ipv4NetMask;
    }

    /**
     * Set netMask for the ManagementIP
     *
     * @param netMask
     */
    public void setIpv4NetMask(String netMask) {
        this.ipv4NetMask = netMask;
    }

    /**
     * Get the ipv4Gateway configured for the ManagementIP
     *
     * @return ipv4Gateway
     */
    public String getIpv4Gateway() {
        return ipv4Gateway;
    }

    /**
     * Set gateway for the ManagementIP
     *
     * @param gateway
     */
    public void setIpv4Gateway(String gateway) {
        this.ipv4Gateway = gateway;
    }


    /**
     * Get the ipAddress configured for the ManagementIP
     *
     * @return ipAddress
     */
    public String getIpv4Address() {
        return ipv4Address;
    }

    /**
     * Set ipAddress for the ManagementIP
     *
     * @param ipAddress
     */
    public void setIpv4Address(String ipAddress) {
        this.ipv4Address = ipAddress;
    }

    /**
     * Get ipMode which indicates if the Management IP is configured statically or using DHCP
     *
     * @return ipMode which indicates if the Management IP is configured statically or using DHCP
     */
    public ipMode getIpv4Mode() {
        return ipv4Mode;
    }

    /**
     * Set ipv4Mode which indicates if the Management IP is configured statically or using DHCP
     *
     * @param ipv4mode
     */
    public void setIpv4Mode(ipMode ipv4mode) {
        this.ipv4Mode = ipv4mode;
    }


    /**
     * Get the ip6address configured for the ManagementIP
     *
     * @return ip6addr
     */
    public String getIpv6Address() {
        return ipv6Address;
    }

    /**
     * Set ip6address for the ManagementIP
     *
     * @param ip6addr
     */
    public void setIpv6Address(String ip6addr) {
        this.ipv6Address = ip6addr;
    }

    /**
     * Get the ip6prefix configured for the ManagementIP
     *
     * @return ip6prefix
     */
    public Integer getIpv6Prefix() {
        return ipv6Prefix;
    }

    /**
     * Set ip6Pefix for the ManagementIP
     *
     * @param ip6prefix
     */
    public void setIpv6Prefix(Integer ip6prefix) {
        this.ipv6Prefix = ip6prefix;
    }

    /**
     * Get the ip6gateway configured for the ManagementIP
     *
     * @return ip6gw
     */
    public String getIpv6Gateway() {
        return ipv6Gateway;
    }

    /**
     * Set ip6Gateway for the ManagementIP
     *
     * @param ip6gw
     */
    public void setIpv6Gateway(String ip6gw) {
        this.ipv6Gateway = ip6gw;
    }

    /**
     * Get ip6Mode which indicates if the Management IPv6 is configured statically or using DHCPv6
     *
     * @return ip6mode
     */
    public ipMode getIpv6Mode() {
        return ipv6Mode;
    }

    /**
     * Set ip6Mode which indicates if the Management IPv6 is configured statically or using DHCPv6
     *
     * @param ipv6mode
     */
    public void setIpv6Mode(ipMode ipv6mode) {
        this.ipv6Mode = ipv6mode;
    }

    // Accessor names use a lowercase "d" after get/set; any bean-property mapping keyed on these
    // names depends on that exact spelling.
    public java.lang.Boolean getdhcpServerEnabled() {
        return dhcpServerEnabled;
    }

    public void setdhcpServerEnabled(java.lang.Boolean dhcpServerEnabled) {
        this.dhcpServerEnabled = dhcpServerEnabled;
    }

    public String getdhcpServerAddressPool() {
        return dhcpServerAddressPool;
    }

    public void setdhcpServerAddressPool(String dhcpServerAddressPool) {
        this.dhcpServerAddressPool = dhcpServerAddressPool;
    }

    public Boolean getRouteInternally() {
        return routeInternally;
    }

    public void setRouteInternally(Boolean routeInternally) {
        this.routeInternally = routeInternally;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }
}
