/*
 * Groups the graceful-restart options of a BGP process as a nested entity: an on/off switch that
 * defaults to false and two optional timers in seconds. The timers have no initializer, so they
 * stay null unless set. A null timer passes @Range, and only a given number is checked against
 * 1–3600.
 */
package com.cisco.ngfw.onbox.models.routing.bgp;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

public class BGPGracefulRestart extends NestedEntity {

    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("If true, enables BGP graceful restart capability. Default value is false")
    private Boolean gracefulRestart = false;

    /**
     * 0 is rejected and 3600 is the top: 120 passes while 3601 fails; the same bounds apply to the
     * stale-path timer below.
     */
    @Range(min = 1, max = 3600, message = "VAL.notInRange|{min}|{max}")
    @JsonPropertyDescription("Maximum time period (in seconds) that the device will wait for a graceful-restart-capable neighbor to return to normal operation after a" +
            "restart event occurs. Ranges from 1 to 3600. Default value is 120 seconds.")
    private Integer gracefulRestartRestartTime;

    @Range(min = 1, max = 3600, message = "VAL.notInRange|{min}|{max}")
    @JsonPropertyDescription("Maximum time period (in seconds) that the device will hold stale paths for a restarting peer." +
            " All stale paths are deleted after this timer expires. Ranges from 1 to 3600. The default value is 360 seconds.")
    private Integer gracefulRestartStalePathTime;

    public Boolean getGracefulRestart() {
        return gracefulRestart;
    }

    public void setGracefulRestart(Boolean gracefulRestart) {
        this.gracefulRestart = gracefulRestart;
    }

    public Integer getGracefulRestartRestartTime() {
        return gracefulRestartRestartTime;
    }

    public void setGracefulRestartRestartTime(Integer gracefulRestartRestartTime) {
        this.gracefulRestartRestartTime = gracefulRestartRestartTime;
    }

    public Integer getGracefulRestartStalePathTime() {
        return gracefulRestartStalePathTime;
    }

    public void setGracefulRestartStalePathTime(Integer gracefulRestartStalePathTime) {
        this.gracefulRestartStalePathTime = gracefulRestartStalePathTime;
    }
}
