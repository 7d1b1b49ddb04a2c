/*
 * Value object of one remote access VPN user session, with every field kept as text. Lombok
 * generates the getters and setters, and a toString over this class's fields only, without the
 * device or poll time.
 */
package com.cisco.smx.reporting.monitor.shared.data;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One remote access VPN user session of a device poll.
 */
@Getter
@Setter
@ToString
public class HPMVPNRAUserData extends HPMVPNData {

    private static final long serialVersionUID = 1L;

    private String userName;
    private String sessionID;
    private String userGroupPolicy;
    private String assignedIP;
    private String publicIP;
    private String connInitTime;
    private String connDuration;
    private String encrMethod;
    private String endpointOS;
    private String authMethod;
    private String throughput;
    private String tunnelType;
    private String vpnClientVerion;

    public HPMVPNRAUserData(long devID, long pollTimeStamp, HPMValueObjectKeys key) {
        super(devID, pollTimeStamp, key);
    }
}
