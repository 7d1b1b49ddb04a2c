/*
 * Holds ISE match criteria: security group tag and endpoint profile ID lists, location IPs, and
 * source and destination tag sets. It is a plain bean with getters and setters and no other logic.
 * The lists and sets start empty while location_ips starts null, so a new entry has no criteria of
 * any kind.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ISEMetaDataEntry implements SqliteObjectData {

    private List<String> security_group_tags = new ArrayList<>();

    private List<String> endpoint_profile_ids = new ArrayList<>();

    private LocationIPEntry location_ips;

    /**
     * The source and destination tags are Integer sets, so a duplicate tag number is kept once and
     * insertion order is not preserved, unlike the String list above.
     */
    private Set<Integer> source_security_group_tags = new HashSet<>();

    private Set<Integer> destination_security_group_tags = new HashSet<>();

    public List<String> getSecurity_group_tags() {
        return security_group_tags;
    }

    /**
     * Each setter replaces the collection reference, so passing null makes the matching getter
     * return null.
     */
    public void setSecurity_group_tags(List<String> security_group_tags) {
        this.security_group_tags = security_group_tags;
    }

    public List<String> getEndpoint_profile_ids() {
        return endpoint_profile_ids;
    }

    public void setEndpoint_profile_ids(List<String> endpoint_profile_ids) {
        this.endpoint_profile_ids = endpoint_profile_ids;
    }

    public LocationIPEntry getLocation_ips() {
        return location_ips;
    }

    public void setLocation_ips(LocationIPEntry location_ips) {
        this.location_ips = location_ips;
    }

    public Set<Integer> getSource_security_group_tags() {
        return source_security_group_tags;
    }

    public void setSource_security_group_tags(Set<Integer> source_security_group_tags) {
        this.source_security_group_tags = source_security_group_tags;
    }

    public Set<Integer> getDestination_security_group_tags() {
        return destination_security_group_tags;
    }

    public void setDestination_security_group_tags(Set<Integer> destination_security_group_tags) {
        this.destination_security_group_tags = destination_security_group_tags;
    }
}
