package com.cisco.ngfw.onbox.models.routing.bgp.neighbor;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * This class is used for configuring the neighbor BGP for FirePOWER device.
 */

@ApiViewerModel(formatType = ApiViewerModel.FormatType.EMPTY)
public abstract class NeighborBase extends NestedEntity {

    /**
     * The first branch accepts a plain AS number from 1 to 4294967295 with no leading zero; the
     * second accepts dotted form high.low, high 1 to 65535 and low 0 to 65535, e.g. 65000.1. The
     * value is also required and must hold no HTML.
     */
    @NotNull(message = "VAL.nullValue")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^(([1-9]\\d{0,8}|[1-3]\\d{1,9}|4([0-1]\\d{8}|2([0-8]\\d{7}|9([0-3]\\d{6}|4([0-8]\\d{5}|9([0-5]\\d{4}|6([0-6]\\d{3}|7([0-1]\\d{2}|2([0-8]\\d{1}|9[0-5]{1})))))))))$)|" +
            "(^(?:(?:(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{1,3}|[1-9]))\\." +
            "(?:(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{1,3}|\\d)))$)", message = "VAL.invalidSmartCliStringValuePatternAnnotation|${validatedValue}|" )
    @JsonPropertyDescription("Represents remote Autonomous number for BGP neighbor.")
    private String remoteAs;

    /**
     * Defaults to false, so a neighbor stays inactive unless activate is set explicitly.
     */
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("If true, exchange information with a BGP neighbor. Default value is false.")
    private Boolean activate = Boolean.FALSE;

    @Valid
    @JsonPropertyDescription("Represents settings of type NeighborGeneral such as BFD support for fall-over")
    private NeighborGeneral neighborGeneral;

    @Valid
    @JsonPropertyDescription("Represents settings of type NeighborAdvanced such as NeighborHops support for neighborTtlSecurityHops, maxHopCount and disableConnectedCheck")
    private NeighborAdvanced neighborAdvanced;

    @Valid
    @JsonPropertyDescription("Represents settings of type NeighborRoutes such as Neighbor Default Originate, Neighbor Advertise Map")
    private NeighborRoutes neighborRoutes;

    /**
     * Starts as an empty list so a new neighbor passes NotNull; an empty list is valid, and Valid
     * checks each element.
     */
    @Valid
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("Represents neighbor route-maps for applying a route map to incoming or outgoing routes.")
    private List<NeighborRouteMap> neighborRouteMap = new ArrayList<>();

    /**
     * Same rule as the route map list: empty is valid, null fails, and every element is validated.
     */
    @Valid
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("Represents neighbor filter-list for establishing BGP filters.")
    private List<NeighborFilterList> neighborFilterList = new ArrayList<>();

    @Valid
    @JsonPropertyDescription("An instance of type NeighborMaximumPrefix that controls the number of prefixes that can be received from a neighbor.")
    private NeighborMaximumPrefix neighborMaximumPrefix;

    /**
     * Defaults to false to satisfy NotNull without caller input.
     */
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("If true, enables the graceful restart configuration when the system is configured in HA mode. Default value is false.")
    private Boolean haModeGracefulRestart = Boolean.FALSE;

    @Valid
    @JsonPropertyDescription("An instance of type NeighborTimers that sets the timers for a specific BGP peer or peer group.")
    private NeighborTimers neighborTimers;

    @Valid
    @JsonPropertyDescription("An instance of type NeighborLocalAs that customizes the AS_PATH attribute for routes received from an external Border Gateway Protocol (eBGP) neighbor.")
    private NeighborLocalAs neighborLocalAs;


    /**
     * This method returns the NeighborGeneral class object.
     *
     * @return NeighborGeneral
     */
    public NeighborGeneral getNeighborGeneral() {
        return neighborGeneral;
    }

    /**
     * This method is used to set the NeighborGeneral class object.
     *
     * @param neighborGeneral
     */
    public void setNeighborGeneral(NeighborGeneral neighborGeneral) {
        this.neighborGeneral = neighborGeneral;
    }

    /**
     * This method is used to return the NeighborAdvanced class object.
     *
     * @return NeighborAdvanced
     */
    public NeighborAdvanced getNeighborAdvanced() {
        return neighborAdvanced;
    }

    /**
     * This method is used to set the NeighborAdvanced class object.
     *
     * @param neighborAdvanced
     */
    public void setNeighborAdvanced(NeighborAdvanced neighborAdvanced) {
        this.neighborAdvanced = neighborAdvanced;
    }


    /**
     * This method returns the NeighborRoutes class object.
     *
     * @return neighborRoutes
     */
    public NeighborRoutes getNeighborRoutes() {
        return neighborRoutes;
    }

    /**
     * This method is used to set the NeighborRoutes class object.
     *
     * @param neighborRoutes
     */
    public void setNeighborRoutes(NeighborRoutes neighborRoutes) {
        this.neighborRoutes = neighborRoutes;
    }

    /**
     * This method is used to return the remote AS number of the neighbor.
     * @return String
     */
    public String getRemoteAs() {
        return remoteAs;
    }

    /**
     * This method is used to set the remote AS number of the neighbor.
     * @param remoteAs
     */
    public void setRemoteAs(String remoteAs) {
        this.remoteAs = remoteAs;
    }

    /**
     * This method is used to check whether information exchange with the neighbor is enabled or not.
     *
     * @return Boolean
     */
    public Boolean getActivate() {
        return activate;
    }

    /**
     * This method is used to enable or disable information exchange with the bgp neighbor.
     *
     * @param activate
     */
    public void setActivate(Boolean activate) {
        this.activate = activate;
    }

    /**
     * This method is used to return the neighbor route-map list.
     *
     * @return NeighborRouteMap
     */
    public List<NeighborRouteMap> getNeighborRouteMap() {
        return neighborRouteMap;
    }

    /**
     * This method is used to apply route-map configuration to incoming or outgoing routes.
     *
     * @param neighborRouteMap
     */
    public void setNeighborRouteMap(List<NeighborRouteMap> neighborRouteMap) {
        // Stores the given list reference as is; passing null makes the NotNull check fail.
        this.neighborRouteMap = neighborRouteMap;
    }

    /**
     * This method is used to return NeighborFilterList class object.
     *
     * @return NeighborFilterList
     */
    public List<NeighborFilterList> getNeighborFilterList() {
        return neighborFilterList;
    }

    /**
     * This method is used to set NeighborFilterList class object.
     * @param neighborFilterList
     */
    public void setNeighborFilterList(List<NeighborFilterList> neighborFilterList) {
        // Stores the given list reference as is; passing null makes the NotNull check fail.
        this.neighborFilterList = neighborFilterList;
    }

    /**
     * This method returns NeighborMaximumPrefix the class object.
     *
     * @return NeighborMaximumPrefix
     */
    public NeighborMaximumPrefix getNeighborMaximumPrefix() {
        return neighborMaximumPrefix;
    }

    /**
     * This method is used to set NeighborMaximumPrefix the class object.
     *
     * @param neighborMaximumPrefix
     */
    public void setNeighborMaximumPrefix(NeighborMaximumPrefix neighborMaximumPrefix) {
        this.neighborMaximumPrefix = neighborMaximumPrefix;
    }

    /**
     * This method is used to return the configured value for graceful-restart.
     *
     * @return Boolean
     */
    public Boolean getHaModeGracefulRestart() {
        return haModeGracefulRestart;
    }

    /**
     * This method is used to configure the graceful-restart value.
     *
     * @param haModeGracefulRestart
     */
    public void setHaModeGracefulRestart(Boolean haModeGracefulRestart) {
        this.haModeGracefulRestart = haModeGracefulRestart;
    }

    /**
     * This method returns the NeighborTimers class object.
     *
     * @return NeighborTimers
     */
    public NeighborTimers getNeighborTimers() {
        return neighborTimers;
    }

    /**
     * This method is used to set the NeighborTimers class object.
     *
     * @param neighborTimers
     */
    public void setNeighborTimers(NeighborTimers neighborTimers) {
        this.neighborTimers = neighborTimers;
    }

    /**
     * This method is used to return the NeighborLocalAs class object.
     *
     * @return NeighborLocalAs
     */
    public NeighborLocalAs getNeighborLocalAs() {
        return neighborLocalAs;
    }

    /**
     * This method is used to set NeighborLocalAs the class object.
     *
     * @param neighborLocalAs
     */
    public void setNeighborLocalAs(NeighborLocalAs neighborLocalAs) {
        this.neighborLocalAs = neighborLocalAs;
    }
}
