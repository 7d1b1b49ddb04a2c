package com.cisco.ngfw.onbox.deploy.sqlite.policyobjectmap;

import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Each method defaults to an empty, immutable collection, so subclasses override only the lists
 * they need.
 */
public abstract class PolicyObjectMapFeatureInfo {

    /**
     * List Classes for each feature that should be included in policy-object
     * references export, each with a boolean flag.
     * 
     * @return Map. 
     */
    public Map<Class<? extends IdEntity>, Boolean> getClassesForRoots() {
        // The returned defaults are immutable; callers that want to add classes must copy first.
        return Collections.emptyMap();
    }

    /**
     * Returns a set of classes to be excluded from export.
     */
    public Set<Class<? extends IdEntity>> getClassesForExclusion() {

        return Collections.emptySet();
    };

    /**
     * Returns a list of additional classes required for export.
     */
    public Set<Class<? extends IdEntity>> getAdditionalRequiredClasses() {

        return Collections.emptySet();
    };

    /**
     * Returns a set of classes to be ignored if found for export.
     */
    public Set<Class<? extends IdEntity>> getClassesToIgnore() {
        return Collections.emptySet();
    }
}
