/*
 * Wraps one flag that disables TCP path MTU discovery for a neighbor. It defaults to false, so
 * @NotNull fails only when null is set explicitly.
 */
package com.cisco.ngfw.onbox.models.routing.bgp.neighbor;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

public class NeighborTransportPathMTUDiscovery extends NestedEntity {

    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("If true, disables TCP path MTU discovery. Default value is false")
    private Boolean disable = false;

    public Boolean getDisable() {
        return disable;
    }

    public void setDisable(Boolean disable) {
        this.disable = disable;
    }
}
