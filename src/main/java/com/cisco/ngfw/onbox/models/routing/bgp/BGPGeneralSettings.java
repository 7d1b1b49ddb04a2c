/*
 * Carries process-wide BGP settings: the AS number, a default router ID, scan, aggregation and
 * next-hop-tracking timers, an AS-segment limit, several protocol switches, and nested timer,
 * graceful-restart and best-path objects validated in cascade. The four timer-style fields start
 * from the public DEFAULT_ constants. Their setters ignore null, so an explicit null, or a
 * deserialized payload that leaves them out, keeps the current value. All other setters store
 * whatever they receive, including null, and @NotNull rejects that later. The AS number and router
 * ID follow the same patterns as BGP.
 */
package com.cisco.ngfw.onbox.models.routing.bgp;

import com.cisco.ngfw.onbox.annotations.IP;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.Template;
import com.cisco.ngfw.onbox.models.routing.RoutingProtocol;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Range;

@Template(name = "BGP General Settings", category = "Routing")
public class BGPGeneralSettings extends RoutingProtocol {

    public static final Integer DEFAULT_SCAN_TIME = 60;
    public static final Integer DEFAULT_AGGREGATE_TIMER = 30;
    public static final Integer DEFAULT_NEXTHOP_TRIGGER_DELAY = 5;
    public static final Boolean DEFAULT_NEXTHOP_TRIGGER_ENABLE = true;

