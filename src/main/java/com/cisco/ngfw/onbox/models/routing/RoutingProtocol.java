/*
 * Abstract base for routing-protocol models stored as graph nodes; it adds to SmartCLIEntity a VRF
 * id field that Jackson leaves out of JSON.
 */
package com.cisco.ngfw.onbox.models.routing;

import com.cisco.ngfw.onbox.models.cli.smartcli.SmartCLIEntity;
import com.fasterxml.jackson.annotation.JsonIgnore;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * An abstract class for routing protocols
 *
 */
@NodeEntity
public abstract class RoutingProtocol extends SmartCLIEntity{

    @JsonIgnore
    private String vrfId;

    public String getVrfId() {
        return vrfId;
    }

    public void setVrfId(String vrfId) {
        this.vrfId = vrfId;
    }
}
