/*
 * Jackson-bound container holding a list of AAARadiusEpItem entries; unknown JSON properties are
 * skipped.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AAARadiusEp extends SSPEntity {

    /**
     * Starts empty and sized for one entry, so the getter returns a non-null list unless null is
     * passed to the setter.
     */
    private List<AAARadiusEpItem> aaaRadiusEp = new ArrayList<>(1);

    public List<AAARadiusEpItem> getAaaRadiusEp() {
        return aaaRadiusEp;
    }

    public void setAaaRadiusEp(List<AAARadiusEpItem> aaaRadiusEp) {
        this.aaaRadiusEp = aaaRadiusEp;
    }
}
