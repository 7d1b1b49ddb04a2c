/*
 * Holds the two administrative distances of an EIGRP process, each defaulting to the EIGRP
 * standard (90 internal, 170 external) and bounded to 1 to 255.
 */
package com.cisco.ngfw.onbox.models.routing.eigrp;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

public class EigrpAdministrativeDistance extends NestedEntity {

    /**
     * Short easily holds the 1 to 255 range. Validation rejects null, so clearing either distance
     * makes the configuration invalid rather than reverting to the default.
     */
    @NotNull
    @Range(min = 1, max = 255)
    @JsonPropertyDescription("A short value that represents the internal route distance. Defaults to 90.")
    private Short internal = (short)90;

    @NotNull
    @Range(min = 1, max = 255)
    @JsonPropertyDescription("A short value that represents the external route distance. Defaults to 170.")
    private Short external = (short)170;

    public Short getInternal() {
        return internal;
    }

    public void setInternal(Short internal) {
        this.internal = internal;
    }

    public Short getExternal() {
        return external;
    }

    public void setExternal(Short external) {
        this.external = external;
    }


}
