/*
 * Pairs an inject route map with an exist route map and a copy-attributes flag, as the element
 * type of the inject-map list in AFBase.
 */
package com.cisco.ngfw.onbox.models.routing.bgp.addressfamily;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

public class AFInjectMap extends NestedEntity {

    @JsonPropertyDescription("An instance of type RouteMap that contains the prefixes to inject into the local BGP routing table.")
    @NotNull(message = "VAL.nullValue")
    private RouteMap injectMap;

    @JsonPropertyDescription("An instance of type RouteMap that contains the prefixes that the BGP speaker will track.")
    @NotNull(message = "VAL.nullValue")
    private RouteMap existMap;

    @JsonPropertyDescription("Configures the injected route to inherit attributes of the aggregate route. Value True indicates the presence of copyAttributes in the command. False indicates otherwise. Default is false.")
    @NotNull(message = "VAL.nullValue")
    private Boolean copyAttributes = Boolean.FALSE;


    public RouteMap getInjectMap() {
        return injectMap;
    }

    public void setInjectMap(RouteMap injectMap) {
        this.injectMap = injectMap;
    }

    public RouteMap getExistMap() {
        return existMap;
    }

    public void setExistMap(RouteMap existMap) {
        this.existMap = existMap;
    }

    public Boolean getCopyAttributes() {
        return copyAttributes;
    }

    public void setCopyAttributes(Boolean copyAttributes) {
        this.copyAttributes = copyAttributes;
    }

}
