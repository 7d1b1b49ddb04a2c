package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

/**
 * This class contains the OSPFArea timers
 * See the cisco ASA device configuration guide for more information.
 *
 */
public class Timers extends NestedEntity {

    /**
     * Every timer here starts with a default and is NotNull, so a client may omit it, but an
     * explicit null fails validation. This value is in milliseconds, from 0 to 600000, which is up
     * to ten minutes.
     */
    @NotNull
    @Range(min=0L, max = 600000L)
    @JsonPropertyDescription("The minimum interval in milliseconds between accepting the same" +
            " LSA from OSPF neighbors. Ranges from 0 to 600000, default is 1000")
    private Integer lsaArrival = 1000;

    /**
     * This pacing value is in milliseconds, from 5 to 100.
     */
    @NotNull
    @Range(min=5L, max = 100L)
    @JsonPropertyDescription("The time in milliseconds at which LSAs in the flooding queue are paced" +
            " in between updates. Ranges from 5 to 100, default is 33")
    private Integer floodPacing = 33;

    /**
     * Unlike its neighbours this value is in seconds, from 10 to 1800, so 240 is four minutes.
     */
    @NotNull
    @Range(min=10L, max = 1800L)
    @JsonPropertyDescription("The number of seconds in the interval at which LSAs are grouped, refreshed," +
            " check summed, or aged." +
            " Ranges from 10 to 1800, default is 240")
    private Integer lsaGroup = 240;

    /**
     * This value is in milliseconds, from 5 to 200.
     */
    @NotNull
    @Range(min=5L, max = 200L)
    @JsonPropertyDescription("The time in milliseconds at which LSAs in the retransmission queue are paced." +
            " Ranges from 5 to 200, default is 66")
    private Integer retransmission = 66;

    /**
     * LSA throttle timer parameters (in ms)
     */
    @Valid
    @NotNull
    @JsonPropertyDescription("LSA throttle timer values in milliseconds (initial-delay &le; min-delay &le; max-delay)")
    private LsaThrottleTimer lsaThrottleTimer = new LsaThrottleTimer();

    /**
     * SPF throttle timer parameters (in ms)
     */
    @Valid
    @NotNull
    @JsonPropertyDescription("SPF calculation timer values in milliseconds (initial delay &le; minimum hold time &le; maximum wait time")
    private SpfThrottleTimer spfThrottleTimer = new SpfThrottleTimer();

    /**
     * This is a getter method for {@link #lsaArrival}, which is the minimum interval
     * in milliseconds between accepting the same LSA from OSPF neighbors.
     * @return Integer lsaArrival.
     */
    public Integer getLsaArrival() {
        return lsaArrival;
    }

    /**
     * This is a setter method for {@link #lsaArrival}, which is the minimum interval
     * in milliseconds between accepting the same LSA from OSPF neighbors.
     * @param lsaArrival Integer to be set for lsaArrival.
     */
    public void setLsaArrival(Integer lsaArrival) {
        this.lsaArrival = lsaArrival;
    }

    /**
     * This is a getter method for {@link #floodPacing}, which is the time in milliseconds
     * at which LSAs in the flooding queue are paced in between updates.
     * @return Integer floodPacing.
     */
    public Integer getFloodPacing() {
        return floodPacing;
    }

    /**
     * This is a setter method for {@link #floodPacing}, which is the time in milliseconds
     * at which LSAs in the flooding queue are paced in between updates.
     * @param floodPacing Integer to be set for floodPacing.
     */
    public void setFloodPacing(Integer floodPacing) {
        this.floodPacing = floodPacing;
    }

    /**
     * This is a getter method for {@link #lsaGroup}, which is the number of seconds
     * in the interval at which LSAs are grouped, refreshed, check summed, or aged.
     * @return Integer lsaGroup.
     */
    public Integer getLsaGroup() {
        return lsaGroup;
    }

    /**
     * This is a setter method for {@link #lsaGroup}, which is the number of seconds
     * in the interval at which LSAs are grouped, refreshed, check summed, or aged.
     * @param lsaGroup Integer to be set for lsaGroup.
     */
    public void setLsaGroup(Integer lsaGroup) {
        this.lsaGroup = lsaGroup;
    }

    /**
     * This is a getter method for {@link #retransmission}, which is the time in milliseconds
     * at which LSAs in the retransmission queue are paced.
     * @return Integer retransmission.
     */
    public Integer getRetransmission() {
        return retransmission;
    }

    /**
     * This is a setter method for {@link #retransmission}, which is the time in milliseconds
     * at which LSAs in the retransmission queue are paced.
     * @param retransmission Integer to be set for retransmission.
     */
    public void setRetransmission(Integer retransmission) {
        this.retransmission = retransmission;
    }

    /**
     * This is a getter method for {@link #lsaThrottleTimer}, which is the LsaThrottleTimer
     * lsaThrottleTimer, which contains the LSA throttle timer parameters (in ms).
     * @return LsaThrottleTimer lsaThrottleTimer.
     */
    public LsaThrottleTimer getLsaThrottleTimer() {
        return lsaThrottleTimer;
    }

    /**
     * This is a setter method for {@link #lsaThrottleTimer}, which is the LsaThrottleTimer
     * lsaThrottleTimer, which contains the LSA throttle timer parameters (in ms).
     * @param lsaThrottleTimer LsaThrottleTimer to be set for lsaThrottleTimer.
     */
    public void setLsaThrottleTimer(LsaThrottleTimer lsaThrottleTimer) {
        this.lsaThrottleTimer = lsaThrottleTimer;
    }

    /**
     * This is a getter method for {@link #spfThrottleTimer}, which is the SpfThrottleTimer
     * spfThrottleTimer, which contains the SPF throttle timer parameters (in ms).
     * @return SpfThrottleTimer spfThrottleTimer.
     */
    public SpfThrottleTimer getSpfThrottleTimer() {
        return spfThrottleTimer;
    }

    /**
     * This is a setter method for {@link #spfThrottleTimer}, which is the SpfThrottleTimer
     * spfThrottleTimer, which contains the SPF throttle timer parameters (in ms).
     * @param spfThrottleTimer, SpfThrottleTimer to be set for spfThrottleTimer.
     */
    public void setSpfThrottleTimer(SpfThrottleTimer spfThrottleTimer) {
        this.spfThrottleTimer = spfThrottleTimer;
    }
}
