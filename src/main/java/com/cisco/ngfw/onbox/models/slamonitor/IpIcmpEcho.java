/*
 * Holds the settings of one IpIcmpEcho SLA operation as a bean. Every field starts from one of the
 * class's default constants, so a new instance already passes all of its own range checks. The
 * accessors only store and return values. Bean validation reads the @Range bounds, and JSON type
 * handling is inherited from SLAOperation.
 */
package com.cisco.ngfw.onbox.models.slamonitor;

import org.hibernate.validator.constraints.Range;

public class IpIcmpEcho extends SLAOperation {
    public static final int FREQUENCY_DEFAULT = 60000;
    public static final int TIMEOUT_DEFAULT = 5000;
    public static final int THRESHOLD_DEFAULT = 5000;
    public static final int NUM_OF_PACKETS_DEFAULT = 1;
    public static final int TYPE_OF_SERVICE_DEFAULT = 0;
    public static final int DATA_SIZE_DEFAULT = 28;

    @Range(min = 0, max = 604800000, message = "VAL.invalidSlaTimeout")
    private Integer timeout = TIMEOUT_DEFAULT; //in millisecond

    /**
     * Frequency must be at least 1000 ms; the default of 60000 ms is one minute.
     */
    @Range(min = 1000, max = 604800000, message = "VAL.invalidSlaFrequency")
    private Integer frequency = FREQUENCY_DEFAULT; //in millisecond

    /**
     * The upper bound is Integer.MAX_VALUE, so only negative thresholds fail.
     */
    @Range(min = 0, max = 2147483647, message = "VAL.invalidSlaThreshold")
    private Integer threshold = THRESHOLD_DEFAULT; //in millisecond

    @Range(min = 1, max = 100, message = "VAL.invalidSlaNumOfPackets")
    private Integer numOfPackets = NUM_OF_PACKETS_DEFAULT;

    /**
     * 0 to 255 is the range of one unsigned byte.
     */
    @Range(min = 0, max = 255, message = "VAL.invalidSlaTypeOfService")
    private Integer typeOfService = TYPE_OF_SERVICE_DEFAULT;

    @Range(min = 0, max = 16384, message = "VAL.invalidSlaDataSize")
    private Integer dataSize = DATA_SIZE_DEFAULT;

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public Integer getFrequency() {
        return frequency;
    }

    public void setFrequency(Integer frequency) {
        this.frequency = frequency;
    }

    public Integer getThreshold() {
        return threshold;
    }

    public void setThreshold(Integer threshold) {
        this.threshold = threshold;
    }

    public Integer getNumOfPackets() {
        return numOfPackets;
    }

    public void setNumOfPackets(Integer numOfPackets) {
        this.numOfPackets = numOfPackets;
    }

    public Integer getTypeOfService() {
        return typeOfService;
    }

    public void setTypeOfService(Integer typeOfService) {
        this.typeOfService = typeOfService;
    }

    public Integer getDataSize() {
        return dataSize;
    }

    public void setDataSize(Integer dataSize) {
        this.dataSize = dataSize;
    }
}
