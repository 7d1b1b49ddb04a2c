/*
 * Holds the automatic local malware update setting as an integer flag, 1 for enabled and 0
 * otherwise, built from a JSON boolean or from a map.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AmpCloudConfigData extends ObjectData {
    private Integer enableAutomaticMalwareUpdates = 0;

    @JsonCreator
    public AmpCloudConfigData(@JsonProperty("automaticLocalMalwareUpdatesEnabled") Boolean enableAutomaticMalwareUpdates) {
        this.enableAutomaticMalwareUpdates = enableAutomaticMalwareUpdates ? 1 : 0;
    }

    public AmpCloudConfigData(Map<String, Object> map) {
        // Parses the value's string form, so 1 or "1" both work, but "true" makes parseInt throw
        // NumberFormatException.
        setEnableAutomaticMalwareUpdates(Integer.parseInt(map.get("automaticLocalMalwareUpdatesEnabled").toString()));
    }
}
