/*
 * Marks Application, ApplicationTag and ApplicationCategory as classes to ignore when they turn up
 * during policy-object map export. The other hooks keep the base class's empty defaults.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.policyobjectmap;

import com.cisco.ngfw.onbox.models.Application;
import com.cisco.ngfw.onbox.models.ApplicationCategory;
import com.cisco.ngfw.onbox.models.ApplicationTag;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.google.common.collect.Sets;

import java.util.Set;

public class ApplicationMapFeatureInfo extends PolicyObjectMapFeatureInfo {

    @Override
    public Set<Class<? extends IdEntity>> getClassesToIgnore() {
        // Builds a new mutable set on each call.
        return Sets.newHashSet(Application.class, ApplicationTag.class, ApplicationCategory.class);
    }
}
