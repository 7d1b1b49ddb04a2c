package com.cisco.ngfw.onbox.backend.cfgimpexp.utils;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.utils.NodeDependencySorter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This is a Helper to query the DB about ContainerObject-ContainerObject
 * and ContainerObject-ContainedObject relations in a proper order.
 *
 */
@Component
public class ContainerContainedQueryHelper {

    public static final String FIELD_CONTAINER_UUID = "containerUuid";
    public static final String FIELD_START_UUID = "startUuid";
    public static final String FIELD_END_UUID = "endUuid";
    public static final String FIELD_ID_OF_NEXT_LINK = "idOfNextLink";
    /**
     * Applied to the node bound as s: it must have no incoming PREDECESSOR link, and no outgoing
     * PREDECESSOR link with action DEL or DEL_CONTAINED.
     */
    public static final String LATEST_OBJ_STATE_COND = "(NOT (s)<-[:PREDECESSOR]-()) AND (NOT (s)-[:PREDECESSOR {action:'DEL'}]->()) AND (NOT (s)-[:PREDECESSOR {action:'DEL_CONTAINED'}]->())";
    /**
     * Requires the node bound as s to be in the DEPLOYED state.
     */
    public static final String DEPLOYED_STATE_COND = "(s.objectState = 'DEPLOYED')";

    @Autowired
    NgfwTemplate ngfwTemplate;

    /**
     *
     * @param isDeployedOnly
     * @return always a never-null list; empty list if no ContainerObject in DB
     */
    public List<ConfigEntity> getAllContainerObjectsFromDb(boolean isDeployedOnly) {
        String stateCond = (isDeployedOnly)
                                ? DEPLOYED_STATE_COND
                                : LATEST_OBJ_STATE_COND;
        // The state condition is pasted into the query text, so it has to be valid Cypher written
        // in terms of the variable s.
        return getAllContainerObjectsFromDb(stateCond);
    }


    /**
     * Get all ContainerObject-classes instances from DB
     *
     * @return always a never-null list; empty list if no ContainerObject in DB
     */
    public List<ConfigEntity> getAllContainerObjectsFromDb(String sNodeStateCondition) {
        // The container labels are passed as a parameter; only the state condition is
        // concatenated.
        String query = "MATCH (s:ConfigEntity) WHERE (s.concreteType IN {containerLabels}) AND "
                        + sNodeStateCondition
                        + " return s";
        List<String> containerLabels = ConfigImpExpModelClassInfo.getModelClassSimpleNames(
                                        ConfigImpExpModelClassInfo.getAllContainerObjectClasses() );
        Map<String, Object> parameterMap = new HashMap<String, Object>(1);
        parameterMap.put("containerLabels", containerLabels);

        Iterable<ConfigEntity> result = ngfwTemplate.query(ConfigEntity.class, query, parameterMap);
        List<ConfigEntity> list = new ArrayList<ConfigEntity>();
        // Copies the lazy Iterable into a list so the caller gets a list it can size and index.
        for(ConfigEntity e : result) {
            list.add(e);
        }
        return list;
    }

    /**
     * This method finds all links from one to all the other objects,
     * sort the links and return a list of uuids of contained objects
     * of the input ContainerObject.
     *
     * If startUuidToIdOfNextLinkMap is not null, the method fulfill
     * the map.
     *
     * @param containerObject : must be a ContainerObject object
     * @param startUuidToIdOfNextLinkMap: null, or a given map. Once it is not null, fulfill it.
     * @param isDeployedOnly
     * @return always a never null list; empty list if no contained object of the input container.
     */
    public List<String> getContainedObjectUuidsInsertOrder(ConfigEntity containerObject,
            boolean isDeployedOnly,
            Map<String, Long> startUuidToIdOfNextLinkMap) {
        String stateCond = (isDeployedOnly)
                                ? DEPLOYED_STATE_COND
                                : LATEST_OBJ_STATE_COND;
        return getContainedObjectUuidsInsertOrder(containerObject, startUuidToIdOfNextLinkMap, stateCond);
    }


