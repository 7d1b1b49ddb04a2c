/*
 * Groups a neighbor's route-advertisement settings: update interval, conditional advertise maps,
 * default-route origination and private-AS removal. All constraints are annotations. The list
 * getter returns the live list, so edits through it change this entity.
 */
package com.cisco.ngfw.onbox.models.routing.bgp.neighbor;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

public class NeighborRoutes extends NestedEntity {

    /**
     * Optional; null skips the check and 0 is accepted as the lower bound. For example, 30 passes
     * and 601 fails.
     */
    @Range(min = 0, max = 600, message = "VAL.notInRange|{min}|{max}")
    @JsonPropertyDescription("Sets the minimum interval between the sending of BGP routing updates. Valid values are from 0 to 600.")
    private Integer advertisementInterval;

    @Valid
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("Represents  neighbor advertise-maps for BGP conditional advertisement feature. The condition is defined by a route map called non-exist-map for conditions that do not exist or by a route map called exist-map for conditions that do exist.")
    private List<NeighborAdvertiseMap> neighborAdvertiseMaps = new ArrayList<>();

    /**
     * Optional; its constraints run only when an object is set.
     */
    @Valid
    @JsonPropertyDescription("An instance of type NeighborDefaultOriginate that allows a BGP speaker (the local router) to send the default route 0.0.0.0 to a neighbor for use as a default route.")
    private NeighborDefaultOriginate neighborDefaultOriginate;

    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("If true, removes private autonomous system numbers from outbound routing updates. Default value is false.")
    private Boolean removePrivateAs = Boolean.FALSE;

    public Integer getAdvertisementInterval() {
        return advertisementInterval;
    }

    public void setAdvertisementInterval(Integer advertisementInterval) {
        this.advertisementInterval = advertisementInterval;
    }

    public List<NeighborAdvertiseMap> getNeighborAdvertiseMaps() {
        return neighborAdvertiseMaps;
    }

    public void setNeighborAdvertiseMaps(List<NeighborAdvertiseMap> neighborAdvertiseMaps) {
        this.neighborAdvertiseMaps = neighborAdvertiseMaps;
    }

    public Boolean getRemovePrivateAs() {
        return removePrivateAs;
    }

    public void setRemovePrivateAs(Boolean removePrivateAs) {
        this.removePrivateAs = removePrivateAs;
    }

    public NeighborDefaultOriginate getNeighborDefaultOriginate() {
        return neighborDefaultOriginate;
    }

    public void setNeighborDefaultOriginate(NeighborDefaultOriginate neighborDefaultOriginate) {
        this.neighborDefaultOriginate = neighborDefaultOriginate;
    }
}
