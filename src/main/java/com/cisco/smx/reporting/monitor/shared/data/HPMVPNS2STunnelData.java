/*
 * Value object of one site-to-site VPN tunnel. Throughput and session id are numeric primitives
 * and read 0 when unset. Lombok's toString covers only this class's fields.
 */
package com.cisco.smx.reporting.monitor.shared.data;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One site-to-site VPN tunnel of a device poll.
 */
@Getter
@Setter
@ToString
public class HPMVPNS2STunnelData extends HPMVPNData {

    private static final long serialVersionUID = 1L;

    private String localEndPoint;
    private String remoteEndPoint;
    private String localSubnet;
    private String remoteSubnet;
    private String tunnelStartTime;
    private String tunnelUpTime;
    private String tunnelEncryption;
    private double tunnelThroughput;
    private int sessionID;

    public HPMVPNS2STunnelData(long devID, long pollTimeStamp, HPMValueObjectKeys key) {
        super(devID, pollTimeStamp, key);
    }
}
