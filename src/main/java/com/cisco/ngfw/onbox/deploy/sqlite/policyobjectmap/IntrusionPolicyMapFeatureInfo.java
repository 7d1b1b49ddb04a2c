/*
 * Excludes IntrusionPolicy from policy-object map export through the exclusion hook, the only hook
 * overridden here. Roots, ignored classes and extra required classes stay empty.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.policyobjectmap;

import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.google.common.collect.Sets;

import java.util.Set;

public class IntrusionPolicyMapFeatureInfo extends PolicyObjectMapFeatureInfo {

    @Override
    public Set<Class<? extends IdEntity>> getClassesForExclusion() {
        return Sets.newHashSet(IntrusionPolicy.class);
    }

}
