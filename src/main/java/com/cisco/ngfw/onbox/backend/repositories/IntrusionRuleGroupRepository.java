/*
 * Declares the operations on intrusion rule groups: create, update and delete, single and paged
 * lookups, and batch lookups of custom groups by name or uuid. It also declares queries that tie a
 * group to its unique rules and to the policies that have it enabled, plus an id to name mapping.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

public interface IntrusionRuleGroupRepository {

    public IntrusionRuleGroup create(@NotNull IntrusionRuleGroup ruleGroup, @NotNull RepositoryParam<?> repositoryParam);

    public IntrusionRuleGroup delete(@NotNull String uuid, @NotNull RepositoryParam<?> repositoryParam);

    public IntrusionRuleGroup update(@NotNull IntrusionRuleGroup ruleGroup, @NotNull RepositoryParam<?> repositoryParam);

    /**
     * Only this paged getAll declares NGFWApplicationException; it takes the wanted uuids with a
     * primitive offset and limit.
     */
    public EntityList<IntrusionRuleGroup> getAll(Collection<String> uuids, long offset, long limit, @NotNull RepositoryParam<?> repositoryParam)
            throws NGFWApplicationException;

    public EntityList<IntrusionRuleGroup> getAll(@NotNull RepositoryParam<?> repositoryParam);

    public IntrusionRuleGroup getObjectByUuid(@NotEmpty String uuid, @NotNull RepositoryParam<?> repositoryParam);

    public IntrusionRuleGroup getObjectByName(@NotNull String name, @NotNull RepositoryParam<?> repositoryParam);

    public Collection<IntrusionRuleGroup> getCustomRuleGroupsByNames(Collection<String> names, RepositoryParam<?> repositoryParam);

    public Collection<IntrusionRuleGroup> getCustomRuleGroupsByUuids(Collection<String> uuids, RepositoryParam<?> repositoryParam);

    List<String> getUniqueRulesForGroup(String ruleGroupUuid);

    List<String> getPolicyUuidsWithGroupEnabled(String ruleGroupUuid);

    Map<String, String> getIdNameMapping();

    void reExportAllIntrusionRuleGroups();

}
