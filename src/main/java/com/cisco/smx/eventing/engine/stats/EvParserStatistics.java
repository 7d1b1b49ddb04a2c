/*
 * Counts events dropped by the parser, split by reason (throttling, unsupported, capture, unknown
 * device), along with a capture count and the address of the most recent unknown device. Each drop
 * counter can be added to or overwritten via Op. getTotalDrops sums the four drop reasons, and the
 * display string lists the capture count and each drop counter.
 */
package com.cisco.smx.eventing.engine.stats;

public class EvParserStatistics extends EvStatistics {

    private long throttleDropCount;
    private long unsupportedDropCount;
    private long captureDropCount;
    private long unknownDeviceDropCount;
    /**
     * Plain text value that is stored and returned as given; nothing in this class parses or
     * checks it.
     */
    private String lastUnknownDeviceIp;
	private long captureCount;

    public long getThrottleDropCount() {
        return throttleDropCount;
    }

    public void setThrottleDropCount(Op op, long throttleDropCount) {
        // ADD accumulates and SET overwrites. Op has only those two constants, so a non-null op
        // never reaches the default branch, and a null op throws NullPointerException.
        switch (op) {
            case ADD:
                this.throttleDropCount += throttleDropCount;
                break;

            case SET:
                this.throttleDropCount = throttleDropCount;
                break;

            default:
                break;
        }
    }

    public long getCaptureDropCount() {
        return captureDropCount;
    }

    public void setCaptureDropCount(Op op, long captureDropCount) {
        switch (op) {
            case ADD:
                this.captureDropCount += captureDropCount;
                break;

            case SET:
                this.captureDropCount = captureDropCount;
                break;

            default:
                break;
        }
    }

    public long getUnsupportedDropCount() {
        return unsupportedDropCount;
    }

    public void setUnsupportedDropCount(Op op, long unsupportedDropCount) {
        switch (op) {
            case ADD:
                this.unsupportedDropCount += unsupportedDropCount;
                break;

            case SET:
                this.unsupportedDropCount = unsupportedDropCount;
                break;

            default:
                break;
        }
    }

    public long getUnknownDeviceDropCount() {
        return unknownDeviceDropCount;
    }

    public void setUnknownDeviceDropCount(Op op, long unknownDeviceDropCount) {
        switch (op) {
            case ADD:
                this.unknownDeviceDropCount += unknownDeviceDropCount;
                break;

            case SET:
                this.unknownDeviceDropCount = unknownDeviceDropCount;
                break;

            default:
                break;
        }
    }

    public String getLastUnknownDeviceIp() {
        return this.lastUnknownDeviceIp;
    }

    public void setLastUnknownDeviceIp(String lastUnknownIp) {
        this.lastUnknownDeviceIp = lastUnknownIp;
    }

    public long getTotalDrops() {
        // Example: throttle 3, unknown device 2, capture 1 and unsupported 4 give a total of 10.
        return throttleDropCount + unknownDeviceDropCount + captureDropCount + unsupportedDropCount;
    }

    public void resetStats() {
        // Refreshes the base timestamp, then zeroes the four drop counters.
        super.resetStats();
        throttleDropCount = 0;
        unsupportedDropCount = 0;
        captureDropCount = 0;
        unknownDeviceDropCount = 0;
    }

    public String getDisplayString() {
        StringBuilder sb = new StringBuilder("");
        // Formats through the inherited NumberFormat, so digit grouping follows the default locale
        // in effect when the object was built.
        sb.append(" capCount=").append(nf.format(captureCount));
        sb.append(" thrlDrpCount=").append(nf.format(throttleDropCount));
        sb.append(" unsupDrpCount=").append(nf.format(unsupportedDropCount));
        sb.append(" capDrpCount=").append(nf.format(captureDropCount));
        sb.append(" uDeviceDrpCount=").append(nf.format(unknownDeviceDropCount));
        return sb.toString();
    }

	public long getCaptureCount() {
		return captureCount;
	}

	/**
	 * Overwrites only; unlike the drop counters, there is no Op for accumulating.
	 */
	public void setCaptureCount(long captureCount) {
		this.captureCount = captureCount;
	}
}
