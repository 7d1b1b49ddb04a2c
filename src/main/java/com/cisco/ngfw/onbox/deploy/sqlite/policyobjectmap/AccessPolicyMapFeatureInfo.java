/*
 * Sets AccessPolicy and AccessRule as the root classes for the policy-object map, replacing the
 * base class's empty map. AccessPolicy carries the flag true and AccessRule the flag false.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.policyobjectmap;

import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.HashMap;
import java.util.Map;

public class AccessPolicyMapFeatureInfo extends PolicyObjectMapFeatureInfo {

    @Override
    public Map<Class<? extends IdEntity>, Boolean> getClassesForRoots() {

        Map<Class<? extends IdEntity>, Boolean> rootMap = new HashMap<>(2);
        rootMap.put(AccessPolicy.class, true);
        rootMap.put(AccessRule.class, false);
        
        return rootMap;
    }
    
}
