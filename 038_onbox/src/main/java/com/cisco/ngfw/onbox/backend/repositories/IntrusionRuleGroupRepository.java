package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;

import java.util.Collection;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

/**
 * Reads rule groups. No write operations are exposed.
 */
public interface IntrusionRuleGroupRepository {
    /**
     * Retrieves list of intrusion Rule groups
     *
     * @param sortBy
     *        fields to sort by
     * @param skip
     *        rows to skip
     * @param limit
     *        rows to retrieve
     * @param repositoryParam
     * @return list of DTO objects of type {@link IntrusionRuleGroup}
     * @throws NGFWApplicationException
     */
    EntityList<IntrusionRuleGroup> getAll(Collection<String> sortBy, long skip, final long limit,
            @NotNull RepositoryParam<?> repositoryParam) throws NGFWApplicationException;

	/**
	 * Unlike the paged overload, this one declares no checked exception.
	 */
	EntityList<IntrusionRuleGroup> getAll(@NotNull RepositoryParam param);

    IntrusionRuleGroup getObjectByUuid(@NotEmpty String uuid, @NotNull RepositoryParam param);

	IntrusionRuleGroup getObjectByName(@NotNull String name, @NotNull RepositoryParam param);
}
