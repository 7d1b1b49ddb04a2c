/*
 * Wraps one graceful-restart disable flag for a BGP neighbor, defaulting to false.
 */
package com.cisco.ngfw.onbox.models.routing.bgp.neighbor;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

public class NeighborHAMode extends NestedEntity {

    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("If true, specifies if the Neighbor HA graceful restart is disabled. Default value is false")
    private Boolean disable = false;

    public Boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

}
