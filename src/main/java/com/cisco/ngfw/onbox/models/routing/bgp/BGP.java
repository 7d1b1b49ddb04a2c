/*
 * Describes one BGP process as a template-backed routing-protocol entity: an AS number, an
 * optional router ID and per-family IPv4 and IPv6 settings. The address-family objects are checked
 * in cascade through @Valid. A linked BGPGeneralSettings object and an inherited-router-ID flag
 * are excluded from JSON in both directions, so they are reachable only through their getters and
 * setters. The AS number and router ID use the same patterns as BGPGeneralSettings.
 */
package com.cisco.ngfw.onbox.models.routing.bgp;

import com.cisco.ngfw.onbox.annotations.IP;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.Template;
import com.cisco.ngfw.onbox.models.routing.RoutingProtocol;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv4;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv6;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

@Template(name = "BGP" , category = "Routing")
public class BGP extends RoutingProtocol {

    /**
     * Kept out of JSON input and output; it points to a separate RoutingProtocol that has its own
     * AS number and router ID.
     */
    @JsonIgnore
    private BGPGeneralSettings bgpGeneralSettings;

    @NotNull(message = "VAL.nullValue")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^(([1-9]\\d{0,8}|[1-3]\\d{1,9}|4([0-1]\\d{8}|2([0-8]\\d{7}|9([0-3]\\d{6}|4([0-8]\\d{5}|9([0-5]\\d{4}|6([0-6]\\d{3}|7([0-1]\\d{2}|2([0-8]\\d{1}|9[0-5]{1})))))))))$)|(^(?:(?:(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{1,3}|[1-9]))\\.(?:(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{1,3}|\\d)))$)",
            message = "VAL.invalidSmartCliStringValuePatternAnnotation|${validatedValue}|")
    @JsonPropertyDescription("Unique Autonomous number that enables bgp process. Valid values for autonomous number are from 1-4294967295 and 1.0-XX.YY.")
    private String asNumber;

    @IP(allowMulticast = false, allowRD = false, allowLoopback = false)
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "(?:(?:\\d|[1-9]\\d{1,2}|2[0-4]\\d|25[0-5])\\.){3}(?:\\d|[1-9]\\d{1,2}|2[0-4]\\d|25[0-5])", message = "VAL.invalidIpv4Address")
    @JsonPropertyDescription("Represents a fixed router ID for the local BGP routing process.")
    private String routerId;

    @Valid
    @JsonPropertyDescription("An instance of type AFIPv4 that represents the address family configuration to configure a routing session using standard IPv4 address prefixes")
    private AFIPv4 addressFamilyIPv4;

    /**
     * Same cascade rule as the IPv4 family: validated when present, null allowed.
     */
    @Valid
    @JsonPropertyDescription("An instance of type AFIPv6 that represents the address family configuration to configure a routing session using standard IPv6 address prefixes")
    private AFIPv6 addressFamilyIPv6;

    /**
     * Boxed and ignored by JSON, so it stays null until setInheritedRouterIdFlag is called.
     */
    @JsonIgnore
    private Boolean inheritedRouterIdFlag;

    public String getAsNumber() {
        return asNumber;
    }

    public void setAsNumber(String asNumber) {
        this.asNumber = asNumber;
    }

    public AFIPv4 getAddressFamilyIPv4() {
        return addressFamilyIPv4;
    }

    public void setAddressFamilyIPv4(AFIPv4 addressFamilyIPv4) {
        this.addressFamilyIPv4 = addressFamilyIPv4;
    }

    public AFIPv6 getAddressFamilyIPv6() {
        return addressFamilyIPv6;
    }

    public void setAddressFamilyIPv6(AFIPv6 addressFamilyIPv6) {
        this.addressFamilyIPv6 = addressFamilyIPv6;
    }

    public BGPGeneralSettings getBgpGeneralSettings() {
        return bgpGeneralSettings;
    }

    public void setBgpGeneralSettings(BGPGeneralSettings bgpGeneralSettings) {
        this.bgpGeneralSettings = bgpGeneralSettings;
    }

    public String getRouterId() {
        return routerId;
    }

    public void setRouterId(String routerId) {
        this.routerId = routerId;
    }

    public Boolean getInheritedRouterIdFlag() {
        return inheritedRouterIdFlag;
    }

    public void setInheritedRouterIdFlag(Boolean inheritedRouterIdFlag) {
        this.inheritedRouterIdFlag = inheritedRouterIdFlag;
    }
}
