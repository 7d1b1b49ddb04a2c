/*
 * Supplies HA config sync with the configuration objects still in DEPLOYING state, each paired
 * with its DEPLOYED predecessor where one exists, using Cypher queries run through NgfwTemplate.
 * The count and the paged fetch start from the same base query, so both select the same objects.
 * The fetch also expands both the committed and the deployed side to the requested depth of
 * related nodes and relationships. It then converts the rows into maps of ConfigEntity.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Qualifier("haConfigSyncPendingChangesFetcher")
@Component
public class HAConfigSyncPendingChangesFetcher implements PendingChangesFetcher {

    private final NgfwTemplate template;

    @Autowired
    public HAConfigSyncPendingChangesFetcher(NgfwTemplate ngfwTemplate) {
        this.template = ngfwTemplate;
    }

    @Override
    public int countAllObjectsModifiedSinceLastDeployment(List<List<String>> entityTypes, Set<Class<? extends ConfigEntity>> ignoredTypes) {
        StringBuilder queryBuilder = prepareBaseQueryForObjectsModifiedSinceLastDeployment(entityTypes, ignoredTypes);
        queryBuilder.append("RETURN count(*);");

        // Takes the single row produced by count(*), with null given as the default for an empty
        // result.
        return Iterables.getOnlyElement(template.query(Integer.class, queryBuilder.toString(), new HashMap<>()), null);
    }

    @Override
    @Transactional
    @ReadLock(timeout = 30 * 60000)
    public Collection<Map<String, ConfigEntity>> fetchAllObjectsModifiedSinceLastDeployment(List<List<String>> entityTypes,
                                                                                            Long skip, Long limit, RepositoryParam param, Set<Class<? extends ConfigEntity>> ignoredTypes) {
        Map<String, Object> params = new HashMap<>();

        StringBuilder queryBuilder = prepareBaseQueryForObjectsModifiedSinceLastDeployment(entityTypes, ignoredTypes);
        // Pagination for skip and limit is composed into the query and params here, after the base
        // query's ordering by uuid, so successive pages follow uuid order.
        DeploymentRepositoryUtils.composePagination(skip, limit, queryBuilder, params);

        queryBuilder.append("CALL cisco.entity.populate(committed, {depth}) ")
                .append("YIELD nodes AS committedNodes, rels AS committedRels ")
                .append("CALL cisco.entity.populate(deployed, {depth}) ")
                .append("YIELD nodes AS deployedNodes, rels AS deployedRels ")
                .append("RETURN committed, deployed, committedNodes, committedRels, deployedNodes, deployedRels ")
                .append("ORDER BY committed.uuid");
        // depth is the param's number of reference levels, passed as a query parameter to both
        // populate calls.
        params.put("depth", param.getNumRefLevels());

        queryBuilder.append(";");

        Iterable<Map<String, Object>> results = template.query(queryBuilder.toString(), params).queryResults();

        return DeploymentRepositoryUtils.transformToConfigEntities(results);
    }

    private StringBuilder prepareBaseQueryForObjectsModifiedSinceLastDeployment(List<List<String>> entityTypes, Set<Class<? extends ConfigEntity>> ignoredTypes) {
        // The entity-type filter text goes before the DEPLOYING test and the ignore clause after
        // it, both built by DeploymentRepositoryUtils. Because the predecessor is found with
        // OPTIONAL MATCH, deployed is null for objects that have no DEPLOYED predecessor.
        StringBuilder queryBuilder = new StringBuilder(
                String.format("MATCH (committed:ConfigEntity) WHERE (%s committed.objectState = 'DEPLOYING' %s ) OPTIONAL MATCH (committed)-[:PREDECESSOR]->(deployed {objectState:'DEPLOYED'}) ",
                DeploymentRepositoryUtils.getComposedFilterQueryStringBasedOnEntityTypes(entityTypes),
                DeploymentRepositoryUtils.getFullListOfEntitiesToIgnore(ignoredTypes, "committed")))
                .append(" WITH committed, deployed ORDER BY committed.uuid ");

        return queryBuilder;
    }
}
