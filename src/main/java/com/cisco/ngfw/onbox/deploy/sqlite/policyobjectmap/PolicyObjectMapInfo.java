/*
 * Bundles the result of one mapping: the top-level policy entities, the root policy entities and
 * the map entries found for them. Each getter returns the field's own collection, so a change made
 * through it is seen by every holder; only mapEntries can be replaced, through its setter.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.policyobjectmap;

import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.ArrayList;
import java.util.Collection;

public class PolicyObjectMapInfo {

    Collection<ConfigEntity> topPolicyEntities = new ArrayList<ConfigEntity>(1);
    Collection<ConfigEntity> rootPolicyEntities = new ArrayList<ConfigEntity>(1);
    Collection<PolicyObjectMapEntry> mapEntries = new ArrayList<PolicyObjectMapEntry>(0);

    public Collection<ConfigEntity> getRootPolicyEntities() {
        return rootPolicyEntities;
    }

    public Collection<PolicyObjectMapEntry> getMapEntries() {
        return mapEntries;
    }

    /**
     * Returns top level policy entities being mapped
     * 
     * @return policy entities
     */
    public Collection<ConfigEntity> getTopPolicyEntities() {

        return topPolicyEntities;
    }

    public void setMapEntries(Collection<PolicyObjectMapEntry> mapEntries) {

        // Stores the passed collection itself, so later getMapEntries calls return that same
        // instance.
        this.mapEntries = mapEntries;
    }

}
