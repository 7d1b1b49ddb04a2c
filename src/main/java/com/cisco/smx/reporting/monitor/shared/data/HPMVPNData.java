/*
 * Common parent of the VPN value objects; it adds nothing to the base except a type to group them
 * under.
 */
package com.cisco.smx.reporting.monitor.shared.data;

/**
 * Base of the VPN value objects of a device poll.
 */
public class HPMVPNData extends HPMData {

    private static final long serialVersionUID = 1L;

    public HPMVPNData(long devID, long pollTimeStamp, HPMValueObjectKeys key) {
        super(devID, pollTimeStamp, key);
    }
}
