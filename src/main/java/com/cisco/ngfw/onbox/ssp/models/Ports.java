/*
 * Holds the fabricEthLan port list from SSP JSON; Jackson fills it through the setter, skips
 * unknown keys, and leaves it null if the key is absent.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Ports extends SSPEntity {
    
    private List<PortTypes> fabricEthLan;

    public List<PortTypes> getFabricEthLan() {
        return fabricEthLan;
    }

    public void setFabricEthLan(List<PortTypes> fabricEthLan) {
        this.fabricEthLan = fabricEthLan;
    }

    
}
