/*
 * Fills each access policy's default action with its hit count after a read, for REST requests
 * only.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.HitCountRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.constants.HitCountConstant;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.HitCount;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * DbEvent handler for AccessPolicy config entity
 */
@Component
public class AccessPolicyDbEventHandler implements ConfigEntityDbEventHandler<AccessPolicy> {

    @Autowired
    HitCountRepository hitCountRepository;

    @Override
    public void afterDbReadEvent(Collection<AccessPolicy> entities, DbEventParams dbEventParams, RepositoryParam repositoryParam) {

        // populate hit count details to access policy directly.
        // Changes only for REST
        if (!(repositoryParam.isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT)
                && repositoryParam.getHttpServletRequest() != null)) {
            // A REST source alone is not enough; without a servlet request the policies are
            // returned untouched.
            return;
        }

        // One hit count, looked up by the fixed default-action rule ID, is fetched once and the
        // same object is set on every policy in the collection.
        HitCount hitCount = hitCountRepository.getHitCountForRuleId(HitCountConstant.DEFAULT_ACTION_RULE_ID, false);
        for (AccessPolicy acpolicy : entities) {
            acpolicy.getDefaultAction().setHitCount(hitCount);
        }
    }
}
