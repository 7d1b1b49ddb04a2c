/*
 * Sets IdentityPolicy and IdentityRule as the root classes for the policy-object map. Both carry
 * the flag false, unlike the access feature, which flags its policy class true.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.policyobjectmap;

import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.IdentityPolicy;
import com.cisco.ngfw.onbox.models.IdentityRule;

import java.util.HashMap;
import java.util.Map;

public class IdentityPolicyMapFeatureInfo extends PolicyObjectMapFeatureInfo {

    @Override
    public Map<Class<? extends IdEntity>, Boolean> getClassesForRoots() {

        Map<Class<? extends IdEntity>, Boolean> rootMap = new HashMap<>(2);
        rootMap.put(IdentityPolicy.class, false);
        rootMap.put(IdentityRule.class, false);

        return rootMap;
    }
}
