/*
 * Stub option with a single nullable flag marking the router as receive-only. Its accessors drop
 * the field's is prefix, so getReceiveOnly and setReceiveOnly expose it.
 */
package com.cisco.ngfw.onbox.models.routing.eigrp;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;

public class EigrpStubReceiveOnly extends EigrpStubOptions {

    @JsonPropertyDescription(value = "A Boolean value, TRUE or FALSE (the default)." +
            "A TRUE value indicates the neighbor is set to receive only.")
    private Boolean isReceiveOnly;

    public Boolean getReceiveOnly() {
        return isReceiveOnly;
    }

    public void setReceiveOnly(Boolean receiveOnly) {
        isReceiveOnly = receiveOnly;
    }
}
