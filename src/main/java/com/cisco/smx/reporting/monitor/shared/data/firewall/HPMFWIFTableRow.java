/*
 * One firewall interface of a poll. It repeats the device id so the row can stand alone, and its
 * counters are boxed and null when unread. Lombok adds the accessors and toString, and
 * getInterfaceUpDown derives a 0 or 1 flag from the line status.
 */
package com.cisco.smx.reporting.monitor.shared.data.firewall;

import com.cisco.smx.reporting.monitor.shared.data.InterfaceType;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One interface of a firewall device poll: its name, type, address, status and counters.
 */
@Getter
@Setter
@ToString
public class HPMFWIFTableRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private long deviceID;
    private String interfaceName;
    private InterfaceType ifType;
    private String ifIPAddr;
    private String adminStatus;
    private String lineStatus;
    private Long throughput;
    private Long droppedPackets;
    private Long inputByteCount;
    private Long outputByteCount;
    private Long allowedPkts;
    private Long avgPktSize;
    private Long inputPktRate;
    private Long outputPktRate;
    private Long crc;
    private Long frame;
    private Long collision;
    private Long lateCollision;
    private Long overRun;
    private Long underRun;
    private Long broadcast;

    /**
     * @return 1 when the line is up, else 0: the interface's Interface_Up_Down, which the health
     *         event's Device_Interface_Status adds up
     */
    public int getInterfaceUpDown() {
        // Calling equalsIgnoreCase on the constant tolerates a null status: null, "down" or any
        // other text gives 0, while "UP" or "up" gives 1.
        return "up".equalsIgnoreCase(lineStatus) ? 1 : 0;
    }
}
