package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Unknown properties are ignored, so only the equipmentChassis list is bound from the SSP
 * response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SSPChassis extends SSPEntity {
    /**
     * A List of chassis from SSP
     */
    private List<EquipmentChassis> equipmentChassis;

    /**
     * @return the equipmentChassis
     */
    public List<EquipmentChassis> getEquipmentChassis() {
        // Returns the stored list itself, or null if the response had no equipmentChassis key.
        return equipmentChassis;
    }

    /**
     * @param equipmentChassis the equipmentChassis to set
     */
    public void setEquipmentChassis(List<EquipmentChassis> equipmentChassis) {
        this.equipmentChassis = equipmentChassis;
    }
}
