/*
 * Shared base for BGP aggregate-address entries, carrying three optional route map references and
 * two required flags; the IPv4 and IPv6 subclasses add the aggregate network itself, and being
 * abstract this class is only ever created through them.
 */
package com.cisco.ngfw.onbox.models.routing.bgp.addressfamily;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

@ApiViewerModel(formatType = ApiViewerModel.FormatType.EMPTY)
public abstract class AFAggregateAddress extends NestedEntity {

    @JsonPropertyDescription("An instance of type RouteMap that represents the name of the route map used to select the routes to create AS_SET origin communities.")
    private RouteMap advertiseMap;

    @JsonPropertyDescription("An instance of type RouteMap that represents the name of the route map used to set the attribute of the aggregate route.")
    private RouteMap attributeMap;

    @JsonPropertyDescription("An instance of type RouteMap that represents the name of the route map used to select the routes to be suppressed.")
    private RouteMap suppressMap;

    @JsonPropertyDescription("Generates autonomous system set path information. If true, enables asSet command. Default value is false.")
    @NotNull(message = "VAL.nullValue")
    private Boolean asSet = Boolean.FALSE;

    @JsonPropertyDescription("Filters all more-specific routes from updates. If true, enables summaryOnly command.  Default value is false.")
    @NotNull(message = "VAL.nullValue")
    private Boolean summaryOnly = Boolean.FALSE;

    public RouteMap getAdvertiseMap() {
        return advertiseMap;
    }

    public void setAdvertiseMap(RouteMap advertiseMap) {
        this.advertiseMap = advertiseMap;
    }

    public RouteMap getAttributeMap() {
        return attributeMap;
    }

    public void setAttributeMap(RouteMap attributeMap) {
        this.attributeMap = attributeMap;
    }

    public RouteMap getSuppressMap() {
        return suppressMap;
    }

    public void setSuppressMap(RouteMap suppressMap) {
        this.suppressMap = suppressMap;
    }

    public Boolean getAsSet() {
        return asSet;
    }

    /**
     * The setters store whatever they are given with no check, so a null or other invalid value is
     * caught only when validation runs.
     */
    public void setAsSet(Boolean asSet) {
        this.asSet = asSet;
    }

    public Boolean getSummaryOnly() {
        return summaryOnly;
    }

    public void setSummaryOnly(Boolean summaryOnly) {
        this.summaryOnly = summaryOnly;
    }

}
