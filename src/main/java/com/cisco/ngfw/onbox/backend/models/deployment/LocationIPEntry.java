package com.cisco.ngfw.onbox.backend.models.deployment;

/**
 * The network objects and groups giving the locations (IP addresses) of an ISE metadata record.
 */
public class LocationIPEntry extends DefaultEntry {
}
