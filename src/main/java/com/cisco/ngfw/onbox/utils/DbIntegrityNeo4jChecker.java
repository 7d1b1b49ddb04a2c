/*
 * Checks the stored graph for structural consistency and reports a single pass or fail.
 * verifyIntegrity runs four repository checks and then noBrokenNextRels, and it never returns
 * early, so every check runs and logs even after one has failed. noBrokenNextRels loads every
 * ContainerObject node and hands each one to validateChain. validateChain collects the NEXT edges
 * stamped with that container's uuid into a from-to map. It then compares the edge count with
 * containedCount and walks the map from the head uuid, expecting to end at the tail uuid.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.backend.repositories.TroubleshootRepository;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainerObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

//This class will check the integrity of nodes and edges.
@Component
public class DbIntegrityNeo4jChecker implements DbIntegrityChecker {


    private static Logger logger = LoggerFactory.getLogger(DbIntegrityNeo4jChecker.class);

    @Autowired
    TroubleshootRepository troubleshootRepository;

    @Autowired
    NgfwTemplate template;

    @Override
    public boolean verifyIntegrity() {

        logger.info("Starting DbIntegrityNeo4jChecker");

        // The result starts true and any failing check flips it to false, so the method returns
        // true only when all five checks pass.
        boolean result = true;

        if (!troubleshootRepository.noOrphanNestedEntities()) {
            result = false;
        }

        if (!troubleshootRepository.noSelfReferencingEntities()){
            result = false;
        }

        if (!troubleshootRepository.noSharedNestedEntities()) {
            result = false;
        }

        if (!troubleshootRepository.noSharedUuidWithoutPredecessor()) {
            result = false;
        }

        // The NEXT chain check is done here against the template rather than through the
        // repository.
        if(!noBrokenNextRels()){
            result=false;
        }
        logger.info("Finished DbIntegrityNeo4jChecker");
        return result;
    }

    private static final String FIND_CONTAINER_OBJECTS_QUERY =
            "MATCH (n:ContainerObject) RETURN n;";

    /**
     * The {containerUuid} placeholder is filled from the parameter map built in validateChain, so
     * only NEXT edges whose containerUuid property matches the container being checked are
     * returned.
     */
    private static final String GET_NEXT_RELATIONS = "MATCH (n)-[x:NEXT]->(m) WHERE x.containerUuid={containerUuid} RETURN n.uuid AS from, m.uuid AS to";

    public boolean noBrokenNextRels() {
        boolean brokenNextRel = true;

        // Each result row maps a column name to its value, and the query returns the single column
        // n. The cast below therefore expects that value to be a mapped ContainerObject.
        Result result = template.query(FIND_CONTAINER_OBJECTS_QUERY, Collections.emptyMap());
        Iterator<Map<String, Object>> iterator = result.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> map = iterator.next();
            for (String key : map.keySet()) {
                ContainerObject containerObject = (ContainerObject) map.get(key);
                if (!validateChain(containerObject)) {
                    // The loop keeps going after a failure so that every broken container gets its
                    // own error log.
                    brokenNextRel = false;
                }
            }
        }
        return brokenNextRel;
    }

    private boolean validateChain(ContainerObject containerObject) {

        Map<String, Object> parameterMap = new HashMap<>(1);
        parameterMap.put("containerUuid", ((ConfigEntity)containerObject).getUuid());

        // Keyed by the source uuid. If two edges leave the same node, the later put overwrites the
        // earlier one, so the size counts distinct sources.
        Map<String, String> nextRelations = new HashMap<>();

        Result result = template.query(GET_NEXT_RELATIONS, parameterMap);
        Iterator<Map<String, Object>> iterator = result.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> map = iterator.next();
            nextRelations.put((String) map.get("from"), (String) map.get("to"));
        }
        // With no edges, only two shapes are accepted: an empty container (count 0, no head, no
        // tail) or a single member (count 1, head equal to tail).
        if (nextRelations.size() == 0) {
            if (containerObject.getContainedCount() == 0 && containerObject.getContainedHeadUuid() == null && containerObject.getContainedTailUuid() == null) {
                logger.trace("A good looking zero count container");

            } else if (containerObject.getContainedCount() == 1 && containerObject.getContainedHeadUuid() != null && containerObject.getContainedHeadUuid().equals(containerObject.getContainedTailUuid())) {
                logger.trace("A good looking one count container");
            } else {
                // we found no next links with a non good looking short chain
                logger.error("A corrupted short next chain found, not sure what's wrong with it");
                return false;
            }
        } else {
            // A chain of n members has n-1 links. For example, a count of 3 needs exactly 2 edges
            // such as A→B and B→C.
            if (containerObject.getContainedCount() - 1 != nextRelations.size()) {
                // too many or two few links
                logger.error("We have too many or two few next relations for the containerCount");
                return false;
            }
            String currentUuid = containerObject.getContainedHeadUuid();
            // Each visited edge is removed, so a cycle cannot loop forever and the walk stops once
            // the map is empty. For example, with head A and {A→B, B→C}, the walk takes A→B to
            // reach B, then B→C to reach C, leaving the map empty.
            do {
                // A missing key means the walk reached a node with no outgoing edge while other
                // edges remain, for instance a second disconnected chain.
                if (!nextRelations.containsKey(currentUuid)) {
                    logger.error("Missing next relation, we're looking for " + currentUuid);
                    return false;
                }
                currentUuid = nextRelations.remove(currentUuid);
            } while (!nextRelations.isEmpty());
            // After all links are consumed, the last node reached must be the recorded tail.
            if (!currentUuid.equals(containerObject.getContainedTailUuid())) {
                logger.error("We have a broken chain with object " + containerObject);
                return false;
            }
            logger.trace("We finished the chain as expected with matching uuid");
        }
        return true;
    }
}
