package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Transceiver plugged into a chassis Ethernet port.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EtherPIoEquipmentXcvr extends SSPEntity {
}
