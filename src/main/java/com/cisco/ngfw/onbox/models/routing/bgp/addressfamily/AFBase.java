/*
 * Shared address-family settings for a BGP process, inherited by AFIPv4 and AFIPv6. It holds a
 * nested distance object, four required flags, two deprecated timers, an optional maximum-paths
 * object and two lists of redistribution and inject-map entries. Validation cascades through
 * @Valid into the distance, the maximum-paths object and every list element, so errors inside
 * nested entries are reported along with this object's own. Accessors read and write the fields
 * directly, so the lists returned by getters are the live stored lists.
 */
package com.cisco.ngfw.onbox.models.routing.bgp.addressfamily;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeProtocol;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

@ApiViewerModel(formatType = ApiViewerModel.FormatType.EMPTY)
public abstract class AFBase extends NestedEntity {

    @JsonPropertyDescription("An instance of type AFBGPDistance that represents an administrative distance.")
    @Valid
    @NotNull(message = "VAL.nullValue")
    private AFBGPDistance distance = new AFBGPDistance();

    @JsonPropertyDescription("If true, configures a BGP routing process to distribute a default route. Default is false.")
    @NotNull(message = "VAL.nullValue")
    private Boolean defaultInformationOrginate = false;

    @JsonPropertyDescription("If true, suppress the advertisement of routes that are not installed in the routing information base (RIB). Default is false.")
    @NotNull(message = "VAL.nullValue")
    private Boolean bgpSupressInactive = false;

    @JsonPropertyDescription("If true, synchronize between BGP and your Interior Gateway Protocol (IGP) system. Default is false.")
    @NotNull(message = "VAL.nullValue")
    private Boolean synchronization = false;

    @JsonPropertyDescription("If true, configures iBGP redistribution into an IGP, such as OSPF. Default is false.")
    @NotNull(message = "VAL.nullValue")
    private Boolean bgpRedistributeInternal = false;

    @Deprecated
    @JsonPropertyDescription("Scanning intervals of BGP routers for next hop validation. Valid values are from 5 to 60 seconds. Value is assigned from BGP General Settings.")
    @Range(min = 5, max = 60, message = "VAL.notInRange|{min}|{max}")
    private Integer scanTime;

    /**
     * Treated like scanTime but with the range 6 to 60, so 5 fails and 6 passes.
     */
    @Deprecated
    @JsonPropertyDescription("Represents interval at which BGP routes will be aggregated. Valid values are from 6 to 60 seconds. Value is assigned from BGP General Settings.")
    @Range(min = 6, max = 60, message = "VAL.notInRange|{min}|{max}")
    private Integer aggregateTimer;

    @Valid
    @JsonPropertyDescription("An instance of type AFMaximumPaths that controls the maximum number of parallel iBGP routes that can be installed in a routing table. If the ibgp keyword is not used, then the number_of_paths argument controls the maximum number of parallel EBGP routes.")
    private AFMaximumPaths maximumPaths;

    @Valid
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("Represents redistribute routes from another routing domain into a BGP autonomous system.")
    private List<RedistributeProtocol> redistributeProtocols = new ArrayList<>();

    @Valid
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("Represents injectMaps for injecting more specific routes into a BGP routing table.")
    private List<AFInjectMap> injectMaps = new ArrayList<>();


    public AFBGPDistance getDistance() {
        return distance;
    }

    public void setDistance(AFBGPDistance distance) {
        this.distance = distance;
    }

    public Boolean getDefaultInformationOrginate() {
        return defaultInformationOrginate;
    }

    public void setDefaultInformationOrginate(Boolean defaultInformationOrginate) {
        this.defaultInformationOrginate = defaultInformationOrginate;
    }

    public Boolean getBgpSupressInactive() {
        return bgpSupressInactive;
    }

    public void setBgpSupressInactive(Boolean bgpSupressInactive) {
        this.bgpSupressInactive = bgpSupressInactive;
    }

    public Boolean getSynchronization() {
        return synchronization;
    }

    public void setSynchronization(Boolean synchronization) {
        this.synchronization = synchronization;
    }

    public Boolean getBgpRedistributeInternal() {
        return bgpRedistributeInternal;
    }

    public void setBgpRedistributeInternal(Boolean bgpRedistributeInternal) {
        this.bgpRedistributeInternal = bgpRedistributeInternal;
    }

    public Integer getScanTime() {
        return scanTime;
    }

    public void setScanTime(Integer scanTime) {
        this.scanTime = scanTime;
    }

    public Integer getAggregateTimer() {
        return aggregateTimer;
    }

    public void setAggregateTimer(Integer aggregateTimer) {
        this.aggregateTimer = aggregateTimer;
    }

    public AFMaximumPaths getMaximumPaths() {
        return maximumPaths;
    }

    public void setMaximumPaths(AFMaximumPaths maximumPaths) {
        this.maximumPaths = maximumPaths;
    }

    public List<RedistributeProtocol> getRedistributeProtocols() {
        return redistributeProtocols;
    }

    public void setRedistributeProtocols(List<RedistributeProtocol> redistributeProtocols) {
        this.redistributeProtocols = redistributeProtocols;
    }

    public List<AFInjectMap> getInjectMaps() {
        return injectMaps;
    }

    public void setInjectMaps(List<AFInjectMap> injectMaps) {
        this.injectMaps = injectMaps;
    }
}
