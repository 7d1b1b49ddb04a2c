/*
 * Builds a continent entry from JSON, always typed GEO_OBJECT whatever type is supplied, with
 * value taken from id, the country count from the size of countries, and the continent id from
 * code.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access.networks;

import com.cisco.ngfw.onbox.models.Country;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

public class PolicyRuleContinent extends BaseNetwork {

    @JsonProperty("country_count")
    private Integer countryCount = 0;

    @JsonProperty("continent_count")
    private int continentCount = 0;

    @JsonProperty("cont_id")
    private Integer contID = 0;

    @JsonCreator
    public PolicyRuleContinent(@JsonProperty("value") final String ipValue, @JsonProperty("id") final String uuid, @JsonProperty("name") final String name, @JsonProperty("type") final String ignoreType, @JsonProperty("countries") final Set<Country> countries, @JsonProperty("code") final Integer code) {
        this.type = BaseNetworkType.GEO_OBJECT;
        this.continentCount = 0;
        // A null countries set counts as 0, and three countries give countryCount 3;
        // continentCount stays 0, and contID is null when code is absent.
        this.countryCount = (countries == null) ? 0 : countries.size();
        this.contID = code;
        this.name = name;
        this.value = uuid;
    }
}
