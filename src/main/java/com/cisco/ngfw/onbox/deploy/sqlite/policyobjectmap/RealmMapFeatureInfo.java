/*
 * Adds LDAPRealm and ActiveDirectoryRealm as extra classes required for policy-object map export.
 * Roots, exclusions and ignored classes stay at the base defaults.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.policyobjectmap;

import com.cisco.ngfw.onbox.models.ActiveDirectoryRealm;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.LDAPRealm;
import com.google.common.collect.Sets;

import java.util.Set;

public class RealmMapFeatureInfo extends PolicyObjectMapFeatureInfo {

    @Override
    public Set<Class<? extends IdEntity>> getAdditionalRequiredClasses() {
        return Sets.newHashSet(LDAPRealm.class, ActiveDirectoryRealm.class);
    }

}
