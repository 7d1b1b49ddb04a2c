/*
 * Health value object of a firewall poll, filled field by field through Lombok setters. The boxed
 * fields stay null when a reading is absent, while failoverOccurred and configModValue are
 * primitives. Its toString includes the base fields. The interface rows are reached through the
 * interface table or through getIfTableRowList.
 */
package com.cisco.smx.reporting.monitor.shared.data.firewall;

import com.cisco.smx.reporting.monitor.shared.data.HPMData;
import com.cisco.smx.reporting.monitor.shared.data.HPMValueObjectKeys;
import com.cisco.smx.reporting.monitor.shared.data.RYGStatus;

import java.util.ArrayList;
import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Health value object of a firewall device poll: resources, connections, failover state,
 * configuration state and the interface table.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class HPMFWHealthData extends HPMData {

    private static final long serialVersionUID = 1L;

    private String mode;
    private String contextMode;
    private RYGStatus devHealth;
    private String swVersion;
    private Integer cpuUsage;
    private Integer memUsage;
    private Long memUsed;
    private Long memFree;
    private Long conns;
    private Long maxConns;
    private Long xlates;
    private Long maxXlates;
    private Long connRate;
    private Long xlationRate;
    private Long totalThroughput;
    private Long totalDroppedPkts;
    private Integer aclDropPackets;
    private Integer scanningThreatDropPackets;
    private Integer inspectionDropPackets;
    private Integer synAttackDropPackets;
    private String failoverStatus;
    private String hostRole;
    private String hostStatus;
    private String peerRole;
    private String peerStatus;
    private Long failoverDate;
    private String failoverReason;
    private int failoverOccurred;
    private Long uptime;
    private Boolean configModified;
    private long configModValue;
    private Long configSavedValue;
    private HPMFWIFTable ifTable;

    public HPMFWHealthData(long deviceID, long pollTimeStamp, HPMValueObjectKeys key) {
        super(deviceID, pollTimeStamp, key);
    }

    /**
     * Takes a boxed value, so a missing reading passed as null is stored as 0 instead of throwing
     * on unboxing into the primitive field.
     */
    public void setConfigModValue(Long configModValue) {
        this.configModValue = configModValue == null ? 0 : configModValue;
    }

    /**
     * @return the rows of the interface table, empty when there is none
     */
    public Collection<HPMFWIFTableRow> getIfTableRowList() {
        // Returns a new empty list rather than null when there is no table, so callers can loop
        // over it without a check; adding to that list does not create a table.
        return ifTable == null ? new ArrayList<HPMFWIFTableRow>() : ifTable.getInterfaces();
    }
}
