package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ApiHttpFilterKeys;
import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

@EOTypeInfo(eoType = "NetworkObject")
@ApiHttpFilterKeys({"name", "subtype"})
public class NetworkObject extends NetworkObjectBase implements ExportToSqlite, SecurityIntelligenceNetwork {
    // Required on every object; getDnsResolution checks it against FQDN.
    @NotNull(message = "VAL.nullValue")
    private NetworkObjectType subType;

    @NotNull(message = "VAL.nullValue")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String value;

    private Boolean isSystemDefined = false;

    // Left null so that the getter can pick a default only for FQDN objects.
    private FQDNDNSResolution dnsResolution = null;    // applied for FQDN, default value will be null

    protected Long fqdnId;  // unique id per nw object

    // The following derived address fields are excluded from JSON and are set from the value by
    // other code.
    @JsonIgnore
    private String ipAddress;

    @JsonIgnore
    private String subnetCIDRFormat;

    @JsonIgnore
    private String subnetDottedFormat;

    // Defaults to false, so an object is treated as IPv6 until it is set to IPv4.
    @JsonIgnore
    private Boolean isIPV4 = false; //by default we take as v6

    /**
     * get Subnet CIDR Format (IP Prefix)
     *
     * @return the Subnet CIDR Format
     */
    public String getSubnetCIDRFormat() {
        return subnetCIDRFormat;
    }

    /**
     * set Subnet in CIDR Format(IP prefix)
     *
     * @param subnetCIDRFormat Subnet in CIDR Format to be derived
     */
    public void setSubnetCIDRFormat(String subnetCIDRFormat) {
        this.subnetCIDRFormat = subnetCIDRFormat;
    }

    /**
     * get Subnet Dotted Format (IP Mask)
     *
     * @return the Subnet Dotted Format
     */
    public String getSubnetDottedFormat() {
        return subnetDottedFormat;
    }

    /**
     * set Subnet in Dotted Format (IP Mask)
     *
     * @param subnetDottedFormat Subnet in Dotted Format to be derived
     */
    public void setSubnetDottedFormat(String subnetDottedFormat) {
        this.subnetDottedFormat = subnetDottedFormat;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * set IPAddress Network corresponding to value attribute
     *
     * @param ipAddress IP Address to be derived from network
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * is V4 Network corresponding to value attribute of the network
     *
     * @return the Network is V4 or V6
     */
    public Boolean getIsIPV4() {
        return isIPV4;
    }

    /**
     * set if V4 Network corresponding to value attribute of the network
     *
     * @param isV4 whether the Network is V4 or V6
     */
    public void setIsIPV4(Boolean isV4) {
        this.isIPV4 = isV4;
    }

    /**
     * @param isSystemDefined
     *            set if the object is system defined(default) or user defined.
     */
    public void setIsSystemDefined(Boolean isSystemDefined) {
        this.isSystemDefined = isSystemDefined;
    }

    /**
     * @return if the object is system defined(default) or user defined
     */
    public Boolean getIsSystemDefined() {
        return isSystemDefined;
    }

    /**
     * @return true, if object is user editable , false otherwise
     */

    public boolean userEditable(){
        // Unboxes isSystemDefined, so a null passed to setIsSystemDefined makes this throw
        // NullPointerException.
        return !isSystemDefined;
    }

    public NetworkObjectType getSubType() {
        return subType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setSubType(NetworkObjectType subType) throws IllegalArgumentException {
        this.subType = subType;
    }

    /**
     * If subtype FQDN and dnsResolution not set, defaults to IPV4_AND_IPV6.
     *
     * @return DNSType
     */
    public FQDNDNSResolution getDnsResolution() {
        // Stores the default as well as returning it, so the first read fixes IPV4_AND_IPV6 on the
        // object; other subtypes keep null.
        if ((subType == NetworkObjectType.FQDN) && (dnsResolution == null)) {
            dnsResolution = FQDNDNSResolution.IPV4_AND_IPV6;
        }
        return dnsResolution;
    }

    public void setDnsResolution(FQDNDNSResolution dnsResolution) throws IllegalArgumentException {
        this.dnsResolution = dnsResolution;
    }

    // Kept out of JSON so the id can't be set through the API.
    @JsonIgnore
    public Long getFqdnId() {
        return fqdnId;
    }

    public void setFqdnId(Long fqdnId) {
        this.fqdnId = fqdnId;
    }

    public String toString() {
        // Appends the raw value with no separator after the base text.
        return super.toString() + this.value;
    }

    public boolean eligibleForLinaOnlyDeployment() {
        return true;
    }
}
