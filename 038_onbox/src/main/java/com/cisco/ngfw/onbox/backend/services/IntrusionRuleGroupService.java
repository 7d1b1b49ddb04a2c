package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;

import java.util.Collection;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

/**
 * Service interface for intrusion rule groups.
 */
public interface IntrusionRuleGroupService {

    /**
     * Return all intrusion rule groups
     * @param param The request parameters
     * @return All intrusion rule groups.
     */
    EntityList<IntrusionRuleGroup> getAll(ServiceParam param);

    /**
     * Get all of the intrusion rule group.
     * @param sortBy sort the rules group list based on this criteria; in an order set by the respective list
     * @param skip the number of entries to skip
     * @param limit use this number as max of entries to return
     * @param param   the request parameters
     * @return sorted and filtered list of intrusion rule groups
     */
    public EntityList<IntrusionRuleGroup> getAll(@NotNull Collection<String> sortBy,
                                                 @NotNull long skip,
                                                 @NotNull long limit,
                                                 @NotNull ServiceParam param)
            throws NGFWApplicationException;

    /**
     * Returns an intrusion rule group by its unique identification
     *
     * @param uuid  The unique identification
     * @param param RepositoryParam
     * @return Intrusion rule group with matching identification
     */
    public IntrusionRuleGroup getObjectByUuid(@NotEmpty String uuid, @NotNull RepositoryParam param);

    /**
     * Returns an intrusion rule group by its name
     *
     * @param name  The name
     * @param param RepositoryParam
     * @return Intrusion rule group with matching name
     */
    public IntrusionRuleGroup getObjectByName(@NotNull String name, @NotNull RepositoryParam param);
}
