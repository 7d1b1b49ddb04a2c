package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.NestedEntity;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class TroubleshootRepositoryImpl implements TroubleshootRepository {
    private static Logger logger = LoggerFactory.getLogger(TroubleshootRepositoryImpl.class);

    protected NgfwTemplate template;

    @Autowired
    public TroubleshootRepositoryImpl(NgfwTemplate template) {
        this.template = template;
    }
    /**
     * Run database tests and prints results to logs
     *
     */
    @Override
    @Transactional(readOnly = true)
    public void runQueries() {
        // The four checks run in sequence, their boolean results are discarded, and any findings
        // appear only as error logs; all run inside one read-only transaction.
        noSharedUuidWithoutPredecessor();
        noOrphanNestedEntities();
        noSelfReferencingEntities();
        noSharedNestedEntities();
    }

    /**
     * Checks if configuration entities with the same UUID have a predecessor relationship.
     * Expected the result set to be empty.
     * Any entity returned by this query is a condition that is not valid because
     * it leads to unpredictable behavior.
     *
     */
    public boolean noSharedUuidWithoutPredecessor() {
        // Compares every ConfigEntity against every other, so the cost grows with the square of
        // the node count.
        StringBuilder sharedUuidQuery = new StringBuilder();
        sharedUuidQuery.append("MATCH (n1:ConfigEntity) ");
        sharedUuidQuery.append("WITH n1 ");
        sharedUuidQuery.append("MATCH (n2:ConfigEntity) " );

        sharedUuidQuery.append("WHERE n1 <> n2 ");
        sharedUuidQuery.append("AND (n1.uuid = n2.uuid) ");
        // The PREDECESSOR relation is tested in both directions, so a link either way exempts the
        // pair.
        sharedUuidQuery.append("AND NOT ((n1)<-[:PREDECESSOR]-(n2) OR (n1)-[:PREDECESSOR]->(n2)) ");

        // DISTINCT removes exact duplicate rows only; a pair still appears twice, once as (a, b)
        // and once as (b, a).
        sharedUuidQuery.append("RETURN DISTINCT n1, n2 ");



        Result result = template.query(sharedUuidQuery.toString(), Collections.emptyMap());
        // iterator() is called before the null check, so a null result throws here and the null
        // branch below is never reached.
        Iterator<Map<String,Object>> iterator = result.iterator();

        if ((result!=null && iterator.hasNext()) || (result==null)) {
            logger.error("Entities that share UUIDs but do NOT have a " +
            "PREDECESSOR" + " relationship linking them exist.");

            while (iterator.hasNext()) {
                Map<String,Object> map = iterator.next();

                ConfigEntity entity;

                // Each row holds the two keys n1 and n2, so two node lines are logged under each
                // header.
                logger.error("\tPair of ConfigEntity nodes with a shared UUID but no {} relationship:", "PREDECESSOR");
                for (String key : map.keySet()) {
                    entity = (ConfigEntity)map.get(key);
                    logger.error("\t\tNode Info: {}/{}/{}", entity.getClass().getSimpleName(), entity.getName(), entity.getUuid());
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks if nested (heritable) entities are reachable through at least one other entity
     * in the graph.
     * Expected the result set to be empty.
     * Any entity returned by this query is a condition that is not valid because
     * it leads to unpredictable behavior.
     *
     */
    public boolean noOrphanNestedEntities() {
        // Get nested entities that have no incoming connections;
        String orphanNestedEntityQuery = "MATCH (n:NestedEntity) WHERE (NOT (n)<--()) RETURN n";

        Result result = template.query(orphanNestedEntityQuery, Collections.emptyMap());
        Iterator<Map<String,Object>> iterator = result.iterator();

        if ((result!=null && iterator.hasNext()) || (result==null)) {
            logger.error("Nested entities that are NOT pointed to by any other entities exist.");

            logger.error("\tList of orphan nested entities:");
            while (iterator.hasNext()) {
                Map<String,Object> map = iterator.next();

                NestedEntity entity;

                for (String key : map.keySet()) {
                    entity = (NestedEntity)map.get(key);
                    logger.error("\t\tNode Info: {}/{}", entity.getClass().getSimpleName(), entity.getNodeId());
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks if entities are pointing to themselves as predecessors.
     * Expected the result set to be empty.
     * Any entity returned by this query is a condition that is not valid because
     * it leads to unpredictable behavior.
     *
     */
    public boolean noSelfReferencingEntities() {
        // Get entities that have themselves as predecessors;
        String selfReferencingQuery = "MATCH (n:ConfigEntity)<-[:PREDECESSOR]-(n:ConfigEntity) RETURN n";

        Result result = template.query(selfReferencingQuery, Collections.emptyMap());
        Iterator<Map<String,Object>> iterator = result.iterator();

        if ((result!=null && iterator.hasNext()) || (result==null)) {
            logger.error("Entities that are predecessors of themselves exist.");

            logger.error("\tList of self-referencing entities:");
            while (iterator.hasNext()) {
                Map<String,Object> map = iterator.next();

                ConfigEntity entity;

                for (String key : map.keySet()) {
                    entity = (ConfigEntity)map.get(key);
                    logger.error("\t\tNode Info: {}/{}/{}", entity.getClass().getSimpleName(), entity.getName(), entity.getUuid());
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks for nested (heritable entities) that are shared by more than one other entity
     * Expected the result set to be empty.
     * Any entity returned by this query is a condition that is not valid because
     * it leads to unpredictable behavior.
     *
     */
    public boolean noSharedNestedEntities() {
        // Get nested entities that are pointed to by more than one other entities;
        String sharedNestedEntitiesQuery = "MATCH (p1:IdEntity)-[]->(n:NestedEntity)<-[]-(p2:IdEntity) " +
                "WHERE ID(p1) < ID(p2) " +
                "RETURN n, p1, p2";

        Result result = template.query(sharedNestedEntitiesQuery, Collections.emptyMap());
        Iterator<Map<String, Object>> iterator = result.iterator();

        // No way to retrieve information about what type each value is from the map.
        // For now use the fact that the type of the value is inferred from the presence
        // of a relative url in the toString() of the map
        if ((result!=null && iterator.hasNext()) || (result==null)){
            logger.error("Nested entities that are shared between multiple IdEntities exist.");

            while (iterator.hasNext()) {
                Map<String,Object> map = iterator.next();

                IdEntity entity;
                NestedEntity nestedEntity;

                logger.error("\tTrio of a NestedEntity and two IdEntities that share it");

                for (String key : map.keySet()) {
                    // An IdEntity is told apart from a NestedEntity by a '/' in its toString(); a
                    // NestedEntity whose toString() contains '/' would hit a failing cast.
                    if (map.get(key).toString().indexOf('/') != -1) {
                        entity = (IdEntity) map.get(key);
                        logger.error("\t\tNode Info: {}/{}/{}", entity.getClass().getSimpleName(), entity.getKind(), entity.getUuid());
                    } else {
                        nestedEntity = (NestedEntity) map.get(key);
                        logger.error("\t\tNode Info: {}/{}", nestedEntity.getClass().getSimpleName(), nestedEntity.getNodeId());
                    }
                }
            }

            return false;
        } else {
            return true;
        }
    }
}
