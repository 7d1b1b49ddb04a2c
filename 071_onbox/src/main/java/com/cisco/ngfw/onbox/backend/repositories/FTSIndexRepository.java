package com.cisco.ngfw.onbox.backend.repositories;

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
public class FTSIndexRepository {
    private static Logger logger = LoggerFactory.getLogger(FTSIndexRepository.class);

    @Autowired
    protected NgfwTemplate ngfwTemplate;

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    private ContainerEntityRepository containerEntityRepository;

    @Autowired
    private NGFWCache ngfwCache;

    @Autowired
    private NgfwTemplate template;

    /**
     * The braces are parameter placeholders filled from PARAMETER_MAP; autoUpdate keeps the index
     * current as nodes change.
     */
    final String indexConfigEntitiesQuery = "CALL apoc.index.addAllNodes({ ftsIndex },{ ConfigEntity: [ {indexString} ]}, {autoUpdate:true})";
    final String queryIndexList = "CALL apoc.index.list()";

    /**
     * Each parameter maps to a value equal to its own name, so the index is named ftsIndex and
     * covers the indexString property.
     */
    static final Map<String, Object> PARAMETER_MAP = new HashMap<String, Object>(2) {
        {
            put("ftsIndex", "ftsIndex");
            put("indexString", "indexString");
        }
    };

    static final String CONTAINED_PAGE_FTS_BOOKMARK = "FTSBookmark";

    static final String filterQuery = "CALL apoc.index.search({indexName}, {searchVal}, -1) YIELD node AS indexMatchNode with COLLECT(DISTINCT indexMatchNode) AS indexMatchNodes MATCH (start:IdEntity:ConfigEntity) WHERE start.uuid={startUuid} AND NOT (start)-[:PREDECESSOR {action:'DEL'}]->() AND NOT ()-[:PREDECESSOR]->(start)CALL cisco.fts.filtercontained(indexMatchNodes, {entityClassName}, start, {startIdx}, {rulePositionIdx}, {containerUuid}, {skip}, {limit}) YIELD nodes AS objs, count AS c, indexList AS idx CALL cisco.entity.populate(objs, {depth}) YIELD nodes AS nPool, rels AS rPool RETURN objs, nPool, rPool, c, idx";

    /**
     * Any failure, including in the listing query that only feeds the log, is rethrown as
     * createFTSIndexFailed and the cause is dropped.
     */
    public void addIndexForConfigEntity() throws NGFWApplicationException {
        try {
            Result nodesResult = ngfwTemplate.query(indexConfigEntitiesQuery, PARAMETER_MAP);
            logger.info("FTS Node Count Information: " + nodesResult.queryResults().toString());
            Result indexList = ngfwTemplate.query(queryIndexList, Collections.EMPTY_MAP);
            logger.info("FTS added Indexes: " + indexList.queryResults().toString());
        } catch (Exception e) {
            throw new ApplicationException("VAL.createFTSIndexFailed");
        }
    }

    /**
     * Must be called inside an existing transaction. sortBy is only compared by reference with
     * NO_SORT, so any other collection logs an error and is ignored.
     */
    @Transactional(readOnly = true, propagation = Propagation.MANDATORY)
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> EntityList<T> getAllFTSFiltered(
                Class<S> containerClass, String entityClassName, String searchVal, String containerUuid,
                Collection<String> sortBy, Long skip, Long limit, RepositoryParam param) {

        EntityList<T> entityList = null;

        if (sortBy != EntityRepository.NO_SORT) {
            logger.error("FTS filtered contained objects are always returned in order. SortBy option ignored.");
        }

        /* We are getting the container by UUID simply to retrieve the head UUID.
         * Restrict queried depth to avoid populating the entire graph
         * under the container */

        RepositoryParam repositoryParam = new RepositoryParam().userName(param.getUserName()).numRefLevels(0);
        S container = configurationEntityRepository.getObjectByUuid(containerClass, containerUuid, repositoryParam);

        // An unknown container gives a null result. skip must not be null here or unboxing throws.
        if (null != container && (container.getContainedHeadUuid() == null || skip >= container.getContainedCount())) {
            return getEmptyEntityList();
        }

        if (null != container) {
            entityList = getFilteredRules(container, searchVal, entityClassName, skip, limit, param);
        }
        return entityList;
    }

