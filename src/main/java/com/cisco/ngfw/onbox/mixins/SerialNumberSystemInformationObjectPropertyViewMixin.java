package com.cisco.ngfw.onbox.mixins;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Property view Mixin for SystemInformationObject that exposes the serial as serialNumber
 *
 */
@JsonIgnoreProperties({ "id", "type" })
public interface SerialNumberSystemInformationObjectPropertyViewMixin extends SystemInformationObjectPropertyViewMixin {
    // Renames the serial getter's JSON key to serialNumber in this view, while the id and type
    // properties are left out of the output.
    @JsonProperty("serialNumber")
    public String getSerial();
}
