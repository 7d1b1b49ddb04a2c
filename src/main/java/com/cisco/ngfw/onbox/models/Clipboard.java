/*
 * Wraps one string value. Jackson also writes a "type" property, taken from the lower-cased simple
 * runtime class name, which is "clipboard" for this class.
 */
package com.cisco.ngfw.onbox.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Clipboard extends OperationalEntity {


    private String value;

    public Clipboard(String value) {
        this.value = value;
    }
    public Clipboard() {}
    
    public String getValue() {
        return value;
    }

    @JsonProperty("type")
    public String getKind() {
        return getClass().getSimpleName().toLowerCase();
    }

}
