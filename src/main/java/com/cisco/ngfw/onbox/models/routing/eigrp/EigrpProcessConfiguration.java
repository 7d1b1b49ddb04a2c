/*
 * Advanced settings of one EIGRP process. Nested objects are cascade-validated, and defaults are
 * filled in so a new instance is valid as built: default administrative distances and route
 * metric, neighbor-change logging on, and a 10-second warning interval. Router ID, auto-summary
 * and stub settings start null and are optional. Because administrative distance and warning
 * interval are NotNull, setting either to null makes the whole EIGRP process fail validation.
 */
package com.cisco.ngfw.onbox.models.routing.eigrp;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Range;

public class EigrpProcessConfiguration extends NestedEntity {

    /**
     * Starts null rather than FALSE. Null and FALSE are therefore distinct states to any reader of
     * this value.
     */
    @JsonPropertyDescription("A Boolean value, TRUE or FALSE (the default). A TRUE value indicates enabling of automatic network number summarization.")
    private Boolean autoSummary;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "(?:(?:\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5])\\.){3}(?:\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5])",
            message = "VAL.invalidSmartCliStringValuePatternAnnotation|${validatedValue}|")
    @JsonPropertyDescription("An IPv4 address for the EIGRP process.")
    private String routerId;

    /**
     * Required and pre-filled with the 90/170 defaults. Replacing it re-runs the 1 to 255 checks
     * on the new values.
     */
    @Valid
    @NotNull
    @JsonPropertyDescription("An object of type EIGRP administrative distance that represents the configuration used to set the administrative distances for EIGRP routes.")
    private EigrpAdministrativeDistance administrativeDistance = new EigrpAdministrativeDistance();

    /**
     * Pre-filled but not NotNull. Setting it to null passes validation, whereas a non-null metric
     * has its own constraints checked.
     */
    @Valid
    @JsonPropertyDescription("An EIGRP route metric type that represents the EIGRP route characteristics.")
    private EigrpRouteMetric routeMetric = new EigrpRouteMetric();

    @JsonPropertyDescription("A Boolean value, TRUE (the default) or FALSE. A TRUE value enables log neighbor changes")
    private Boolean logNeighborChanges = Boolean.TRUE;

    /**
     * Bounded to 0 to 65535 seconds and required. A null value fails even though the description
     * treats 0 as the off value.
     */
    @NotNull
    @Range(min = 0, max = 65535)
    @JsonPropertyDescription("Integer value to hold the neighbor warning interval in seconds. Default is 10 seconds. O to disable.")
    private Integer logNeighborWarningInterval = 10;

    /**
     * Null by default, meaning no stub options. Its constraints are checked only once an object is
     * set.
     */
    @Valid
    @JsonPropertyDescription("An EIGRP stub interface type that describes stub characteristics.")
    private EigrpStubOptions stub;

    public Boolean getAutoSummary() {
        return autoSummary;
    }

    public void setAutoSummary(Boolean autoSummary) {
        this.autoSummary = autoSummary;
    }

    public String getRouterId() {
        return routerId;
    }

    public void setRouterId(String routerId) {
        this.routerId = routerId;
    }

    public EigrpAdministrativeDistance getAdministrativeDistance() {
        return administrativeDistance;
    }

    public void setAdministrativeDistance(EigrpAdministrativeDistance administrativeDistance) {
        this.administrativeDistance = administrativeDistance;
    }

    public EigrpRouteMetric getRouteMetric() {
        return routeMetric;
    }

    public void setRouteMetric(EigrpRouteMetric routeMetric) {
        this.routeMetric = routeMetric;
    }

    public Boolean getLogNeighborChanges() {
        return logNeighborChanges;
    }

    public void setLogNeighborChanges(Boolean logNeighborChanges) {
        this.logNeighborChanges = logNeighborChanges;
    }

    public Integer getLogNeighborWarningInterval() {
        return logNeighborWarningInterval;
    }

    public void setLogNeighborWarningInterval(Integer logNeighborWarningInterval) {
        this.logNeighborWarningInterval = logNeighborWarningInterval;
    }

    public EigrpStubOptions getStub() {
        return stub;
    }

    public void setStub(EigrpStubOptions stub) {
        this.stub = stub;
    }

}