    /**
     * Same AS-number pattern as BGP: asplain 1 to 4294967295 or asdot X.Y with X 1–65535 and Y
     * 0–65535, so "65001" and "1.10" pass while "0" and "65536.1" fail.
     */
    @NotNull(message = "VAL.nullValue")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^(([1-9]\\d{0,8}|[1-3]\\d{1,9}|4([0-1]\\d{8}|2([0-8]\\d{7}|9([0-3]\\d{6}|4([0-8]\\d{5}|9([0-5]\\d{4}|6([0-6]\\d{3}|7([0-1]\\d{2}|2([0-8]\\d{1}|9[0-5]{1})))))))))$)|(^(?:(?:(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{1,3}|[1-9]))\\.(?:(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{1,3}|\\d)))$)",
            message = "VAL.invalidSmartCliStringValuePatternAnnotation|${validatedValue}|")
    @JsonPropertyDescription("Unique Autonomous number that enables bgp process. " +
            "Valid values for autonomous number are from 1-4294967295 and 1.0-XX.YY.")
    private String asNumber;

    @IP(allowMulticast = false, allowRD = false, allowLoopback = false)
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "(?:(?:\\d|[1-9]\\d{1,2}|2[0-4]\\d|25[0-5])\\.){3}(?:\\d|[1-9]\\d{1,2}|2[0-4]\\d|25[0-5])",
            message = "VAL.invalidIpv4Address")
    @JsonPropertyDescription("Represents the default router ID for all the BGP routing processes.")
    private String routerId;

    @Range(min = 5, max = 60, message = "VAL.notInRange|{min}|{max}")
    @JsonPropertyDescription("Scanning intervals of BGP routers for next hop validation. Valid values are from 5 to 60 seconds." +
            " The default is 60 seconds.")
    private Integer scanTime = DEFAULT_SCAN_TIME;

    /**
     * The lower bound is 6, not 5 as for scanTime, so 5 is valid there but rejected here.
     */
    @Range(min = 6, max = 60, message = "VAL.notInRange|{min}|{max}")
    @JsonPropertyDescription( "Represents interval at which BGP routes will be aggregated. Valid values are from 6 to 60 seconds. The default is 30 seconds.")
    private Integer aggregateTimer = DEFAULT_AGGREGATE_TIMER;

    /**
     * Zero is in range, so a trigger delay of 0 passes validation.
     */
    @Range(min = 0, max = 100, message = "VAL.notInRange|{min}|{max}")
    @JsonPropertyDescription("Sets the delay to trigger nexthop address tracking. Range is from 0 to 100. Default is 5")
    private Integer bgpNextHopTriggerDelay = DEFAULT_NEXTHOP_TRIGGER_DELAY;

    @JsonPropertyDescription("If true, enables BGP next-hop address tracking immediately. Default is true.")
    private Boolean bgpNextHopTriggerEnable = DEFAULT_NEXTHOP_TRIGGER_ENABLE;

    /**
     * No initializer, and its setter stores null as given, so the limit is optional; when present
     * it must be 1 to 254, so 255 fails.
     */
    @Range(min = 1, max = 254, message = "VAL.notInRange|{min}|{max}")
    @JsonPropertyDescription("Specifies the maximum number of Autonomous system segments allowed. Valid values are from 1 to 254.")
    private Integer maxasLimit;

    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("Logs the neighbor status. " +
            "If true, enables the logging of neighbor change messages. " +
            "Default value is true.")
    private Boolean logNeighborChanges = true;

    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("If true, enables BGP to automatically discover the best TCP path MTU for each BGP session. " +
            "Default value is true.")
    private Boolean transportPathMtuDiscovery = true;

    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("Enable BGP to terminate external BGP sessions of any directly adjacent peer if the link used to reach the peer goes down; " +
            "without waiting for the hold-down timer to expire. Default value is true.")
    private Boolean fastExternalFallOver = true;

    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("Allow a BGP routing process to discard updates received from an external BGP (eBGP) peers " +
            "that do not list their autonomous system (AS) number as the first AS path segment in the AS_PATH attribute of the incoming route. " +
            "Default value is true.")
    private Boolean enforceFirstAs = true;

    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("Change the default display and regular expression match format of BGP 4-byte autonomous system numbers from asplain (decimal values) to dot notation. " +
            "Default value is false.")
    private Boolean asnotationDot = false;

    @Valid
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("An instance of type BGPTimers that represents the configuration of timer values for this process.")
    private BGPTimers bgpTimers = new BGPTimers();

    @Valid
    @JsonPropertyDescription("An instance of type BGPGracefulRestart that enable or disable the BGP graceful restart " +
            "capability for a BGP neighbor.")
    private BGPGracefulRestart bgpGracefulRestart;

    @Valid
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("An instance of type BGPBestPath that represents comparision between similar routes received from external BGP (eBGP) peers during the best path selection process " +
            "and switch the best path to the route with the lowest router ID.")
    private BGPBestPath bgpBestPath = new BGPBestPath();

    public String getAsNumber() {
        return asNumber;
    }

    public void setAsNumber(String asNumber) {
        this.asNumber = asNumber;
    }

    public Integer getMaxasLimit() {
        return maxasLimit;
    }

    public void setMaxasLimit(Integer maxasLimit) {
        this.maxasLimit = maxasLimit;
    }

    public Boolean getLogNeighborChanges() {
        return logNeighborChanges;
    }

    public void setLogNeighborChanges(Boolean logNeighborChanges) {
        this.logNeighborChanges = logNeighborChanges;
    }

    public Boolean getTransportPathMtuDiscovery() {
        return transportPathMtuDiscovery;
    }

    public void setTransportPathMtuDiscovery(Boolean transportPathMtuDiscovery) {
        this.transportPathMtuDiscovery = transportPathMtuDiscovery;
    }

    public Boolean getFastExternalFallOver() {
        return fastExternalFallOver;
    }

    public void setFastExternalFallOver(Boolean fastExternalFallOver) {
        this.fastExternalFallOver = fastExternalFallOver;
    }

    public Boolean getEnforceFirstAs() {
        return enforceFirstAs;
    }

    public void setEnforceFirstAs(Boolean enforceFirstAs) {
        this.enforceFirstAs = enforceFirstAs;
    }

    public Boolean getAsnotationDot() {
        return asnotationDot;
    }

    public void setAsnotationDot(Boolean asnotationDot) {
        this.asnotationDot = asnotationDot;
    }

    public BGPTimers getBgpTimers() {
        return bgpTimers;
    }

    public void setBgpTimers(BGPTimers bgpTimers) {
        this.bgpTimers = bgpTimers;
    }

    public BGPGracefulRestart getBgpGracefulRestart() {
        return bgpGracefulRestart;
    }

    public void setBgpGracefulRestart(BGPGracefulRestart bgpGracefulRestart) {
        this.bgpGracefulRestart = bgpGracefulRestart;
    }

    public BGPBestPath getBgpBestPath() {
        return bgpBestPath;
    }

    public void setBgpBestPath(BGPBestPath bgpBestPath) {
        this.bgpBestPath = bgpBestPath;
    }

    public String getRouterId() {
        return routerId;
    }

    public void setRouterId(String routerId) {
        this.routerId = routerId;
    }

    public Integer getScanTime() {
        return scanTime;
    }

    public void setScanTime(Integer scanTime) {
        if(scanTime != null) {
            this.scanTime = scanTime;
        }
    }

    public Integer getAggregateTimer() {
        return aggregateTimer;
    }

    /**
     * Same null guard as setScanTime; the value starts at DEFAULT_AGGREGATE_TIMER.
     */
    public void setAggregateTimer(Integer aggregateTimer) {
        if(aggregateTimer != null) {
            this.aggregateTimer = aggregateTimer;
        }
    }

    public Integer getBgpNextHopTriggerDelay() {
        return bgpNextHopTriggerDelay;
    }

    /**
     * Same null guard; the delay starts at DEFAULT_NEXTHOP_TRIGGER_DELAY.
     */
    public void setBgpNextHopTriggerDelay(Integer bgpNextHopTriggerDelay) {
        if(bgpNextHopTriggerDelay != null) {
            this.bgpNextHopTriggerDelay = bgpNextHopTriggerDelay;
        }
    }

    public Boolean getBgpNextHopTriggerEnable() {
        return bgpNextHopTriggerEnable;
    }

    /**
     * Same null guard, so the switch stays at true or at its last non-null value.
     */
    public void setBgpNextHopTriggerEnable(Boolean bgpNextHopTriggerEnable) {
        if(bgpNextHopTriggerEnable != null) {
            this.bgpNextHopTriggerEnable = bgpNextHopTriggerEnable;
        }
    }
}
