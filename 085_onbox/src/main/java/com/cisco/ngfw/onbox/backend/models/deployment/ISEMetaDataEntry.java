/*
 * Holds ISE metadata for one entry. Security group tags and endpoint profile ids are string lists
 * that start empty rather than null, and the location IP entry stays null until it is set. The
 * setters store the given list object itself, so later changes to it show through the getters.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import java.util.ArrayList;
import java.util.List;

public class ISEMetaDataEntry implements SqliteObjectData {
    private List<String> security_group_tags = new ArrayList<>();
    private List<String> endpoint_profile_ids = new ArrayList<>();
    private LocationIPEntry location_ips;

    public List<String> getSecurity_group_tags() {
        return security_group_tags;
    }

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
}
