/*
 * Builds an APOC full-text index over ConfigEntity nodes and serves filtered pages of a
 * container's contained objects. getAllFTSFiltered loads the container, then runs one Cypher query
 * that searches the index, filters the matches from a start node with a custom procedure, and
 * populates children. A bookmark for the last element of each page is kept in NGFWCache, so the
 * next consecutive page resumes there instead of walking from the head. The listener callbacks
 * drop that bookmark whenever a contained object of the container is created, updated or deleted.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class FTSIndexRepositoryImpl implements ContainerEntityDbActionListener, FTSIndexRepository {

    private static Logger logger = LoggerFactory.getLogger(FTSIndexRepositoryImpl.class);
    private NgfwTemplate ngfwTemplate;
    private ConfigurationEntityRepository configurationEntityRepository;
    private NGFWCache ngfwCache;
    /**
     * Uses the index name and property name supplied through PARAMETER_MAP; autoUpdate asks APOC
     * to keep the index current as nodes change.
     */
    private final String indexConfigEntitiesQuery = "CALL apoc.index.addAllNodes({ ftsIndex },{ ConfigEntity: [ {indexString} ]}, {autoUpdate:true})";
    private final String queryIndexList = "CALL apoc.index.list()";
    /**
     * A static map built once with double-brace initialization; it binds both query parameters to
     * fixed names and is never changed afterwards.
     */
    private static final Map<String, Object> PARAMETER_MAP = new HashMap<String, Object>(2) {{
        put("ftsIndex", "ftsIndex");
        put("indexString", "indexString");
    }};

    //Bookmark cache constants
    // One value: owning container uuid, bookmark index in filtered contained objects, bookmark UUID,
    // search string of the filter and rule position index
    private static final String CONTAINED_PAGE_FTS_BOOKMARK = "FTSBookmark";

    /**
     * The query yields one row: objs, the filtered page; c, the total match count; idx, the rule
     * positions of the page's objects; and nPool and rPool, the populated nodes and relationships.
     * The start node must have no outgoing PREDECESSOR edge with action 'DEL' and no incoming
     * PREDECESSOR edge.
     */
    private static final String filterQuery = ""
            // Query index to get all elements matching search key
            + "CALL apoc.index.search({indexName}, {searchVal}, -1) YIELD node AS indexMatchNode "
            + "with COLLECT(DISTINCT indexMatchNode) AS indexMatchNodes "

            // Get start element of page from Neo4j graph
            + "MATCH (start:IdEntity:ConfigEntity) WHERE start.uuid={startUuid} "
            + "AND NOT (start)-[:PREDECESSOR {action:'DEL'}]->() AND NOT ()-[:PREDECESSOR]->(start)"

            // Given indexes of all matching elements,get filtered elements with containedIndex between startIdx and startIdx+limt
            + "CALL cisco.fts.filtercontained(indexMatchNodes, {entityClassName}, start, {startIdx}, {rulePositionIdx}, {containerUuid}, {skip}, {limit}) "
            + "YIELD nodes AS objs, count AS c, indexList AS idx "

            // Fetch child objects based on depth required
            + "CALL cisco.entity.populate(objs, {depth}) YIELD nodes AS nPool, rels AS rPool "
            + "RETURN objs, nPool, rPool, c, idx";

    @Autowired
    public FTSIndexRepositoryImpl(NgfwTemplate ngfwTemplate, ConfigurationEntityRepository configurationEntityRepository, NGFWCache ngfwCache) {
        this.ngfwTemplate = ngfwTemplate;
        this.configurationEntityRepository = configurationEntityRepository;
        this.ngfwCache = ngfwCache;
    }

    /**
     * Function that creates an index and adds all the configEntities in the graph database.
     * @throws NGFWApplicationException: Index Creation Failed.
     */
    @Override
    public void addIndexForConfigEntity() throws NGFWApplicationException {
        try {
            Result nodesResult = ngfwTemplate.query(indexConfigEntitiesQuery, PARAMETER_MAP);
            // Both results are only logged; the method returns nothing.
            logger.info("FTS Node Count Information: " + nodesResult.queryResults().toString());
            Result indexList = ngfwTemplate.query(queryIndexList, Collections.EMPTY_MAP);
            logger.info("FTS added Indexes: " + indexList.queryResults().toString());
        } catch (Exception e) {
            // Any failure, from either query, becomes an ApplicationException carrying only the
            // message key, without the original exception.
            throw new ApplicationException("VAL.createFTSIndexFailed");
        }
    }

    /**
     * With MANDATORY propagation, Spring throws if no transaction is already active, so callers
     * must open one first.
     */
    @Override
    @Transactional(readOnly = true, propagation = Propagation.MANDATORY)
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> EntityList<T> getAllFTSFiltered(Class<S> containerClass, String entityClassName, String searchVal, String containerUuid, Collection<String> sortBy, Long skip, Long limit, RepositoryParam param) {
        EntityList<T> entityList = null;

        // not allowing deviation from rule order initially
        if (sortBy != EntityRepository.NO_SORT) {
            // A sort order other than NO_SORT is only logged and then ignored; results keep rule
            // order.
            logger.error("FTS filtered contained objects are always returned in order. SortBy option ignored.");
        }

        // return empty list if no header object or if skip index is out of bounds
        RepositoryParam repositoryParam = new RepositoryParam().userName(param.getUserName()).numRefLevels(0);
        S container = configurationEntityRepository.getObjectByUuid(containerClass, containerUuid, repositoryParam);
        // For example, a container holding 20 contained objects with skip 20 returns an empty list
        // before any search runs.
        if (null != container && (((ContainerObject) container).getContainedHeadUuid() == null
                || skip >= ((ContainerObject) container).getContainedCount())) {
            return getEmptyEntityList();
        }
        // If no container has the given uuid, entityList stays null and null is returned.
        if (null != container) {
            entityList = getFilteredRules(container, searchVal, entityClassName, skip, limit, param);
        }
        return entityList;
    }

    //Call the Algorithm Using the Index
    private <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> EntityList<T> getFilteredRules(S container, String searchVal, String entityClassName, Long skip, Long limit, RepositoryParam param) {
        // Bookmarks are keyed by the container class's simple name, so all containers of one class
        // share a single bookmark; it is used only by the container that stored it.
        Object[] bookmark = (Object[]) getBookmarkForContainer(container.getClass(), CONTAINED_PAGE_FTS_BOOKMARK);
        // Bookmark layout: [0] container uuid, [1] index of the last element served, [2] that
        // element's uuid, [3] the wildcard search key, [4] its rule position. Its fields are read
        // only when slot 0 matches this container.
        boolean ownBookmark = null != bookmark && container.getUuid().equals(bookmark[0]);
        Integer startIdx = ownBookmark ? (Integer) bookmark[1] : null;
        String startUuid = ownBookmark ? (String) bookmark[2] : null;
        String bookmarkSearchVal = ownBookmark ? (String) bookmark[3] : null;
        Integer rulePositionIdx = ownBookmark ? (Integer) bookmark[4] : null;

        // wrap the lower-cased search value in wildcards
        String searchKey = "*" + searchVal.toLowerCase() + "*";

        //perform a fresh fetch of rules
        boolean traverseFromHead = (startUuid == null || null == skip || null == startIdx ||
                (startIdx + 1) != skip || (bookmarkSearchVal == null) || !(bookmarkSearchVal.equals(searchKey)));
        // A fresh walk starts at the head uuid with startIdx 0 and rule position 1.
        if (traverseFromHead) {
            startIdx = 0;
            startUuid = container.getContainedHeadUuid();
            rulePositionIdx = 1;
        }

        // These effectively final copies are needed because the anonymous map initializer below
        // cannot capture the reassigned locals.
        String finalStartUuid = startUuid;
        Integer finalStartIdx = startIdx;
        Integer finalRulePositionIdx = rulePositionIdx;
        Map<String, Object> queryParams = new HashMap<String, Object>(10) {{
            put("startUuid", finalStartUuid);
            put("startIdx", finalStartIdx);
            put("rulePositionIdx", finalRulePositionIdx);
            put("indexName", "ftsIndex");
            put("searchVal", searchKey);
            put("entityClassName", entityClassName);
            put("containerUuid", container.getUuid());
            // Depth 1 asks cisco.entity.populate to fetch one level of children for each returned
            // object.
            put("depth", 1);
            put("skip", skip);
            put("limit", limit);
        }};

        EntityList<T> entityList = null;
        Result result = ngfwTemplate.query(filterQuery, queryParams);
        // No rows means nothing matched, so an empty list is returned, not null.
        if (result == null || result.iterator() == null || !result.iterator().hasNext()) {
            logger.debug("No contained objects found after FTS search");
            return getEmptyEntityList();
        }

        //actual contained objects
        Object row = result.iterator().next().get("objs");
        // A null objs column also yields an empty list.
        if (null == row) return getEmptyEntityList();
        Object indexRow = result.iterator().next().get("idx");
        Number count = (Number) result.iterator().next().get("c");

        // single entity returned instead of a list
        if (ConfigEntity.class.isAssignableFrom(row.getClass())) {
            entityList = new EntityList<T>();
            entityList.setEntities(Collections.singletonList((T) row));
            entityList.setIndexList(Collections.singletonList((Integer) indexRow));
            entityList.setCount(count.longValue());
            return entityList;
        }

        List<T> resList = new ArrayList<>();
        List<Integer> indexList = new ArrayList<>();
        if (Iterable.class.isAssignableFrom(row.getClass()) && Iterable.class.isAssignableFrom(indexList.getClass())) {
            resList = (List<T>) row;
            indexList = Arrays.asList((Integer[]) indexRow);
        }
        // pageSize counts the objects actually returned, which may be fewer than limit.
        int pageSize = resList.size();

        // update bookmarks for next page if paging params are not null
        if (null != skip && null != limit && pageSize > 1) {
            String lastElementUuid = resList.get(pageSize - 1).getUuid();
            // For example, skip 10 with 5 objects returned stores index 14; a following call with
            // skip 15 meets startIdx + 1 == skip and resumes from that element. Math.toIntExact
            // throws ArithmeticException if the value exceeds the int range.
            Integer lastElementIndex = Math.toIntExact((skip + pageSize - 1));
            Integer lastFilteredRulePosition = indexList.get(indexList.size() - 1);
            setBookmarkForContainer(container.getClass(), CONTAINED_PAGE_FTS_BOOKMARK, new Object[] {container.getUuid(),
                    lastElementIndex, lastElementUuid, searchKey, lastFilteredRulePosition});
        } else { // reset bookmarks
            clearFTSBookmarks(container.getClass());
        }

        entityList = new EntityList<T>();
        entityList.setEntities(resList);
        entityList.setIndexList(indexList);
        entityList.setCount(count.longValue());
        return entityList;
    }

    //Get Object From Cache
    private Object getBookmarkForContainer(Class<?> containerType, String keyType) {
        // Null arguments are logged and treated as no bookmark.
        if (null != keyType && null != containerType)
            return ngfwCache.getKey(containerType.getSimpleName() + keyType);

        logger.error("Invalid values given for cached bookmark access");
        return null;
    }

    //Set Object In Cache
    private void setBookmarkForContainer(Class<?> containerType, String keyType, Object value) {
        // The key is the container class's simple name followed by the bookmark suffix, matching
        // the key used for reads and for removal.
        ngfwCache.setKey(containerType.getSimpleName() + keyType, value);
    }

    //Empty result list
    private EntityList getEmptyEntityList() {
        // Returns a count of 0 and empty, non-null entity and index lists, so callers can iterate
        // without null checks.
        EntityList entityList = new EntityList();
        entityList.setCount(0L);
        entityList.setEntities(new ArrayList<>());
        entityList.setIndexList(new ArrayList<>());
        return entityList;
    }

    /**
     * Removes the single bookmark shared by every container of this class.
     */
    void clearFTSBookmarks(Class<?> containerType) {
        logger.debug("Clearing FTS bookmark cache");
        ngfwCache.removeKey(containerType.getSimpleName() + CONTAINED_PAGE_FTS_BOOKMARK);
    }

    // Override event listener callbacks to implement cache clearing on updates, creates, and deletes.
    @Override
    public <T extends ConfigEntity & ContainerObject, S extends ConfigEntity & ContainedObject> void postSaveContainerAfterCreateContained(T containerEntity,
                                                                                                                                          S containedEntity, RepositoryParam param, DbEventParams dbParams) {
        // Once contained objects change, a stored index and uuid may no longer match positions in
        // the container, so the bookmark is cleared and the next page walks from the head.
        clearFTSBookmarks(containerEntity.getClass());
    }
    @Override
    public <T extends ConfigEntity & ContainerObject, S extends ConfigEntity & ContainedObject> void postSaveContainerAfterUpdateContained(T containerEntity,
                                                                                                                                          S containedEntity, RepositoryParam param, DbEventParams dbParams) {
        // An update can change the indexed text or the order, so the bookmark is cleared just as
        // it is after a create.
        clearFTSBookmarks(containerEntity.getClass());
    }
    @Override
    public <T extends ConfigEntity & ContainerObject, S extends ConfigEntity & ContainedObject> void postSaveContainerAfterDeleteContained(T containerEntity,
                                                                                                                                          S containedEntity, RepositoryParam param, DbEventParams dbParams) {
        // A delete shifts later positions, so the bookmark is cleared here too.
        clearFTSBookmarks(containerEntity.getClass());
    }
}
