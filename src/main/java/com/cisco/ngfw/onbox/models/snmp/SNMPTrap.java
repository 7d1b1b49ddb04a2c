/*
 * Trap kinds that SNMPServer lists in its traps set; the comma after PEER_FLAP is legal Java and
 * adds no constant.
 */
package com.cisco.ngfw.onbox.models.snmp;

public enum SNMPTrap {
    SYSLOG,
    SNMP_AUTHENTICATION,
    SNMP_LINKUP,
    SNMP_LINKDOWN,
    SNMP_COLDSTART,
    SNMP_WARMSTART,
    CONNECTION_LIMIT_REACHED,
    NAT_PACKET_DISCARD,
    CPU_THRESHOLD_RISING,
    MEM_THRESHOLD,
    FAILOVER,
    CLUSTER,
    FRU_INSERT,
    FRU_REMOVE,
    CONFIG_CHANGE,
    PEER_FLAP,
}
