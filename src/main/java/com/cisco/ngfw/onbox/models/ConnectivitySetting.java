/*
 * Holds one required TCP maximum segment size, starting at 1380. Public constants give the bounds
 * 48 and 65535 and a jumbo frame default of false.
 */
package com.cisco.ngfw.onbox.models;

import javax.validation.constraints.NotNull;

/**
 * Connectivity Settings entity
 */

public class ConnectivitySetting extends ConfigEntity {

    public static final int TCP_MAX_SEQMENT_SIZE_MIN = 48;
    public static final int TCP_MAX_SEQMENT_SIZE_MAX = 65535;
    public static final int TCP_MAX_SEQMENT_SIZE_DEFAULT = 1380;

    public static final Boolean JUMBO_FRAME_DEFAULT = Boolean.FALSE;

    @NotNull
    private Integer tcpMaxSegmentSize = TCP_MAX_SEQMENT_SIZE_DEFAULT;

    public Integer getTcpMaxSegmentSize() {
        return tcpMaxSegmentSize;
    }

    public void setTcpMaxSegmentSize(Integer tcpmssMax) {
        this.tcpMaxSegmentSize = tcpmssMax;
    }

}
