/*
 * Keeps the entries in a TreeSet, so they stay sorted and unique.
 */
package com.cisco.ngfw.onbox.models.ha;

import com.cisco.ngfw.onbox.models.ManagementEntity;

import java.util.Set;
import java.util.TreeSet;

/**
 * The resources an HA standby unit still serves; one entry per device, rebuilt at bootstrap.
 */
public class HAStandbyUrlWhitelist extends ManagementEntity {

    /**
     * String order puts "/a" before "/b"; a null element throws NullPointerException, and the
     * setter may swap in any Set.
     */
    private Set<String> urls = new TreeSet<>();

    public Set<String> getUrls() {
        return urls;
    }

    public void setUrls(Set<String> urls) {
        this.urls = urls;
    }
}
