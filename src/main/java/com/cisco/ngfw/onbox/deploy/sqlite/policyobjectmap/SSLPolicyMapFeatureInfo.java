/*
 * Sets SSLPolicy and SSLRule as the root classes for the policy-object map, both flagged false as
 * in the identity feature. The map is built fresh on each call.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.policyobjectmap;

import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;

import java.util.HashMap;
import java.util.Map;

public class SSLPolicyMapFeatureInfo extends PolicyObjectMapFeatureInfo {

    @Override
    public Map<Class<? extends IdEntity>, Boolean> getClassesForRoots() {

        Map<Class<? extends IdEntity>, Boolean> rootMap = new HashMap<>(2);
        rootMap.put(SSLPolicy.class, false);
        rootMap.put(SSLRule.class, false);

        return rootMap;
    }
}
