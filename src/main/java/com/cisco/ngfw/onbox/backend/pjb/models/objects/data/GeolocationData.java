/*
 * Geolocation value object whose Jackson constructor splits the incoming locations into two
 * integer code lists: entries that are Continent instances go to continents, and all others go to
 * countries. Each list follows the set's iteration order, and a null locations set throws a
 * NullPointerException.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import com.cisco.ngfw.onbox.models.Continent;
import com.cisco.ngfw.onbox.models.CountryBase;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GeolocationData extends ObjectData {
  
  /**
   * Both lists start empty, so a getter returns an empty list, not null, when no locations of that
   * kind are given.
   */
  private List<Integer> continents = new ArrayList<>();
  private List<Integer> countries = new ArrayList<>();  
  
  @JsonCreator
  public GeolocationData(@JsonProperty("name") String name,
                         @JsonProperty("locations") Set<CountryBase> locations,
                         @JsonProperty("id") String uuid) {
    super();
    this.setName(name);
    for (CountryBase c : locations) {
      if (c instanceof Continent) {
        this.continents.add(c.getCode());
      } else {    
        this.countries.add(c.getCode());
      }
    }
    this.setUuid(uuid);
  }
  
  /**
   * @return the continents
   */
  public List<Integer> getContinents() {
    return this.continents;
  }
  
  /**
   * @param continents the continents to set
   */
  public void setContinents(List<Integer> continents) {
    // Replaces the list outright rather than merging with what the constructor built.
    this.continents = continents;
  }
 
  /**
   * @return the countries
   */
  public List<Integer> getCountries() {
    return this.countries;
  }
  
  /**
   * @param countries the countries to set
   */
  public void setCountries(List<Integer> countries) {
    this.countries = countries;
  }
}
