/*
 * Serves intrusion rule groups: list requests are passed to configurationEntityRepository, while
 * lookups by uuid or name run SQL through the inherited get method. That SQL self-joins
 * rule_groups so that each group row carries its children as "id name" strings joined by
 * group_concat, which is the format the group extractor splits apart. Rows are mapped by wrapping
 * that extractor in a RowMapper.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.LspDbDataOperations;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;

import java.util.Collection;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

@Component
public class IntrusionRuleGroupRepositoryImpl extends LSPDbOperationsRepository<IntrusionRuleGroup>
        implements IntrusionRuleGroupRepository {

    private static Logger logger = LoggerFactory.getLogger(IntrusionRuleGroupRepositoryImpl.class);

    /**
     * The %s is filled with a column name and the lookup value is bound to ?. The LEFT JOIN keeps
     * groups that have no children; for those, group_concat gives NULL, which the extractor treats
     * as a leaf. GROUP BY RG1.id yields one row per group. The query selects no security level
     * columns, so leaf groups read through it get a null default level.
     */
    protected final String SELECT_INTRUSION_RULE_GROUP = new StringBuilder()
            .append("SELECT RG1.id id, RG1.name name, RG1.description description, ")
            .append("group_concat(RG2.id || ' ' || RG2.name) children ").append("FROM rule_groups RG1 ")
            .append("LEFT JOIN rule_groups RG2 ON RG1.id=RG2.parent_id ").append("WHERE RG1.%s = ? ")
            .append("GROUP BY RG1.id").toString();

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * The extractor has no fields, so a single instance serves every call.
     */
    protected RowMapper<IntrusionRuleGroup> rowMapper = new IntrusionPolicyRuleGroupsRowMapperSnort3(new IntrusionPolicyGroupsResultSetExtractorSnort3());

    public IntrusionRuleGroupRepositoryImpl(LspDbDataOperations dbOperations) {
        super(dbOperations);
    }

    @Override
    public EntityList<IntrusionRuleGroup> getAll(Collection<String> sortBy, long skip, final long limit,
            @NotNull RepositoryParam<?> repositoryParam) {
        return configurationEntityRepository.getAll(IntrusionRuleGroup.class, sortBy, skip, limit, repositoryParam);
    }

    @Override
    public EntityList<IntrusionRuleGroup> getAll(@NotNull RepositoryParam param) {
        return configurationEntityRepository.getAll(IntrusionRuleGroup.class, param);
    }

    @Override
    public IntrusionRuleGroup getObjectByUuid(@NotEmpty String uuid, @NotNull RepositoryParam param) {
        return get(getIntrusionRuleGroupQuery(true), uuid, rowMapper);
    }

    @Override
    public IntrusionRuleGroup getObjectByName(@NotNull String name, @NotNull RepositoryParam param) {
        return get(getIntrusionRuleGroupQuery(false), name, rowMapper);
    }

    /**
     * isByUuid true formats the query with the column id and false with name; only these two
     * literals ever reach String.format.
     */
    private String getIntrusionRuleGroupQuery(boolean isByUuid) {
        if (isByUuid) {
            String fitlerUUID = "id";
            return String.format(SELECT_INTRUSION_RULE_GROUP, fitlerUUID);
        } else {
            String fitlerName = "name";
            return String.format(SELECT_INTRUSION_RULE_GROUP, fitlerName);
        }

    }

}
