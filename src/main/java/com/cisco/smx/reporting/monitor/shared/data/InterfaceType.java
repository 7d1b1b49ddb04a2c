/*
 * The three kinds of firewall interface row that an interface table can hold.
 */
package com.cisco.smx.reporting.monitor.shared.data;

/**
 * Kind of a firewall interface row: named interface, physical port or VLAN.
 */
public enum InterfaceType {
    FW_NAMED_INTERFACE,
    FW_PHYSICALPORT,
    FW_VLAN
}
