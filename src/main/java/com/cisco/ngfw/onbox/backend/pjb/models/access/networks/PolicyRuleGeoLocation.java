/*
 * Builds a geo entry from a mixed set of locations, always typed GEO_OBJECT, with value taken from
 * id and separate counts of the continents and countries in the set.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access.networks;

import com.cisco.ngfw.onbox.models.Continent;
import com.cisco.ngfw.onbox.models.Country;
import com.cisco.ngfw.onbox.models.CountryBase;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

public class PolicyRuleGeoLocation extends BaseNetwork {

    @JsonProperty("country_count")
    private int countryCount = 0;

    @JsonProperty("continent_count")
    private int continentCount = 0;

    @JsonProperty("cont_id")
    private int contID = 0;

    @JsonCreator
    public PolicyRuleGeoLocation(@JsonProperty("value") final String ipValue, @JsonProperty("id") final String uuid, @JsonProperty("name") final String name, @JsonProperty("type") final String ignoreType, @JsonProperty("locations") final Set<CountryBase> locations) {
        this.type = BaseNetworkType.GEO_OBJECT;

        // locations must not be null, since iterating null throws NullPointerException. Each
        // element adds to continentCount if it is a Continent and to countryCount if it is a
        // Country, so one continent and two countries give 1 and 2.
        for (final CountryBase location : locations) {
            if (location instanceof Continent) {
                this.continentCount++;
            }
            if (location instanceof Country) {
                this.countryCount++;
            }
        }

        this.name = name;
        this.value = uuid;
    }
}