    /**
     * This method finds all links from one to all the other objects,
     * sort the links and return a list of uuids of contained objects
     * of the input ContainerObject.
     *
     * If startUuidToIdOfNextLinkMap is not null, the method fulfill
     * the map.
     *
     * @param containerObject : must be a ContainerObject object
     * @param startUuidToIdOfNextLinkMap: null, or a given map. Once it is not null, fulfill it.
     * @return always a never null list; empty list if no contained object of the input container.
     */
    public List<String> getContainedObjectUuidsInsertOrder(ConfigEntity containerObject,
            Map<String, Long> startUuidToIdOfNextLinkMap,
            String sNodeStateCondition) {
        // Throws ClassCastException if the entity is not a ContainerObject.
        ContainerObject container = (ContainerObject)containerObject;
        // use containedCount to check early returns & throw to detect error;
        if(container.getContainedCount() == null || container.getContainedCount() == 0) {
            // Counts of zero or below three are answered from the container's own fields without
            // running a query.
            return new ArrayList<String>(1);
        }
        if(container.getContainedCount() == 1) {
            // Arrays.asList gives a fixed-size list, so callers must not add to or remove from
            // these results.
            return Arrays.asList(container.getContainedHeadUuid());
        }
        if(container.getContainedCount() == 2) {
            return Arrays.asList(container.getContainedHeadUuid(),
                    container.getContainedTailUuid());
        }

        // 1. query the NEXT links among the contained objects of this container
        Class containedClass = ConfigImpExpModelClassInfo.getContainedObjectClass(container.getClass());
        if(containedClass == null) {
            throw new IllegalStateException("No ContainedObject class is found for ContainerObject class: "
                                                + containerObject.getClass().getCanonicalName());
        }
        // The condition applies only to s, the start of each link. A tail node is filtered only
        // where it also starts a link.
        String queryTmpl = "MATCH (s:%s) -[r:NEXT]-> (e:%s) WHERE "
                + sNodeStateCondition
                + " AND (r.containerUuid = {containerUuid}) RETURN s.uuid AS startUuid, e.uuid AS endUuid, ID(r) AS idOfNextLink";
        String query = String.format(queryTmpl, containedClass.getSimpleName(), containedClass.getSimpleName());

        Map<String, Object> parameterMap = new java.util.HashMap<String, Object>(1);
        parameterMap.put("containerUuid", containerObject.getUuid());

        Iterable<Map<String, Object>> maps = ngfwTemplate.query(query, parameterMap).queryResults();
        Map<String, String> oneToNextDepMap = new HashMap<String, String>();
        for(Map<String, Object> m : maps) {
            // A start uuid repeated across rows keeps its last end uuid and last link id.
            oneToNextDepMap.put((String)m.get("startUuid"), (String)m.get("endUuid"));
            if(startUuidToIdOfNextLinkMap != null) {
                Long idOfNext = (Long)m.get("idOfNextLink");
                startUuidToIdOfNextLinkMap.put((String)m.get("startUuid"), idOfNext);
            }
        }
        // A count of three or more with no NEXT link in the chosen state means the stored count
        // and links disagree.
        if(oneToNextDepMap.isEmpty()) {
            throw new IllegalStateException("No NEXT link is found for ContainerObject("
                    + container + "): containedCount = "
                    + container.getContainedCount());
        }
        // 2. sorted out the list of contained coObj uuids for maintaining the NEXT-link order
        List<String> sortedContainedUuids = NodeDependencySorter.sortOneToOneDependency(oneToNextDepMap);
        // The sorted list is reversed so that it begins at the head of the NEXT chain. For
        // example, the links A->B and B->C should give [A, B, C].
        Collections.reverse(sortedContainedUuids);

        return sortedContainedUuids;
    }

    /**
     * This method finds all NEXT links between contained objects,
     * sorts the links per container and returns a map from container uuid
     * to the list of uuids of its contained objects.
     *
     * If startUuidToIdOfNextLinkMap is not null, the method also fulfill the map.
     *
     * @param isDeployedOnly
     * @param startUuidToIdOfNextLinkMap : a map from start coModel uuid to idOfNextLink.
     * @return always a never null map; empty map if no NEXT link is found.
     */
    public Map<String, List<String>> getAllContainedObjectUuidsInsertOrder(boolean isDeployedOnly,
                Map<String, Long> startUuidToIdOfNextLinkMap) {
        String stateCond = (isDeployedOnly)
                                ? DEPLOYED_STATE_COND
                                : LATEST_OBJ_STATE_COND;
        return getAllContainedObjectUuidsInsertOrder(startUuidToIdOfNextLinkMap,
                stateCond);
    }


    /**
     * This method finds all NEXT links between contained objects,
     * sorts the links per container and returns a map from container uuid
     * to the list of uuids of its contained objects.
     *
     * If startUuidToIdOfNextLinkMap is not null, the method also fulfill the map.
     *
     * @param startUuidToIdOfNextLinkMap : a map from start coModel uuid to idOfNextLink.
     * @return always a never null map; empty map if no NEXT link is found.
     */
    public Map<String, List<String>> getAllContainedObjectUuidsInsertOrder(
            Map<String, Long> startUuidToIdOfNextLinkMap,
            String sNodeStateCondition) {
        String query = "MATCH (s:ConfigEntity) -[r:NEXT]-> (e:ConfigEntity) WHERE "
                        + sNodeStateCondition
                        + " RETURN s.uuid AS startUuid, e.uuid AS endUuid, r.containerUuid AS containerUuid, ID(r) AS idOfNextLink";

        // This runs across all containers at once and groups the rows by the containerUuid on each
        // link.
        Iterable<Map<String, Object>> maps = ngfwTemplate.query(query, new HashMap(0)).queryResults();
        Map<String, Map<String, String> > containerToDepMap = new HashMap<String, Map<String, String>>();
        for(Map<String, Object> m : maps) {
            // The raw value is used for the lookup, but toString() is used as the key when
            // storing. A non-String containerUuid would never match, so each of its rows would
            // start a fresh map.
            Map<String, String> oneToNextDepMap = containerToDepMap.get(m.get("containerUuid"));
            if(oneToNextDepMap == null) {
                oneToNextDepMap = new HashMap<String, String>();
                // Throws NullPointerException for a NEXT link that has no containerUuid.
                containerToDepMap.put(m.get("containerUuid").toString(), oneToNextDepMap);
            }
            oneToNextDepMap.put((String)m.get("startUuid"), (String)m.get("endUuid"));
            if(startUuidToIdOfNextLinkMap != null) {
                Long idOfNext = (Long)m.get("idOfNextLink");
                // Link ids from every container share one map, keyed only by start uuid.
                startUuidToIdOfNextLinkMap.put((String)m.get("startUuid"), idOfNext);
            }
        }
        Map<String, List<String>> containerToSortedContained = new HashMap<String, List<String>>(containerToDepMap.size());
        for(String containerUuid : containerToDepMap.keySet()) {
            Map<String, String> oneToNextDepMap = containerToDepMap.get(containerUuid);
            // sorted out the list of contained coObj uuids for maintaining the NEXT-link order
            List<String> sortedContainedUuids = NodeDependencySorter.sortOneToOneDependency(oneToNextDepMap);
            // As in the single-container method, the list is reversed to run from head to tail.
            Collections.reverse(sortedContainedUuids);
            containerToSortedContained.put(containerUuid, sortedContainedUuids);
        }

        return containerToSortedContained;
    }


}
