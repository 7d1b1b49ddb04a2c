/*
 * Builds Cypher queries against the graph store for config entities in the COMMITTED state, each
 * optionally paired with a DEPLOYED predecessor. The query is filtered by requested entity types
 * and leaves out ignored types. Both public methods share one base query, so a page from the fetch
 * method comes from the same set that the count method counts. The fetch method runs in a
 * transaction under a read lock and populates both nodes to a requested depth.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Default implementation that queries the graph database for pending changes.
 */
@Component
@Primary
public class DefaultPendingChangesFetcher implements PendingChangesFetcher {

    private static final Logger logger = LoggerFactory.getLogger(DefaultPendingChangesFetcher.class);
    public static final long DEFAULT_LOCK_TIMEOUT = 1800000L; //30 mins in millis
    @Value("${cisco.deploy.neo4jexportpolicy.filename:neo4jexport-policy.db}")
    protected String neo4jExportPolicyDbFile;

    @Value("${deploy.entries.batch.query.size:300}")
    public int batchQueryEntitiesSize;
    private final NgfwTemplate template;

    @Autowired
    public DefaultPendingChangesFetcher(NgfwTemplate template) {
        this.template = template;
    }

    @Override
    @Transactional
    @ReadLock(timeout = DEFAULT_LOCK_TIMEOUT)
    public Collection<Map<String,ConfigEntity>> fetchAllObjectsModifiedSinceLastDeployment(List<List<String>> entityTypes,
                                                                                                Long skip, Long limit,
                                                                                                RepositoryParam param,
                                                                                                Set<Class<? extends ConfigEntity>> ignoredTypes) {
        // Bind values for the query; pagination and the depth entry are added below.
        Map<String, Object> params = new HashMap<>();

        StringBuilder queryBuilder = prepareBaseQueryForObjectsModifiedSinceLastDeployment(entityTypes, ignoredTypes);
        // Pagination is composed after the base query's uuid ordering and before the populate
        // calls, and it receives params so it can add its own bind values.
        DeploymentRepositoryUtils.composePagination(skip, limit, queryBuilder, params);
        // Because of the OPTIONAL MATCH, deployed is null for a committed entity with no deployed
        // predecessor; the final ORDER BY keeps rows in uuid order after population.
        queryBuilder
                .append("CALL cisco.entity.populate(committed, {depth}) ")
                .append("YIELD nodes AS committedNodes, rels AS committedRels ")
                .append("CALL cisco.entity.populate(deployed, {depth}) ")
                .append("YIELD nodes AS deployedNodes, rels AS deployedRels ")
                .append("RETURN committed, deployed, committedNodes, committedRels, deployedNodes, deployedRels ")
                .append("ORDER BY committed.uuid");
        // Bound as the {depth} parameter used by both populate calls.
        params.put("depth", param.getNumRefLevels());
        queryBuilder.append(";");
        @SuppressWarnings("unchecked")
        Iterable<Map<String,Object>> results = template.query(queryBuilder.toString(), params).queryResults();
        return DeploymentRepositoryUtils.transformToConfigEntities(results);

    }

    /**
     * Counts the committed config entities of the given types, leaving out the ignored types.
     *
     * @return Count of entities
     */
    @Override
    public int countAllObjectsModifiedSinceLastDeployment(List<List<String>> entityTypes,
                                                          Set<Class<? extends ConfigEntity>> ignoredTypes) {

        StringBuilder queryBuilder = prepareBaseQueryForObjectsModifiedSinceLastDeployment(entityTypes, ignoredTypes);
        // Uses the same base query as the fetch but without pagination, so the count covers all
        // pages.
        queryBuilder.append("RETURN count(*);");
        // Expects exactly one row holding the count.
        return Iterables.getOnlyElement(template.query(Integer.class, queryBuilder.toString(), new HashMap<>()), null);

    }

    private StringBuilder prepareBaseQueryForObjectsModifiedSinceLastDeployment(List<List<String>> entityTypes, Set<Class<? extends ConfigEntity>> ignoredTypes) {
        // The two helper strings go straight into the WHERE clause, the type filter before the
        // objectState test and the ignore list after it, so each must be a fragment that fits
        // there. The WITH and ORDER BY give a stable uuid order for paging.
        StringBuilder queryBuilder = new StringBuilder(
                String.format("MATCH (committed:ConfigEntity) WHERE (%s committed.objectState = 'COMMITTED' %s ) OPTIONAL MATCH (committed)-[:PREDECESSOR]->(deployed {objectState:'DEPLOYED'}) ",
                DeploymentRepositoryUtils.getComposedFilterQueryStringBasedOnEntityTypes(entityTypes),
                DeploymentRepositoryUtils.getFullListOfEntitiesToIgnore(ignoredTypes, "committed")))
                .append(" WITH committed, deployed ORDER BY committed.uuid ");
        return queryBuilder;
    }
}
