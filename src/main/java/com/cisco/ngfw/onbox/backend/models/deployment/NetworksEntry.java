package com.cisco.ngfw.onbox.backend.models.deployment;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Networks entry.
 */
public class NetworksEntry extends DefaultRuleEntry {

    private List<Integer> geo_literals;
    private List<String> geo_objects;

    /**
     * Instantiates a new Networks entry.
     */
    public NetworksEntry() {
        super();
        geo_literals = new ArrayList<Integer>();
        geo_objects = new ArrayList<String>();
    }

    /**
     * Get geo literals list.
     *
     * @return the list
     */
    public List<Integer> getGeo_literals() {
        return geo_literals;
    }

    /**
     * Sets geo literals.
     *
     * @param geo_literals the geo literals
     */
    public void setGeo_literals(List<Integer> geo_literals) {
        this.geo_literals = geo_literals;
    }

    /**
     * Get geo objects list.
     *
     * @return the list
     */
    public List<String> getGeo_objects() {
        return geo_objects;
    }

    /**
     * Sets geo objects.
     *
     * @param geo_objects the geo objects
     */
    public void setGeo_objects(List<String> geo_objects) {
        this.geo_objects = geo_objects;
    }
}
