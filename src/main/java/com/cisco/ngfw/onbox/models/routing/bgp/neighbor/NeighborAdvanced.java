package com.cisco.ngfw.onbox.models.routing.bgp.neighbor;

import com.cisco.ngfw.onbox.annotations.SecretLength;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.cli.Secret;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

/**
 * This class is used for configuring the advance options of neighbor BGP.
 *
 */
public class NeighborAdvanced extends NestedEntity {


    /**
     * SecretLength caps the secret at 25 characters, reported under the BGP neighbor password key;
     * a null secret is not rejected by any annotation here.
     */
    @JsonPropertyDescription("An instance of type Secret that enables Message Digest 5 (MD5) authentication on a TCP connection between two BGP peers.")
    @SecretLength(maxLength = 25, message = "VAL.invalidBGPNeighborPasswordLength")
    private Secret neighborSecret;

    /**
     * Valid cascades checks into whichever NeighborHops subtype is held, such as the multihop
     * bounds of 1 to 255; a null value skips them.
     */
    @Valid
    @JsonPropertyDescription("Represents either  neighborTtlSecurityHops or maxHopCount and disableConnectedCheck. maxHopCount: Accept and attempt BGP connections to external peers residing on networks that are not directly connected. disableConnectedCheck: Disable connection verification to establish an eBGP peering session with a single-hop peer that uses a loopback interfaceneighborTtlSecurityHops: Secure a BGP peering session and configures the maximum number of hops that separate two external BGP (eBGP) peers.")
    private NeighborHops neighborHops;

    /**
     * With min and max both 4, the only accepted non-null value is 4; null is also accepted since
     * there is no NotNull.
     */
    @Range(min = 4, max = 4, message = "VAL.notInRange|{min}|{max}")
    @JsonPropertyDescription("Specifies the BGP version number. Valid value is 4. The default is to use Version 4.")
    private Integer neighborVersion;

    /**
     * Boolean fields here default to false and carry NotNull, so only an explicit null is
     * rejected.
     */
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("If true, enables router as the next hop for a BGP-speaking neighbor or peer group. Default value is false")
    private Boolean nextHopSelf = Boolean.FALSE;

    /**
     * Range is inclusive, so 0 and 65535 both pass; null means no weight is given.
     */
    @Range(min = 0, max = 65535, message = "VAL.notInRange|{min}|{max}")
    @JsonPropertyDescription("Assign a weight to a neighbor connection. Valid range is from 0 to 65535.")
    private Integer neighborWeight;

    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("Specifies that communities attributes should be sent to a BGP neighbor.If true, standard communities are sent to neighbors. Default value is false.")
    private Boolean sendCommunity = Boolean.FALSE;

    /**
     * Valid only validates the nested object when present; a null connection mode passes.
     */
    @Valid
    @JsonPropertyDescription("An instance of type NeighborTransportConnectionMode that enables TCP transport session option for a BGP session. Type of connection can be active or passive.")
    private NeighborTransportConnectionMode neighborTransportConnectionMode;

    @Valid
    @JsonPropertyDescription("An instance of type NeighborTransportPathMTUDiscovery that enables TCP transport path maximum transmission unit (MTU) discovery. TCP path MTU discovery is enabled by default.")
    private NeighborTransportPathMTUDiscovery neighborTransportPathMTUDiscovery;


    /**
     * This method returns the MD5 password configured for the neighbor.
     *
     * @return Secret
     */
    public Secret getNeighborSecret() {
        return neighborSecret;
    }

    /**
     * This method is used to set the MD5 password for the neighbor.
     *
     * @param neighborSecret
     */
    public void setNeighborSecret(Secret neighborSecret) {
        this.neighborSecret = neighborSecret;
    }

    /**
     * This method returns the configured neighbor hops value for BGP.
     *
     * @return NeighborHops
     */
    public NeighborHops getNeighborHops() {
        return neighborHops;
    }

    /**
     * This method is used to set the configured neighbor hops value for BGP.
     *
     * @param neighborHops
     */
    public void setNeighborHops(NeighborHops neighborHops) {
        this.neighborHops = neighborHops;
    }

    /**
     * This method returns the configured neighbor version for BGP
     *
     * @return Integer
     */
    public Integer getNeighborVersion() {
        return neighborVersion;
    }

    /**
     * This method is used to set the neighbor version for BGP
     *
     * @param neighborVersion
     */
    public void setNeighborVersion(Integer neighborVersion) {
        this.neighborVersion = neighborVersion;
    }

    /**
     * This method returns the TCP transport session option.
     *
     * @return NeighborTransportConnectionMode
     */
    public NeighborTransportConnectionMode getNeighborTransportConnectionMode() {
        return neighborTransportConnectionMode;
    }

    /**
     * This method is used to set the transport session option
     *
     * @param neighborTransportConnectionMode
     */
    public void setNeighborTransportConnectionMode(NeighborTransportConnectionMode neighborTransportConnectionMode) {
        this.neighborTransportConnectionMode = neighborTransportConnectionMode;
    }

    /**
     * This method returns the TCP transport PathMTUDiscovery for a BGP session.
     *
     * @return neighborTransportPathMTUDiscovery
     */
    public NeighborTransportPathMTUDiscovery getNeighborTransportPathMTUDiscovery() {
        return neighborTransportPathMTUDiscovery;
    }

    /**
     * This method is used to set the PathMTUDiscovery value.
     *
     * @param neighborTransportPathMTUDiscovery
     */
    public void setNeighborTransportPathMTUDiscovery(NeighborTransportPathMTUDiscovery neighborTransportPathMTUDiscovery) {
        this.neighborTransportPathMTUDiscovery = neighborTransportPathMTUDiscovery;
    }

    /**
     * This method is used to check whether the nexthopself is enabled or not.
     *
     * @return Boolean
     */
    public Boolean getNextHopSelf() {
        return nextHopSelf;
    }

    /**
     * This method is used to enable or disable nexthopself
     *
     * @param nextHopSelf
     */
    public void setNextHopSelf(Boolean nextHopSelf) {
        this.nextHopSelf = nextHopSelf;
    }

    /**
     * This method returns the configured neighborWeight value.
     *
     * @return Integer
     */
    public Integer getNeighborWeight() {
        return neighborWeight;
    }

    /**
     * This method is used to set the neighborWeight value.
     *
     * @param neighborWeight
     */
    public void setNeighborWeight(Integer neighborWeight) {
        this.neighborWeight = neighborWeight;
    }

    /**
     * This method returns the send-community is enabled or not for BGP.
     *
     * @return Boolean
     */
    public Boolean getSendCommunity() {
        return sendCommunity;
    }

    /**
     * This method is used to enable or disable the send-community
     *
     * @param sendCommunity
     */
    public void setSendCommunity(Boolean sendCommunity) {
        this.sendCommunity = sendCommunity;
    }
}
