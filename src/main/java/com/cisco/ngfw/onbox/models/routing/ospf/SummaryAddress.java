package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.annotations.Match;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

/**
 * The {@link SummaryAddress} class contains configuration information for OSPFArea summary addresses.
 *
 */
public class SummaryAddress extends NestedEntity {

    /**
     * Bean Validation rejects a null network, and the Match rule accepts only an IPv4 network
     * object, so an IPv6 object fails with the onlyIPv4NetworkObjectsAllowed message key.
     */
    @NotNull
    @Match(protocol = Match.IPProtocol.IPV4, message = "VAL.onlyIPv4NetworkObjectsAllowed")
    @JsonPropertyDescription("The network object to use that acts as an aggregate address for OSPF")
    private NetworkObject summaryNetwork;

    /**
     * Defaults to true, so a summary built in code or deserialized without this field is
     * advertised. An explicit null from a client fails validation.
     */
    @NotNull
    @JsonPropertyDescription("If false, not advertised when translating OSPF type-7 LSA. Default is true")
    private Boolean advertise = true;

    /**
     * The upper bound 4294967295 is the largest unsigned 32-bit value, which is why a Long holds
     * it and not an Integer. The field has no lower bound, and null passes because Range ignores
     * null.
     */
    @Range(max = 4294967295L)
    @JsonPropertyDescription("A number to tag the summarized address. Ranges from 0 to 4294967295")
    private Long tagNumber;

    /**
     * This is a getter method for {@link #summaryNetwork}, which is the
     * NetworkObject summaryNetwork, which is to be used as an aggregate address for OSPF.
     * @return NetworkObject summaryNetwork.
     */
    public NetworkObject getSummaryNetwork() {
        return summaryNetwork;
    }

    /**
     * This is a setter method for {@link #summaryNetwork}, which is the
     * NetworkObject summaryNetwork, which is to be used as an aggregate address for OSPF.
     * @param summaryNetwork NetworkObject to be set for summaryNetwork
     */
    public void setSummaryNetwork(NetworkObject summaryNetwork) {
        this.summaryNetwork = summaryNetwork;
    }

    /**
     * This is a getter method for {@link #advertise}, which if false, is not advertised when
     * translating OSPF type-7 LSA.
     * @return Boolean advertise.
     */
    public Boolean getAdvertise() {
        return advertise;
    }

    /**
     * This is a setter method for {@link #advertise}, which if false, is not advertised when
     * translating OSPF type-7 LSA.
     * @param advertise, Boolean to be set for advertise.
     */
    public void setAdvertise(Boolean advertise) {
        this.advertise = advertise;
    }

    /**
     * This is a getter method for {@link #tagNumber}, which is a number to tag the summarized
     * address.
     * @return Long tagNumber.
     */
    public Long getTagNumber() {
        return tagNumber;
    }

    /**
     * This is a setter method for {@link #tagNumber}, which is a number to tag the summarized
     * address.
     * @param tagNumber, Long to be set for tagNumber.
     */
    public void setTagNumber(Long tagNumber) {
        this.tagNumber = tagNumber;
    }
}
