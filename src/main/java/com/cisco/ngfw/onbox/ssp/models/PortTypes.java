/*
 * Models the chassis Ethernet ports of one fabric as two lists that Jackson binds through the
 * setters, ignoring unknown fields. A list that is absent from the JSON stays null, and the
 * getters return the held list itself, not a copy.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/**
 * Chassis Ethernet ports of one fabric: standalone ports and port channels.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PortTypes extends SSPEntity {

    private List<ExternalPort> fabricEthLanEp;
    private List<PortChannel> fabricEthLanPc;

    public List<ExternalPort> getFabricEthLanEp() {
        return fabricEthLanEp;
    }

    public void setFabricEthLanEp(List<ExternalPort> fabricEthLanEp) {
        this.fabricEthLanEp = fabricEthLanEp;
    }

    public List<PortChannel> getFabricEthLanPc() {
        return fabricEthLanPc;
    }

    public void setFabricEthLanPc(List<PortChannel> fabricEthLanPc) {
        this.fabricEthLanPc = fabricEthLanPc;
    }
}
