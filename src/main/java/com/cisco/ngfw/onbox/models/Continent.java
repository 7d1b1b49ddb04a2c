/*
 * A continent built on CountryBase, holding its countries and reporting their codes on request.
 */
package com.cisco.ngfw.onbox.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashSet;
import java.util.Set;

import javax.validation.Valid;

/**
 * Continent entity: a geolocation that holds the countries in it.
 */
@JsonIgnoreProperties({"version", "nodeId", "countryCodes"})
public class Continent extends CountryBase {

    // Valid makes validation reach into each country in the set.
    @Valid
    private Set<Country> countries = new HashSet<>();

    // name and code are CountryBase fields, set here directly.
    public Continent(String name, Integer code) {
        this.name = name;
        this.code = code;
    }

    public Continent() {
    }

    public Set<Country> getCountries() {
        return countries;
    }

    public void setCountries(Set<Country> countries) {
        this.countries = countries;
    }

    /**
     * The codes of the countries held, leaving out countries without a code (no field: left out of
     * the JSON by the class's ignore list, not by a JsonIgnore getter, which the diff analyser maps
     * to a field).
     */
    public Set<Integer> getCountryCodes() {
        // A new set is built on each call, so changing it leaves the countries alone. Null
        // countries and null codes are skipped, and equal codes fold into one; for example, codes
        // 33, null and 33 give {33}.
        Set<Integer> codes = new HashSet<>();
        if (countries != null) {
            for (Country country : countries) {
                if (country != null && country.getCode() != null) {
                    codes.add(country.getCode());
                }
            }
        }
        return codes;
    }
}
