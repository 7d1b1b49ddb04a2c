/*
 * Holds the outside interface's addressing for the setup flow as a plain bean whose only checks
 * are the field annotations applied by bean validation. The interface UUID and hostname are
 * required, free of HTML and semicolons, and capped at 40 and 64 characters. Addresses and
 * gateways cascade validation and carry @IP with multicast, RD and loopback disallowed. Both DHCP
 * flags start true and must stay non-null; the static-route UUIDs start null and are optional.
 */
package com.cisco.ngfw.onbox.models.easysetup;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;
import com.cisco.ngfw.onbox.annotations.IP;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.CompositeEntity;
import com.cisco.ngfw.onbox.models.HAIPv4Address;
import com.cisco.ngfw.onbox.models.HAIPv6Address;
import com.cisco.ngfw.onbox.models.IPv4Address;
import com.cisco.ngfw.onbox.models.IPv6Address;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

/**
 * Entity that captures network configuration (IP, default gateway, hostname) for outside interface in easy setup path
 */
@ApiViewerIgnore
public class OutsideNetwork extends CompositeEntity
{
    /** interface uuid*/
    @NotNull
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Length(max = 40, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String interfaceUuid;

    /** IPv4 address of this interface */
    @Valid
    @IP(allowMulticast = false, allowRD = false, allowLoopback = false)
    private HAIPv4Address ipv4;

    /** IPv4 address of this interface's gateway */
    @Valid
    @IP(allowMulticast = false, allowRD = false, allowLoopback = false)
    private IPv4Address ipv4Gateway;

    /** flag the IPv4 assignment method used to assign to this interface**/
    @NotNull
    private Boolean ipv4DHCP = true;

    /** IPv6 address of this interface */
    @Valid
    @IP(allowMulticast = false, allowRD = false, allowLoopback = false)
    private HAIPv6Address ipv6;

    /** IPv6 address of this interface's gateway */
    @Valid
    @IP(allowMulticast = false, allowRD = false, allowLoopback = false)
    private IPv6Address ipv6Gateway;

    /** flag the IPv6 assignment method used to assign to this interface**/
    @NotNull
    private Boolean ipv6DHCP = true;
    
    /** ipv4 static route entity  */    
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    String ipv4StaticRouteEntityUuid = null;

    /** ipv6 static route entity  */    
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    String ipv6StaticRouteEntityUuid = null;

    /** hostname */
    @NotNull
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Length(max = 64, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String hostName;

    public String getInterfaceUuid()
    {
        return interfaceUuid;
    }

    /**
     * Stores the value unchecked; a null, over-40-character or semicolon-bearing UUID is caught
     * only when the object is validated.
     */
    public void setInterfaceUuid(String interfaceUuid)
    {
        this.interfaceUuid = interfaceUuid;
    }

    /**
     * Node address is an HAIPv4Address, while the gateway below is a plain IPv4Address.
     */
    public HAIPv4Address getIpv4() {
        return ipv4;
    }

    public void setIpv4(HAIPv4Address ipv4) {
        this.ipv4 = ipv4;
    }

    public IPv4Address getIpv4Gateway() {
        return ipv4Gateway;
    }

    public void setIpv4Gateway(IPv4Address ipv4Gateway) {
        this.ipv4Gateway = ipv4Gateway;
    }

    /**
     * Same split as IPv4: HAIPv6Address for the node, plain IPv6Address for the gateway.
     */
    public HAIPv6Address getIpv6() {
        return ipv6;
    }

    public void setIpv6(HAIPv6Address ipv6) {
        this.ipv6 = ipv6;
    }

    public IPv6Address getIpv6Gateway() {
        return ipv6Gateway;
    }

    public void setIpv6Gateway(IPv6Address ipv6Gateway) {
        this.ipv6Gateway = ipv6Gateway;
    }

    public String getHostName() {
        return hostName;
    }

    /**
     * Hostname must be non-null and at most 64 characters when validated; nothing is checked on
     * set.
     */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * Boxed flag, true on a new instance; unboxing it after a null was set throws
     * NullPointerException.
     */
    public Boolean getIpv4DHCP()
    {
        return ipv4DHCP;
    }

    public void setIpv4DHCP(Boolean ipv4Type)
    {
        this.ipv4DHCP = ipv4Type;
    }

    public Boolean getIpv6DHCP()
    {
        return ipv6DHCP;
    }

    /**
     * Same rule as the IPv4 flag: null is kept here and rejected only at validation.
     */
    public void setIpv6DHCP(Boolean ipv6Type)
    {
        this.ipv6DHCP = ipv6Type;
    }

    /**
     * Null by default and not required, so an absent route UUID passes validation; only semicolons
     * and HTML are rejected.
     */
    public String getIpv4StaticRouteEntityUuid()
    {
        return ipv4StaticRouteEntityUuid;
    }

    public void setIpv4StaticRouteEntityUuid(String ipv4StaticRouteEntityUuid)
    {
        this.ipv4StaticRouteEntityUuid = ipv4StaticRouteEntityUuid;
    }

    public String getIpv6StaticRouteEntityUuid()
    {
        return ipv6StaticRouteEntityUuid;
    }

    public void setIpv6StaticRouteEntityUuid(String ipv6StaticRouteEntityUuid)
    {
        this.ipv6StaticRouteEntityUuid = ipv6StaticRouteEntityUuid;
    }
    
}
