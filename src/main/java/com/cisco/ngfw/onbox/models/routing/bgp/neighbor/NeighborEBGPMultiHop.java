package com.cisco.ngfw.onbox.models.routing.bgp.neighbor;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

/**
 * This class models configuration of Neighbor EBGP Multihop.
 *
 */
public class NeighborEBGPMultiHop extends NeighborHops {

    /**
     * Defaults to 255, the top of the accepted 1 to 255 range, so a new instance validates without
     * setting it.
     */
    @Range(min = 1, max = 255, message = "VAL.notInRange|{min}|{max}")
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("Specifies time-to-live in the range from 1 to 255 hops. Default value is 255.")
    private Integer maxHopCount = 255;

    /**
     * Defaults to false so NotNull passes; only an explicit null fails.
     */
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("If true, disables connection verification to establish an eBGP peering session with a single-hop peer that uses a loopback interface. Default value is false")
    private Boolean disableConnectedCheck = Boolean.FALSE;

    /**
     * This method returns the max hop count.
     *
     * @return Integer
     */
    public Integer getMaxHopCount() {
        return maxHopCount;
    }

    /**
     * This method is used to set the max-hop count
     *
     * @param maxHopCount
     */
    public void setMaxHopCount(Integer maxHopCount) {
        this.maxHopCount = maxHopCount;
    }

    /**
     * This method returns whether the connected check is disabled.
     *
     * @return Boolean
     */
    public Boolean getDisableConnectedCheck() {
        return disableConnectedCheck;
    }

    /**
     * This method disables the connection verification to establish an eBGP peering session with a single-hop peer that uses a loopback interface.
     *
     * @param disableConnectedCheck
     */
    public void setDisableConnectedCheck(Boolean disableConnectedCheck) {
        this.disableConnectedCheck = disableConnectedCheck;
    }
}
