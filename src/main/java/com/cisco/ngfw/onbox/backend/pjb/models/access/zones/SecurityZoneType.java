/*
 * Lists the zone modes a rule zone can carry; @JsonValue on toString serializes each constant as
 * its lowercase string, so ROUTED becomes "routed".
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access.zones;

import com.fasterxml.jackson.annotation.JsonValue;

public enum SecurityZoneType {

    PASSIVE("passive"),
    INLINE("inline"),
    SWITCHED("switched"),
    ROUTED("routed"),
    ASA("asa");

    private String jsonValue;

    private SecurityZoneType(String string) {
        this.jsonValue = string;
    }

    @Override
    @JsonValue
    public String toString() {
        return this.jsonValue;
    }
}
