/*
 * Forwards rule-group listing, paging and single lookups straight to IntrusionRuleGroupRepository,
 * with no validation, locking or transaction annotations of its own. Only the two getAll methods
 * take a ServiceParam, and they cast it to RepositoryParam. The lookups by UUID and by name
 * already take a RepositoryParam.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleGroupRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;

import java.util.Collection;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IntrusionRuleGroupServiceImpl implements IntrusionRuleGroupService {
    /**
     * Injected by Spring after construction, so calls are only valid on the managed bean.
     */
    @Autowired
    IntrusionRuleGroupRepository intrusionRuleGroupRepository;

    private static Logger logger = LoggerFactory.getLogger(IntrusionRuleGroupServiceImpl.class);

    @Override
    public EntityList<IntrusionRuleGroup> getAll(ServiceParam serviceParam) {
        // The cast fails with ClassCastException if the ServiceParam is not also a
        // RepositoryParam.
        return intrusionRuleGroupRepository.getAll((RepositoryParam) serviceParam);
    }

    @Override
    public EntityList<IntrusionRuleGroup> getAll(@NotNull Collection<String> sortBy,
                                                 @NotNull long skip,
                                                 @NotNull long limit,
                                                 @NotNull ServiceParam serviceParam) throws NGFWApplicationException {
        // The sort keys and the skip and limit values are passed through unchecked, so their
        // meaning and range rules are those of the repository.
        return intrusionRuleGroupRepository.getAll(sortBy, skip, limit, (RepositoryParam) serviceParam);
    }

    @Override
    public IntrusionRuleGroup getObjectByUuid(@NotEmpty String uuid, @NotNull RepositoryParam param) {
        return intrusionRuleGroupRepository.getObjectByUuid(uuid, param);
    }

    @Override
    public IntrusionRuleGroup getObjectByName(@NotNull String name, @NotNull RepositoryParam param) {
        return intrusionRuleGroupRepository.getObjectByName(name, param);
    }
}
