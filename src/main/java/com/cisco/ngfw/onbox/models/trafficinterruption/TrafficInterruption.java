package com.cisco.ngfw.onbox.models.trafficinterruption;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * A node entity that represents the interruption of network traffic on the onbox device.
 */
@NodeEntity
public interface TrafficInterruption {
}
