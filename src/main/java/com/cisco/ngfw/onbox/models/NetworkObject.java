package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * Object model of the network object.
 */
@EOTypeInfo(eoType = "NetworkObject")
public class NetworkObject extends NetworkObjectBase implements ExportToSqlite, SecurityIntelligenceNetwork {
    /**
     * network object's sub type
     */
    @NotNull
    private NetworkObjectType subType;

    /**
     * host / subnet ipv4/ipv6/fqdn
     */
    @NotNull
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String value;

    /**
     * whether this network object is system defined; system defined objects are not user editable.
     */
    private Boolean isSystemDefined = Boolean.FALSE;

    /**
     * Left null until read; the getter fills in a default for FQDN objects.
     */
    private FQDNDNSResolution dnsResolution = null;

    /**
     * id of the fqdn entry; its getter is ignored in JSON.
     */
    protected Long fqdnId;

    /**
     * The derived address forms below are left out of JSON and must be kept consistent with value
     * by whoever sets them.
     */
    @JsonIgnore
    private String ipAddress;  //network addr in ipv4/ipv6 or fqdn or * (0.0.0.0/0 or 0/0)

    @JsonIgnore
    private String subnetCIDRFormat; // For subtype of host and network, eg: 1.1.1.0/24, ipv6 addr/prefixLen, For subtype of fqdn, and range, null

    @JsonIgnore
    private String subnetDottedFormat;

    @JsonIgnore
    private Boolean isIPV4 = Boolean.FALSE;

    public String getSubnetCIDRFormat() {
        return subnetCIDRFormat;
    }

    public void setSubnetCIDRFormat(String subnetCIDRFormat) {
        this.subnetCIDRFormat = subnetCIDRFormat;
    }

    public String getSubnetDottedFormat() {
        return subnetDottedFormat;
    }

    public void setSubnetDottedFormat(String subnetDottedFormat) {
        this.subnetDottedFormat = subnetDottedFormat;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Boolean getIsIPV4() {
        return isIPV4;
    }

    public void setIsIPV4(Boolean isIPV4) {
        this.isIPV4 = isIPV4;
    }

    /**
     * Sets whether this object is System Defined
     *
     * @param isSystemDefined boolean to be set
     */
    public void setIsSystemDefined(Boolean isSystemDefined) {
        this.isSystemDefined = isSystemDefined;
    }

    /**
     * getIsSystemDefined
     *
     * @return boolean is SystemDefined.
     */
    public Boolean getIsSystemDefined() {
        return isSystemDefined;
    }

    /**
     * Unboxes the flag, so a null isSystemDefined throws NullPointerException here.
     */
    @Override
    public boolean userEditable() {
        return !isSystemDefined;
    }

    public NetworkObjectType getSubType() {
        return subType;
    }

    /**
     * get value of the network object
     *
     * @return value
     */
    public String getValue() {
        return this.value;
    }

    /**
     * set value of the network object
     *
     * @param value
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * set sub type
     *
     * @param subType
     * @throws IllegalArgumentException
     */
    public void setSubType(NetworkObjectType subType) throws IllegalArgumentException {
        this.subType = subType;
    }

    /**
     * Query for DnsResolution. For FQDN type, defaults IPV4_AND_IPV6 when not set.
     * @return DnsResolution.
     */
    public FQDNDNSResolution getDnsResolution() {
        // This getter writes the field: the first read of an FQDN object with no resolution stores
        // IPV4_AND_IPV6. Objects of other subtypes keep null.
        if (this.subType == NetworkObjectType.FQDN  && this.dnsResolution == null) {
            this.dnsResolution = FQDNDNSResolution.IPV4_AND_IPV6;
        }
        return this.dnsResolution;
    }
    /**
     * set dns resolution type
     *
     * @param dnsResolution
     * @throws IllegalArgumentException
     */
    public void setDnsResolution(FQDNDNSResolution dnsResolution) throws IllegalArgumentException  {
        this.dnsResolution = dnsResolution;
    }

    /**
     * Get fqdn entry id.
     *
     * @return the fqdn id
     */
    @JsonIgnore
    public Long getFqdnId() {
        return fqdnId;
    }

    public void setFqdnId(Long fqdnId) {
        this.fqdnId = fqdnId;
    }

    @Override
    public String toString() {
        // Appended with no separator, so the value runs straight on from the parent's text.
        return super.toString() + value;
    }

    /**
     * Check whether current object could be deployed to Lina only.
     *
     * @return true if current object could be deployed to Lina only; false otherwise.
     */
    @Override
    public boolean eligibleForLinaOnlyDeployment() {
        // Every network object, of any subtype, reports itself eligible.
        return true;
    }
}
