/*
 * Holds the administrative distances applied to external, internal and local BGP routes, each a
 * required Integer from 1 to 255 with a default filled in at construction.
 */
package com.cisco.ngfw.onbox.models.routing.bgp.addressfamily;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

public class AFBGPDistance extends NestedEntity {

    /**
     * External routes default to 20 while internal and local default to 200; a value of 0 or 256
     * fails the range check with VAL.notInRange carrying the bounds 1 and 255.
     */
    @JsonPropertyDescription("Administrative distance for external BGP routes. Ranges from 1 to 255. Default value is 20")
    @NotNull(message = "VAL.nullValue")
    @Range(min = 1, max = 255, message = "VAL.notInRange|{min}|{max}")
    private Integer externalDistance = 20;

    @JsonPropertyDescription("Administrative distance for internal BGP routes. Ranges from 1 to 255. Default value is 200")
    @NotNull(message = "VAL.nullValue")
    @Range(min = 1, max = 255, message = "VAL.notInRange|{min}|{max}")
    private Integer internalDistance = 200;

    @JsonPropertyDescription("Administrative distance for local BGP routes. Ranges from 1 to 255. Default value is 200")
    @NotNull(message = "VAL.nullValue")
    @Range(min = 1, max = 255, message = "VAL.notInRange|{min}|{max}")
    private Integer localDistance = 200;


    public Integer getExternalDistance() {
        return externalDistance;
    }

    /**
     * The setters write the fields directly with no range check, so an out-of-range value is
     * caught only when validation runs.
     */
    public void setExternalDistance(Integer externalDistance) {
        this.externalDistance = externalDistance;
    }

    public Integer getInternalDistance() {
        return internalDistance;
    }

    public void setInternalDistance(Integer internalDistance) {
        this.internalDistance = internalDistance;
    }

    public Integer getLocalDistance() {
        return localDistance;
    }

    public void setLocalDistance(Integer localDistance) {
        this.localDistance = localDistance;
    }
}