    private <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> EntityList<T> getFilteredRules(
                S container, String searchVal, String entityClassName, Long skip, Long limit, RepositoryParam param) {


        // Bookmarks are keyed by container class, not container UUID, so two containers of the
        // same class share one bookmark; it holds the owning container UUID, index, UUID, search
        // string and rule position as one value and is used only by the container that stored it.
        Object[] bookmark = (Object[]) getBookmarkForContainer(container.getClass(), CONTAINED_PAGE_FTS_BOOKMARK);
        boolean ownBookmark = null != bookmark && container.getUuid().equals(bookmark[0]);
        Integer startIdx = ownBookmark ? (Integer) bookmark[1] : null;
        String startUuid = ownBookmark ? (String) bookmark[2] : null;
        String bookmarkSearchVal = ownBookmark ? (String) bookmark[3] : null;
        Integer rulePositionIdx = ownBookmark ? (Integer) bookmark[4] : null;

        // Since all strings in lucene index are lower case
        // we search only for lower case strings
        String searchKey = '*' + searchVal.toLowerCase() + '*';

        // If startUuid == null that means bookmark has been cleared.
        // If skip == null or startIdx == null that means skipping to a random access point.
        // If startIdx + 1 != skip then we are most probably doing a fetchAll
        // If searchVal is different than the search string in bookmark then we need to traverse from list head
        boolean traverseFromHead = startUuid == null || (null == skip) || (null == startIdx) ||
                (startIdx + 1 != skip) || bookmarkSearchVal == null || !bookmarkSearchVal.equals(searchKey);

        // With a valid bookmark the search resumes after the last returned element instead of
        // rescanning the list.
        if (traverseFromHead) {
            // We are done traversing the list or the list is clear.
            // Start from the list head.
            startIdx = 0;
            startUuid = ((S) container).getContainedHeadUuid();
            // Rule positions are numbered from 1 while startIdx counts from 0.
            rulePositionIdx = 1;
        }

        final String finalStartUuid = startUuid;
        final Integer finalStartIdx = startIdx;
        final Integer finalRulePositionIdx = rulePositionIdx;

        // The anonymous subclass needs effectively final locals, hence the copies above.
        Map<String, Object> queryParams = new HashMap<String, Object>(10)
        {
            {
                put("startUuid", finalStartUuid);
                put("startIdx", finalStartIdx);
                put("rulePositionIdx", finalRulePositionIdx);
                put("indexName", "ftsIndex");
                put("searchVal", searchKey);
                put("entityClassName", entityClassName);
                put("containerUuid", container.getUuid());
                put("depth", 1);
                put("skip", skip);
                put("limit", limit);
            }
        };

        EntityList<T> entityList = null;

        Result result = template.query(filterQuery, queryParams);
        if (result != null && result.iterator() != null && result.iterator().hasNext()) {
            // Each call to result.iterator() may restart iteration, so these reads all take the
            // first row.
            Object row = result.iterator().next().get("objs");
            if (row == null) {
                return getEmptyEntityList();
            }

            Object indexRow = result.iterator().next().get("idx");
            Number count = (Number) result.iterator().next().get("c");

            // A single entity result is wrapped and returned as it is.
            if (ConfigEntity.class.isAssignableFrom(row.getClass())) {
                entityList = new EntityList<>();
                entityList.setEntities(Collections.singletonList((T) row));
                entityList.setIndexList(Collections.singletonList((Integer) indexRow));
                entityList.setCount(count.longValue());
                return entityList;
            }

            List<T> resList = new ArrayList<>();
            List<Integer> indexList = new ArrayList<>();
            // The second test checks the local indexList, which is always an ArrayList, so only
            // row decides; idx is then assumed to be an Integer array.
            if (Iterable.class.isAssignableFrom(row.getClass()) && Iterable.class.isAssignableFrom(indexList.getClass())) {
                resList = (List<T>) row;
                indexList = Arrays.asList((Integer[]) indexRow);
            }

            int pageSize = resList.size();
            // A bookmark is only kept for multi-element pages with both skip and limit. Example:
            // skip 20 and 10 results bookmark index 29, so a next call with skip 30 resumes from
            // it.
            if(null != skip && null != limit && pageSize > 1) {
                // Bookmark the UUID and index of this contained object.
                // The index is in real numbering and does not account
                // for the entries filtered by a search value.
                String lastElementUuid = resList.get(pageSize - 1).getUuid();
                // toIntExact throws ArithmeticException if the index passes the int range.
                Integer lastElementIndex = Math.toIntExact(skip + pageSize - 1);
                Integer lastFilteredRulePosition = indexList.get(indexList.size() - 1);

                setBookmarkForContainer(container.getClass(), CONTAINED_PAGE_FTS_BOOKMARK, new Object[] {container.getUuid(),
                        lastElementIndex, lastElementUuid, searchKey, lastFilteredRulePosition});
            } else {
                // Clear the bookmarks for this entity. This may be an end page or
                // fetchAll api call.
                clearFTSBookmarks(container.getClass());
            }

            entityList = new EntityList<>();
            entityList.setEntities(resList);
            entityList.setIndexList(indexList);
            entityList.setCount(count.longValue());

        } else {
            logger.debug("No contained objects found after FTS search");
            return getEmptyEntityList();
        }
        return entityList;
    }

    private Object getBookmarkForContainer(Class<?> containerType, String keyType) {
        return containerEntityRepository.getBookmarkForContainer(containerType, keyType);
    }

    private void setBookmarkForContainer(Class<?> containerType, String keyType, Object value) {
        containerEntityRepository.setBookmarkForContainer(containerType, keyType, value);
    }

    /**
     * Raw types let one empty list serve any element type.
     */
    private EntityList getEmptyEntityList() {
        EntityList entityList = new EntityList();
        entityList.setCount(0L);
        entityList.setEntities(new ArrayList());
        entityList.setIndexList(new ArrayList());
        return entityList;
    }

    /**
     * Keys are the class simple name plus the bookmark suffix; classes sharing a simple name share
     * keys.
     */
    public void clearFTSBookmarks(Class<?> containerType) {
        logger.debug("Clearing FTS bookmark cache");
        ngfwCache.removeKey(containerType.getSimpleName() + CONTAINED_PAGE_FTS_BOOKMARK);
    }

}
