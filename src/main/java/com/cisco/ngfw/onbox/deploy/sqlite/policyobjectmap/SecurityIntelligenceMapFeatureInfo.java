/*
 * Sets two hooks for security intelligence export. The feed category and feed object base classes
 * are extra required classes, while the general, network and URL security intelligence policy
 * classes are ignored when found. Roots and exclusions stay empty.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.policyobjectmap;

import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedCategoryBase;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedObjectBase;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceNetworkPolicy;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligencePolicy;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceURLPolicy;
import com.google.common.collect.Sets;

import java.util.Set;

public class SecurityIntelligenceMapFeatureInfo extends PolicyObjectMapFeatureInfo {
    @Override
    public Set<Class<? extends IdEntity>> getAdditionalRequiredClasses() {
        return Sets.newHashSet(FeedCategoryBase.class, FeedObjectBase.class);
    }

    @Override
    public Set<Class<? extends IdEntity>> getClassesToIgnore() {
        // Ignoring is a separate hook from exclusion, which stays empty for this feature.
        return Sets.newHashSet(SecurityIntelligencePolicy.class, SecurityIntelligenceNetworkPolicy.class,
                SecurityIntelligenceURLPolicy.class);
    }
}
