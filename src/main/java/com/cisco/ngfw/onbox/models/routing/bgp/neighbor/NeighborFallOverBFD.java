package com.cisco.ngfw.onbox.models.routing.bgp.neighbor;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

/**
 * This class is used define fall-over.
 *
 */
public class NeighborFallOverBFD extends NestedEntity {

    /**
     * Defaults to false so NotNull passes without input.
     */
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("If true, enables BFD support for fall-over. Default value is false.")
    private Boolean fallOverBFD = Boolean.FALSE;

    /**
     * Not required, so null is accepted even when fallOverBFD is true.
     */
    @JsonPropertyDescription("Enables BGP to monitor the peering session of a specified neighbor for adjacency changes and to deactivate the peering session.")
    private NeighborFallOverBFDOption neighborFallOverBFDOption;

    /**
     * This method returns whether the fallOverBFD option is enabled.
     *
     * @return
     */
    public Boolean getFallOverBFD() {
        return fallOverBFD;
    }

    /**
     * This method is used to configure the fallOverBFD option.
     *
     * @param fallOverBFD
     */
    public void setFallOverBFD(Boolean fallOverBFD) {
        this.fallOverBFD = fallOverBFD;
    }

    /**
     * This method returns the BFD option, single or multihop
     *
     * @return NeighborFallOverBFDOption
     */
    public NeighborFallOverBFDOption getNeighborFallOverBFDOption() {
        return neighborFallOverBFDOption;
    }

    /**
     * This method is used to set BFD for single or multihop
     *
     * @param neighborFallOverBFDOption
     */
    public void setNeighborFallOverBFDOption(NeighborFallOverBFDOption neighborFallOverBFDOption) {
        this.neighborFallOverBFDOption = neighborFallOverBFDOption;
    }



}
