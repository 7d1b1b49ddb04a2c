/*
 * Keeps ordered lists of contained entities inside container entities in a Neo4j graph: each
 * container stores the head uuid, tail uuid and count of its list, and each contained node links
 * to its successor through a Next relationship tagged with that container's uuid, so one node can
 * sit in several lists. Reads load the container through ConfigurationEntityRepository, then call
 * stored graph-list procedures that walk the chain, fetch an index or find a node's neighbours.
 * Writes rewire the affected neighbours through setNextPointerInDb and then save the container's
 * new head, tail and count in one update, with container listeners called before and after. A page
 * bookmark per container class, kept in NGFWCache, lets later page reads start mid-list; each
 * create, update and delete clears it before changing links. The write entry points use mandatory
 * transaction propagation, so they must run inside an open transaction.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.NestedEntityOrderProcessor;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.Next;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.relations.Predecessor;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Repository class for database operations for nested types
 */
@Component
public class ContainerEntityRepositoryImpl implements ContainerEntityRepository {

    private static Logger logger = LoggerFactory.getLogger(ContainerEntityRepositoryImpl.class);

    /**
     * Generic repository that does the actual loads, saves, updates and deletes; this class adds
     * list linking and listener calls around those calls.
     */
    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Runs raw Cypher queries and stored procedure calls, and performs the direct saves and
     * deletes of neighbour nodes and Next links.
     */
    @Autowired
    private NgfwTemplate template;

    /**
     * Supplies the label string that is formatted into the %s of the list queries, so the head
     * match is limited to nodes of the contained type.
     */
    @Autowired
    private Neo4jLabelsProvider neo4jLabelsProvider;

    /**
     * Shared cache holding the page bookmark, keyed by container class simple name followed by
     * "Bookmark".
     */
    @Autowired
    private NGFWCache ngfwCache;

    /**
     * Starts as an empty list so every forEach over listeners works when no listener beans exist;
     * the optional setter replaces it.
     */
    private List<ContainerEntityDbActionListener> actionListeners = Collections.emptyList();

    /**
     * Config-entity listeners, called only around the neighbour saves in updateAffected; empty
     * unless the optional setter is called.
     */
    private List<ConfigEntityDbActionListener> configActionListeners = Collections.emptyList();

    /**
     * With required=false Spring skips this setter when no matching beans exist, leaving the empty
     * default in place.
     */
    @Autowired(required = false)
    public void setActionListeners(List<ContainerEntityDbActionListener> actionListeners) {
         this.actionListeners = actionListeners;
    }

    @Autowired(required = false)
    public void setConfigActionListeners(List<ConfigEntityDbActionListener> configActionListeners) {
        this.configActionListeners = configActionListeners;
    }

    /**
     * Get container by uuid
     * @param entityClass
     * @param uuid
     * @param param
     * @return
     */
    @Override
    @Transactional(readOnly = true)
    public <T extends ConfigEntity & ContainerObject> T getObjectByUuid(Class<T> entityClass, String uuid,
            RepositoryParam param) {
        // Before the load listeners get only the class, with no container or contained entity;
        // afterwards they get whatever the repository returned and an empty contained list. The
        // event type is READ_SINGLE here, unlike the READ used by the name and all-objects
        // lookups.
        actionListeners.forEach(l->  l.beforeActionContainer(entityClass, Optional.empty(), Optional.empty(),
                param, new DbEventParams(DbEventParams.DbEventType.READ_SINGLE)));

        T container = configurationEntityRepository.getObjectByUuid(entityClass, uuid, param);

        actionListeners.forEach(l-> l.afterActionContainer(container, Collections.emptyList(), param,
                new DbEventParams(DbEventParams.DbEventType.READ_SINGLE)));

        return container;
    }

    @Override
    @Transactional(readOnly = true)
    public <T extends ConfigEntity & ContainerObject> T getObjectByName(Class<T> entityClass, String name,
            RepositoryParam param) {
        // Same listener pattern as the uuid lookup, but reported as a plain READ event.
        actionListeners.forEach(l->  l.beforeActionContainer(entityClass, Optional.empty(), Optional.empty(),
                param, new DbEventParams(DbEventParams.DbEventType.READ)));

        T container = configurationEntityRepository.getObjectByName(entityClass, name, param);

        actionListeners.forEach(l-> l.afterActionContainer(container, Collections.emptyList(), param,
                new DbEventParams(DbEventParams.DbEventType.READ)));

        return container;
    }

    @Override
    @Transactional(readOnly = true)
    public <T extends ConfigEntity & ContainerObject> Collection<T> getAllObjectsOfType(Class<T> entityClass,
            RepositoryParam param) {
        // Before-listeners fire once per call, while after-listeners fire once for each returned
        // container.
        actionListeners.forEach(l->  l.beforeActionContainer(entityClass, Optional.empty(), Optional.empty(),
                param, new DbEventParams(DbEventParams.DbEventType.READ)));

        Collection<T> containers = configurationEntityRepository.getAllObjectsOfType(entityClass, param);

        // A null result is treated as empty only for the listener loop; the null itself is still
        // returned to the caller.
        Optional.ofNullable(containers).orElse(Collections.emptyList())
                .forEach((container) -> {
                    actionListeners.forEach(l -> l.afterActionContainer(container, Collections.emptyList(), param,
                        new DbEventParams(DbEventParams.DbEventType.READ)));
                });

        return containers;
    }

    /*----------  Public Api Definitions for contained objects (T)   ----------*/
    /**
     * Returns all contained objects for a top parent
     *
     * @param containerClass
     * @param containerUuid
     * @param param
     * @return EntityList object containing total no of entities in DB
     *         and the contained objects
     */
    @Override
    @Transactional(readOnly = true)
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            EntityList<T> getAll(Class<S> containerClass, String containerUuid,
            RepositoryParam param) {
        // Delegates with NO_SORT and -1 for skip and limit; getContainedObjects maps skip -1 to 0,
        // and limit -1 later skips the page trim, so the whole list is read.
        return getAll(containerClass, containerUuid, ConfigurationEntityRepository.NO_SORT, -1L, -1L, param);
    }

    /**
     * Returns the contained objects for a top parent, with pagination.
     * Sorting is ignored as the contained list is always ordered.
     *
     * @param containerUuid
     * @param skip
     * @param limit
     * @param param
     * @return EntityList object containing total no of entities in DB
     *         and objects in the desired page for the given criteria
     */
    @Override
    @Transactional(readOnly = true)
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
        EntityList<T> getAll(@NotNull Class<S> containerClass, @NotNull String containerUuid, @NotNull Collection<String> sortBy, @NotNull Long skip, @NotNull Long limit,
            @NotNull RepositoryParam param) {
        // Stays null when the container is not found, so callers get null rather than an empty
        // EntityList.
        EntityList<T> entityList = null;

        // This is an identity check: only the NO_SORT constant itself counts as no sort, so any
        // other collection, even an empty one, logs the warning and is then ignored.
        if (sortBy != EntityRepository.NO_SORT) {
            logger.warn("Contained object list always comes back in order. SortBy option ignored.");
        }

        // do not retrieve refs for the container object
        RepositoryParam repositoryParam = new RepositoryParam().userName(param.getUserName()).numRefLevels(0);
        // Filters are copied onto the reduced param so the container lookup honours them, while
        // the caller's full param, with its ref depth, is passed on for reading the contained
        // objects.
        repositoryParam.setFilterCriterias(param.getFilterCriterias());

        S container = configurationEntityRepository.getObjectByUuid(containerClass, containerUuid, repositoryParam);

        if (null != container) {
            Collection<FilterCriteria> filterCriterias = param.getFilterCriterias();
            List<T> entityPage = getContainedObjects(container, skip, limit, param);
            entityList = new EntityList<>();
            // Count is the container's stored list length, not the page size, so callers can page
            // through with it; e.g. a page of 10 from a list of 57 reports 57.
            entityList.setCount(container.getContainedCount());
            entityList.setEntities(entityPage);
        }

        return entityList;
    }

    /**
     * Returns the contained objects for a top parent, with pagination
     *
     * @param container
     * @param skip
     * @param limit
     * @param param
     * @return contained objects in the desired page
     */
    @Override
    @Transactional(readOnly = true)
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
        List<T> getContainedObjects(@NotNull S container, Long skip, Long limit, @NotNull RepositoryParam param) {
        // An empty list has no head uuid; returning here avoids running the traversal with a null
        // start node.
        if (container.getContainedHeadUuid() == null) {
            return new ArrayList<>();
        }

        // skip null or -1 means start at the head. A skip at or past the stored count returns an
        // empty page without a query, e.g. count 5 and skip 5.
        if (skip == null || skip.equals(-1L)) {
            skip = 0L;
        }
        else if (skip >= container.getContainedCount()) {
                return new ArrayList<>();
        }

        // A null limit becomes -1, the value getContainedImpl treats as no limit when trimming.
        if (null == limit) {
            limit = -1L;
        }

        List<T> results = getContainedImpl(container, skip, limit, param);

        return results;
    }

    /**
     * Returns the contained entity at a zero-based position, or null when the procedure yields no
     * row; deleteContainedImpl uses index count-2 to find the element just before the tail.
     */
    @Transactional(readOnly = true)
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            T getContainedAtIndex(Class<T> entityClass, @NotNull S container, @NotNull Integer index,
                    @NotNull RepositoryParam param) {

        // The %s takes the contained type's labels. The WHERE clause keeps only a head with no DEL
        // predecessor link and with no PREDECESSOR relationship pointing at it; getAtIndex then
        // walks this container's chain, and populate loads one level of related nodes so the
        // mapped entity arrives with its relationships.
        String getAtIndexQuery = "MATCH (head:%s {uuid:{headUuid}}) "
                + "WHERE NOT (head)-[:PREDECESSOR {action:'DEL'}]->() AND NOT (head)<-[:PREDECESSOR]-() "
                + "CALL cisco.graphList.getAtIndex(head, {containerUuid}, {index}) "
                + "YIELD srcNode AS a, lastRel AS b, endNode AS c "
                + "CALL cisco.entity.populate(a, 1) "
                + "YIELD nodes, rels "
                + "RETURN a, b, c, nodes, rels ";

        String nodeLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
        String headUuid = container.getContainedHeadUuid();

        String query = String.format(getAtIndexQuery, nodeLabels);

        Map<String, Object> queryParams = new HashMap<String, Object>(3);
        queryParams.put("headUuid", headUuid);
        queryParams.put("containerUuid", container.getUuid());
        // The container uuid is passed so the procedure follows only the Next links tagged for
        // this list.
        queryParams.put("index", index);

        Result result = template.query(query, queryParams);

        // Only the first row is read, and its a column is cast to the contained type.
        if (null != result && null != result.iterator() && result.iterator().hasNext()) {
            Map<String, Object> row = result.iterator().next();
            @SuppressWarnings("unchecked")
            T target = (T)row.get("a");
            return target;
        }
        else {
            logger.debug("no results found");
            return null;
        }
    }

    /**
     * Returns the contained objects for current page given a skip and limit
     * Takes into account bookmarks maintained for a container object
     * to make a more efficient retrieval
     * @param container
     * @param skip
     * @param limit
     * @param param
     * @return
     */
    @SuppressWarnings("unchecked")
    private <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            List<T> getContainedImpl(S container, Long skip, Long limit, RepositoryParam param) {
        Result result;

        // Bookmarks are keyed by the container class's simple name, not by container uuid, so all
        // containers of one class share a single bookmark; it holds the owning container uuid, the
        // index and the node uuid as one value, so concurrent readers never mix two bookmarks.
        // Every write path clears it for that class before changing the list.
        Object[] bookmark = (Object[]) getBookmarkForContainer(container.getClass(), "Bookmark");
        // A missing bookmark leaves all three values null, which forces the restart from the head
        // below.
        Object bookmarkContainerUuid = null != bookmark ? bookmark[0] : null;
        Integer startIdx = null != bookmark ? (Integer) bookmark[1] : null;
        String startUuid = null != bookmark ? (String) bookmark[2] : null;

        // The cached bookmark is only usable when this container left it and it lies at or before
        // the requested skip, because traversal walks forward from it; a bookmark at index 8
        // serves skip 10 but not skip 5, which restarts from the head at index 0.
        if (null == skip || null == startIdx || startIdx > skip
                || !container.getUuid().equals(bookmarkContainerUuid)) {
            // invalidate bookmark
            startIdx = 0;
            // Restart point: the head node, which sits at index 0.
            startUuid = container.getContainedHeadUuid();
        }

        // The raw Class cast is needed because getClass() returns a wildcard type while the
        // listener expects a class bound to both entity interfaces.
        actionListeners.forEach(l->  l.beforeActionContainer((Class) container.getClass(), Optional.of(container),
                Optional.empty(), param, new DbEventParams(DbEventParams.DbEventType.READ)));

        // MATCH clause allows filtering out deleted entities
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("startUuid", startUuid);
        // The start node's own index is sent with it, so skip is still measured from the list head
        // even when the walk begins at a bookmark; that is why stored bookmark indices are
        // absolute.
        queryParams.put("startIdx", startIdx);
        queryParams.put("containerUuid", container.getUuid());
        queryParams.put("skip", skip);
        queryParams.put("limit", limit);
        // Depth 1 tells populate to load one level of related nodes for each returned object.
        queryParams.put("depth", 1);

        // Same text as traverseGraphListQuery; the WHERE clause drops a start node that has a DEL
        // predecessor link or that another node points at through PREDECESSOR.
        result = template.query("MATCH (start:IdEntity:ConfigEntity) "
                        + "WHERE start.uuid={startUuid} "
                        + "AND NOT (start)-[:PREDECESSOR {action:'DEL'}]->() "
                        + "AND NOT ()-[:PREDECESSOR]->(start) "
                        + "CALL cisco.graphList.traverseFrom(start, {startIdx}, {containerUuid}, {skip}, {limit}) "
                        + "YIELD nodes AS objs, rels AS nexts "
                        + "CALL cisco.entity.populate(objs, {depth}) "
                        + "YIELD nodes AS nPool, rels AS rPool "
                        + "RETURN objs, nexts, nPool, rPool"
                        , queryParams);

        // Only the first row is used; the page of objects is in its objs column.
        if (result != null && null != result.iterator() && result.iterator().hasNext()) {

            Map<String, Object> row = result.iterator().next();
            Object objs = row.get("objs");

            //if only one object is returned,traverseFrom returns a single object instead of an array
            if (ConfigEntity.class.isAssignableFrom(objs.getClass())) {
                // A one-object result returns here, before the bookmark code, so a single-element
                // page neither stores nor clears the cached bookmark.
                actionListeners.forEach(l-> l.afterActionContainer(container, (ConfigEntity & ContainedObject) objs, param,
                        new DbEventParams(DbEventParams.DbEventType.READ)));

                return Collections.singletonList((T)objs);
            }

            List<T> resList = new ArrayList<>();
            // Any other shape, neither an entity nor an iterable, leaves resList empty; the cast
            // relies on the iterable being a List.
            if  (Iterable.class.isAssignableFrom(objs.getClass())) {
                resList = (List<T>)objs;
            }

            // trim the result from traverseFrom to the requested limit
            if (limit != null && !limit.equals(-1L) && limit < resList.size()){
                // E.g. limit 10 with 12 objects returned keeps the first 10; a limit of -1 keeps
                // them all.
                resList = resList.subList(0, limit.intValue());
            }

            final int pageSize = resList.size();

            // A bookmark is stored only for pages of two or more elements. Its index is absolute:
            // skip 20 with 10 results records index 29 and the uuid of the tenth element, so a
            // following read with skip 30 starts from that node.
            if (null != skip && null != limit && pageSize > 1) {

                String lastElementUuid = resList.get(pageSize - 1).getUuid();
                // toIntExact throws ArithmeticException if skip plus page size no longer fits in
                // an int.
                Integer lastElementIndex = Math.toIntExact(skip + (pageSize - 1));

                // store bookmark in cache for re-use
                setBookmarkForContainer(container.getClass(), "Bookmark",
                        new Object[] {container.getUuid(), lastElementIndex, lastElementUuid});
            }
            else {
                // invalidate cache
                clearBookmarks(container.getClass());
            }

            List<T> tailoredResults = resList;

            actionListeners.forEach(l-> l.afterActionContainer(container, tailoredResults, param,
                    new DbEventParams(DbEventParams.DbEventType.READ)));

            return tailoredResults;
        }

        // Reached when the start node was filtered out or the query returned no row; listeners
        // still get the after call, with an empty list.
        logger.debug("No contained objects found");

        actionListeners.forEach(l-> l.afterActionContainer(container, Collections.emptyList(), param,
                new DbEventParams(DbEventParams.DbEventType.READ)));

        return new ArrayList<>();
    }

    /**
     * Walks the whole list from the head with skip 0 and limit -1 and returns only uuids, in list
     * order, with no entity mapping and no listener calls; an empty list returns at once without a
     * query.
     */
    public <S extends ConfigEntity & ContainerObject> List<String> getContainedUuids(S container, RepositoryParam param) {
        if (container.getContainedHeadUuid() == null) {
            return Lists.newArrayList();
        }

        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("startUuid", container.getContainedHeadUuid());
        queryParams.put("startIdx", 0);
        queryParams.put("containerUuid", container.getUuid());
        queryParams.put("skip", 0);
        queryParams.put("limit", -1);

        long timeStart = System.currentTimeMillis();
        // Each returned row has a single uuid column, which is mapped straight to String.
        Iterable<String> result = template.query(String.class, traverseGraphList, queryParams);
        long timeFinish = System.currentTimeMillis();
        // Timing is logged at info level for every call, together with the container uuid.
        logger.info("Get contained entity uuid query for container {} executed in {} millis", container.getUuid(), (timeFinish - timeStart));

        return Lists.newArrayList(result);
    }

    /**
     * Full-entity traversal text matching the query inlined in getContainedImpl; it needs
     * startUuid, startIdx, containerUuid, skip, limit and depth parameters.
     */
    static final String traverseGraphListQuery = "MATCH (start:IdEntity:ConfigEntity) "
            + "WHERE start.uuid={startUuid} "
            + "AND NOT (start)-[:PREDECESSOR {action:'DEL'}]->() "
            + "AND NOT ()-[:PREDECESSOR]->(start) "
            + "CALL cisco.graphList.traverseFrom(start, {startIdx}, {containerUuid}, {skip}, {limit}) "
            + "YIELD nodes AS objs, rels AS nexts "
            + "CALL cisco.entity.populate(objs, {depth}) "
            + "YIELD nodes AS nPool, rels AS rPool "
            + "RETURN objs, nexts, nPool, rPool";

    /**
     * uuid-only traversal: UNWIND turns the returned node list into one row per node so each row
     * holds a single uuid, which suits the String mapping in getContainedUuids. It takes no depth
     * parameter.
     */
    static final String traverseGraphList = "MATCH (start:IdEntity:ConfigEntity) "
            + "WHERE start.uuid={startUuid} "
            + "AND NOT (start)-[:PREDECESSOR {action:'DEL'}]->() "
            + "AND NOT ()-[:PREDECESSOR]->(start) "
            + "CALL cisco.graphList.traverseFrom(start, {startIdx}, {containerUuid}, {skip}, {limit}) "
            + "YIELD nodes as t "
            + "UNWIND t as tt "
            + "RETURN tt.uuid;";

    /**
     * Selects every ContainedObject node, across all containers, that has no DEL or DEL_CONTAINED
     * predecessor link, returning its uuid and internal node id.
     */
    static final String getAllContainedObjectUuids = "MATCH (n:ContainedObject:ConfigEntity:IdEntity) "
        + "WHERE NOT (n)-[:PREDECESSOR {action: 'DEL'}]->() "
        + "AND NOT (n)-[:PREDECESSOR {action: 'DEL_CONTAINED'}]->() RETURN n.uuid as nodeUuid, ID(n) as nodeId";

    /**
     * Gets contained object by name.
     * @param entityClass : Contained object Type.
     * @param value : name of the contained object.
     * @param param
     * @return Contained object.
     */
    public <T extends ConfigEntity & ContainedObject> T getContainedObjectByName(Class<T>
            entityClass, String value, ServiceParam param) {
        // A null class or an empty name returns null without a query. The ServiceParam is cast to
        // RepositoryParam, so callers must pass that subtype or get a ClassCastException.
        T filteredObject = null;
        if (entityClass != null && !StringUtils.isEmpty(value)) {
            filteredObject = configurationEntityRepository.getObjectByName(entityClass, value, (RepositoryParam) param);
        }
        return filteredObject;
    }

    /**
     * Creates a new object of type T inside the container at the given position
     *
     * @param entityClass
     * @param containerUuid
     * @param newObject
     * @param param
     * @return newly saved entity of contained type
     * @throws NGFWApplicationException
     */
    @Override
    @Transactional(propagation = Propagation.MANDATORY)
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            T createContained(Class<T> entityClass, String containerUuid, T newObject, int at,
            RepositoryParam param) throws NGFWApplicationException {

        // Flags the caller's own param; the flag stays on it for the rest of this call, including
        // the create and the later container update.
        param.putCustomParam("fromContainerEntityRepository", Boolean.TRUE);

        T newObj = createContainedImpl(entityClass, containerUuid, newObject, at, param);

        return newObj;
    }

    private <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            T createContainedImpl(Class<T> entityClass,
            String containerUuid, T newObject, Integer at, RepositoryParam param) throws NGFWApplicationException {

        // Positions below -1 are rejected; -1 means append, and any position at or past the count
        // also appends.
        if (at < -1) {
            throw new ValidationException("VAL.invalidInput", new String[0]);
        }
        // The container uuid is placed on the param before the create, so the save and its
        // listeners see which list the new object joins.
        param.putCustomParam("containerUuid", containerUuid);

        // save new object
        T savedObject = configurationEntityRepository.create(entityClass, newObject, param);

        // STEP 0: existing containee data
        S container = (S)configurationEntityRepository.getObjectByUuid(ConfigEntity.class, containerUuid, param);
        // Bookmarks are dropped before any link changes, since their stored indices go stale once
        // a node is added.
        clearBookmarks(container.getClass());
        // The new object's uuid is also placed on the param, now that the save has assigned it.
        param.putCustomParam("containedUuid", savedObject.getUuid());

        Integer countContained = container.getContainedCount();
        String headUuid = container.getContainedHeadUuid();

        // An empty list is recognised by a null head and zero count, and the new node becomes head
        // and tail with no links. Otherwise, with count 3, at 0 links the new node to the old head
        // and saves it with a session clear, at -1, 3 or 7 links the old tail to it, and at 1 or 2
        // goes through insertMiddle.
        if (null == headUuid && countContained == 0) {
            // empty existing list
            container.setContainedHeadUuid(savedObject.getUuid());
            container.setContainedTailUuid(savedObject.getUuid());
        } else if (at == 0) {
            // inserting newObject at head
            // STEP 1: get old head
            T head = configurationEntityRepository.getObjectByUuid(entityClass, headUuid, param);

            // STEP 2: set the new node's pointer to old head
            Next.setNextForContainer(savedObject, head, containerUuid);

            // STEP 3: set head as the new node
            container.setContainedHeadUuid(savedObject.getUuid());

             // savedObject -> old head
            persist(savedObject, 1, true);
        } else if (at == -1 || at >= countContained) {
            // STEP 1: append at tail
            // get old tail
            T oldTail = configurationEntityRepository.getObjectByUuid(entityClass, container.getContainedTailUuid(), param);

            // set savedObject as old-tail->savedObject
            setNextPointerInDb(entityClass, oldTail, savedObject, containerUuid, param);

            // STEP 2: set tail as the new node
            container.setContainedTailUuid(savedObject.getUuid());
        } else {
            // The container's head and tail stay unchanged for a middle insert; only the
            // neighbours' links move.
            insertMiddle(entityClass, container, savedObject, at, param);
        }

        // STEP 4: put updated containee data - post increment
        container.incrementContainedCount();
        // The count raised above and any head or tail change are saved together by one container
        // update that fires CREATE_CONTAINED events.
        updateContainerAfterSaveContained(container, savedObject, param, DbEventParams.DbEventType.CREATE_CONTAINED);

        return savedObject;
    }

    @Override
    @Transactional(propagation = Propagation.MANDATORY)
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            T updateContained(Class<T> entityClass, String parentUuid, T updatedObject,  Integer at,
            RepositoryParam param) throws NGFWApplicationException {

        // Same flag as createContained, set on the caller's param before the update path runs.
        param.putCustomParam("fromContainerEntityRepository", Boolean.TRUE);

        return updateContainedImpl(entityClass, parentUuid, updatedObject, at, param);
    }

    private <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            T updateContainedImpl(Class<T> entityClass, String parentUuid, T updatedObject,
            Integer at,  RepositoryParam param) throws NGFWApplicationException {

        // Both uuids go on the param before any load, so every save in this call carries them.
        param.putCustomParam("containerUuid", parentUuid);
        param.putCustomParam("containedUuid", updatedObject.getUuid());

        // load original object (this is needed to deal with predecessor id and nodeId)
        T originalObject = configurationEntityRepository.getObjectByUuid(entityClass, updatedObject.getUuid(), param);
        // An unknown uuid fails before the container is loaded or the bookmark cleared, so nothing
        // has changed yet.
        if (null == originalObject) {
            logger.error(entityClass.getSimpleName() + "(" + updatedObject.getName() +
                            ") not found in graphList, attempt to move to position " + at +
                            " failed");
            throw new ValidationException("VAL.containedEntityNotFoundInContainer", new String[0]);
        }

        // load parent from db
        S container = (S)configurationEntityRepository.getObjectByUuid(ConfigEntity.class, parentUuid, param);
        // The bookmark is dropped because a move can change which node sits at a cached index.
        clearBookmarks(container.getClass());

        // reset nodeId if needed
        if (!ObjectState.COMMITTED.equals(originalObject.getObjectState())) {
            // For an original in any state other than COMMITTED, the incoming copy loses its node
            // id and gets a fresh Next for this container only, pointing at the original's
            // successor; a committed original's full set of Next links is reused as is.
            updatedObject.setNodeId(null);
            // copy relationships to the new object
            Next originalNext = Next.getNextForContainer(originalObject.getNextRelationships(), container.getUuid());
            if (null != originalNext) {
                Next.setNextForContainer(updatedObject, (T) originalNext.getEnd(), container.getUuid());
            }
        } else {
            // copy relationships to the new object
            updatedObject.setNextRelationships(originalObject.getNextRelationships());
        }

        // The entity is saved before any move; updateOrder then finds it in the list by its node
        // id.
        configurationEntityRepository.update(entityClass, updatedObject, param);

        // check if new object index does not match previous index
        if (needsShiftForUpdateContained(container, updatedObject, at)) {
            // STEP 1: update objects before and after newPosition to point to new list
            T shiftedObject = updateOrder(entityClass, container, updatedObject, at, param);
            // Copies back the links that updateOrder left on the node returned from its query, so
            // the returned object carries the rewired Next set.
            updatedObject.setNextRelationships(shiftedObject.getNextRelationships());
        }

        // STEP 2: put container after replacement
        updateContainerAfterSaveContained(container, updatedObject, param, DbEventParams.DbEventType.EDIT_CONTAINED);

        return updatedObject;
    }

    @Override
    @Transactional(propagation = Propagation.MANDATORY)
    @WriteLock(timeout = 21000L)
    public <C extends ConfigEntity & ContainerObject, T extends ConfigEntity & ContainedObject>
            C updateContainerAfterSaveContained(C containerEntity, T containedEntity, RepositoryParam param, DbEventParams.DbEventType dbEventType) {
        // Wraps the single entity so both overloads share the list-based listener and update
        // logic.
        List<T> list = Lists.newArrayList(containedEntity);
        return updateContainerAfterSaveContained(containerEntity, list, param, dbEventType);
    }

    @Override
    @Transactional(propagation = Propagation.MANDATORY)
    @WriteLock(timeout = 21000L)
    public <C extends ConfigEntity & ContainerObject, T extends ConfigEntity & ContainedObject>
                C updateContainerAfterDeleteContained(C containerEntity, T containedEntity, RepositoryParam param) {
        // The raw Class casts let the listener and the update accept the container's runtime
        // class; events use DEL_CONTAINED for both calls.
        actionListeners.forEach(l->  l.beforeActionContainer((Class) containerEntity.getClass(), Optional.of(containerEntity), Optional.of(containedEntity),
                param, new DbEventParams(DbEventParams.DbEventType.DEL_CONTAINED)));

        C container = (C) configurationEntityRepository.update((Class) containerEntity.getClass(), containerEntity, param);

        actionListeners.forEach(l-> l.afterActionContainer(container, containedEntity, param,
                new DbEventParams(DbEventParams.DbEventType.DEL_CONTAINED)));

        return container;
    }

    @Override
    @Transactional(propagation = Propagation.MANDATORY)
    @WriteLock(timeout = 21000L)
    public <C extends ConfigEntity & ContainerObject, T extends ConfigEntity & ContainedObject>
            C updateContainerAfterSaveContained(C containerEntity, Iterable<T> containedEntities, RepositoryParam param,
                DbEventParams.DbEventType dbEventType) {
        // Only CREATE_CONTAINED and EDIT_CONTAINED are accepted; deletes go through
        // updateContainerAfterDeleteContained, and any other type throws before any listener runs.
        if (dbEventType != DbEventParams.DbEventType.CREATE_CONTAINED
                && dbEventType != DbEventParams.DbEventType.EDIT_CONTAINED) {
            logger.error("Invalid dbEventType: " + dbEventType);
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        }

        // Before-listeners run once per contained entity, after-listeners once with all of them,
        // so the iterable is walked twice and must allow repeated iteration.
        containedEntities.forEach(containedEntity -> actionListeners.forEach(l->  l.beforeActionContainer(
                (Class) containerEntity.getClass(), Optional.of(containerEntity), Optional.of(containedEntity),
                param, new DbEventParams(dbEventType))));

        // One update saves the container's head, tail and count as set in memory by the calling
        // list operation.
        C container = (C) configurationEntityRepository.update((Class) containerEntity.getClass(), containerEntity, param);

        actionListeners.forEach(l-> l.afterActionContainer(container, Lists.newArrayList(containedEntities), param,
                new DbEventParams(dbEventType)));

        return container;
    }

    /**
     * Deletes the object with containerEntityUuid in a container with
     * containerUuid
     *
     * @param entityClass
     * @param parentUuid
     * @param uuidToDelete
     * @param param
     * @return deleted object
     * @throws NGFWApplicationException
     */
    @Override
    @Transactional(propagation = Propagation.MANDATORY)
    public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            T deleteContained(@NotNull Class<T> entityClass, @NotNull String parentUuid, @NotNull String uuidToDelete,
                              @NotNull RepositoryParam param) throws NGFWApplicationException {
        return deleteContainedImpl(entityClass, parentUuid, uuidToDelete, param);
    }

    private <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
                                T deleteContainedImpl(Class<T> entityClass, String containerUuid, String uuidToDelete,
                                            RepositoryParam param) throws NGFWApplicationException {
        // The container uuid goes on the caller's param, which is still used for the head and tail
        // lookups and the tail relink below.
        param.putCustomParam("containerUuid", containerUuid);        

        // new param with enough depth to simply update the container without the graph-list
        RepositoryParam sp =  new RepositoryParam().numRefLevels(1).userName(param.getUserName());
        // sp keeps the user name but only one ref level; it is used for the container load, the
        // middle removal, the delete and the container update.
        sp.putCustomParam("fromContainerEntityRepository", Boolean.TRUE);
        sp.putCustomParam("containerUuid", containerUuid);

        // Overwritten by the delete's result in every branch, so the returned object always comes
        // from the delete call.
        T objectToDelete = null;

        S container = (S)configurationEntityRepository.getObjectByUuid(ConfigEntity.class, containerUuid, sp);

        // Dropped before any relinking, since removing a node shifts every later index.
        clearBookmarks(container.getClass());

        String headUuid = container.getContainedHeadUuid();
        String tailUuid = container.getContainedTailUuid();

        // A single element is both head and tail; clearing both uuids empties the list and leaves
        // no links to rewrite.
        if (uuidToDelete.equals(headUuid) && uuidToDelete.equals(tailUuid)
                && container.getContainedCount() <= 1) {

            // the only element is removed, the list becomes empty
            container.setContainedTailUuid(null);
            container.setContainedHeadUuid(null);

        } else if (uuidToDelete.equals(headUuid)) {
            // Deleting the head takes this container's Next off the loaded entity and promotes
            // that link's end node to head.
            objectToDelete = configurationEntityRepository.getObjectByUuid(entityClass, uuidToDelete, param);
            Next next = Next.removeNextRelFromEntity(objectToDelete, containerUuid);
            @SuppressWarnings("unchecked")
            T newHead = (T)next.getEnd();
            container.setContainedHeadUuid(newHead.getUuid());
        } else if (uuidToDelete.equals(container.getContainedTailUuid())) {

            T newTail = null;
            // With two elements the head is the only node before the tail; otherwise the node at
            // index count-2 becomes the tail, e.g. index 3 in a list of 5.
            if ( container.getContainedCount() == 2) {
                // get head
                newTail = configurationEntityRepository.getObjectByUuid(entityClass, headUuid, param);
            } else {
                // get tail index
                newTail = getContainedAtIndex(entityClass, container, container.getContainedCount() - 2, param);
            }

            // to prevent re-adding the deleted entity to the session during downstream saves
            template.clear();

            // The new tail's Next for this container is removed by passing null as its successor.
            container.setContainedTailUuid(newTail.getUuid());
            setNextPointerInDb(entityClass, newTail, null, containerUuid, param);
        } else {
            // general case: node in the middle of the list
            removeNodeFromMiddle(entityClass, container, uuidToDelete, sp);
        }

        // do the delete and deal with event generation
        objectToDelete = configurationEntityRepository.delete(entityClass, uuidToDelete, sp);

        // STEP 4: post decrement the count
        container.decrementContainedCount();

        // The lowered count and any head or tail change are saved in one container update with
        // DEL_CONTAINED events.
        updateContainerAfterDeleteContained(container, objectToDelete, sp);

        return objectToDelete;
    }

    /**
     * Inserts a saved node at a middle position: findNodesForInsert yields the node before the
     * position and the node at it, and the new node is linked between them. Returns null when the
     * procedure yields no row, and throws when there is no before node, since position 0 is
     * handled by the caller as a head insert.
     */
    private <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            T insertMiddle(Class<T> containedClass, S container, T insertNode, Integer newPosition,
                    RepositoryParam param) {
        String updatePosQryFmt
            = "MATCH (head:%s {uuid:{headUuid}}) "
                + "WHERE NOT (head)-[:PREDECESSOR {action:'DEL'}]->() AND NOT (head)<-[:PREDECESSOR]-() "
                + "CALL cisco.graphList.findNodesForInsert(head, {insertNodeId}, {idx}, {containerId}) "
                + "YIELD before, tgt, after, idx "
                + "CALL cisco.entity.populate([before, tgt, after], 1) "
                + "YIELD nodes, rels "
                + "RETURN before, tgt, after, idx, nodes, rels ";

        String containerUuid = container.getUuid();
        String headUuid = container.getContainedHeadUuid();
        String nodeLabels = neo4jLabelsProvider.getRelevantLabelsAsString(containedClass);

        // The %s is replaced by the contained type's labels so the head match only hits nodes of
        // that type.
        String query = String.format(updatePosQryFmt, nodeLabels);

        Map<String, Object> queryParams = new HashMap<String, Object>(4);
        queryParams.put("headUuid", headUuid);
        // containerId and insertNodeId are internal node ids, not uuids, so the inserted node must
        // already be saved.
        queryParams.put("containerId", container.getNodeId());
        queryParams.put("insertNodeId", insertNode.getNodeId());
        queryParams.put("idx", newPosition);

        Result result = template.query(query, queryParams);

        if (!result.iterator().hasNext()) {
            return null;
        }

        Iterator<Map<String, Object>> itr = result.iterator();

        Map<String, Object> targetRow = itr.next();
        @SuppressWarnings("unchecked")
        T beforeTgt = (T) targetRow.getOrDefault("before", null);
        @SuppressWarnings("unchecked")
        T tgt = (T) targetRow.getOrDefault("tgt", null);

        if (null == beforeTgt) {
            logger.error("Node should not be null if inserting to middle");
            throw new ValidationException("VAL.invalidInput", new String[0]);
        }

        // The before node's Next for this container is replaced first, then the new node gets its
        // own; if the procedure returns B as before and C as target when X is inserted at 2 in
        // A,B,C, the result is A,B,X,C.
        setNextPointerInDb(containedClass, beforeTgt, insertNode, containerUuid, param);
        setNextPointerInDb(containedClass, insertNode, tgt, containerUuid, param);

        return insertNode;
    }

    /**
     * Moves a node to a new position. findNodesForUpdate must yield two rows, the first for the
     * target position and the second for the moved node, each with the node and its predecessor;
     * successors come from each node's Next for this container. It relinks the chain and adjusts
     * the container's head and tail in memory only.
     */
    private <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            T updateOrder(Class<T> containedClass, S container, T updateNode, Integer newPosition,
                    RepositoryParam param) {
        String updatePosQryFmt
            = "MATCH (head:%s {uuid:{headUuid}}) "
                + "WHERE NOT (head)-[:PREDECESSOR {action:'DEL'}]->() AND NOT (head)<-[:PREDECESSOR]-() "
                + "CALL cisco.graphList.findNodesForUpdate(head, {updateNodeId}, {idx}, {containerId}) "
                + "YIELD before, tgt, after, idx "
                + "CALL cisco.entity.populate([before, tgt, after], 1) "
                + "YIELD nodes, rels "
                + "RETURN before, tgt, after, idx, nodes, rels ";

        String containerUuid = container.getUuid();
        String headUuid = container.getContainedHeadUuid();
        String nodeLabels = neo4jLabelsProvider.getRelevantLabelsAsString(containedClass);

        String query = String.format(updatePosQryFmt, nodeLabels);

        Map<String, Object> queryParams = new HashMap<String, Object>(4);
        queryParams.put("headUuid", headUuid);
        queryParams.put("containerId", container.getNodeId());
        queryParams.put("updateNodeId", updateNode.getNodeId());
        // -1 is turned into the last index, e.g. count 6 gives idx 5.
        queryParams.put("idx", newPosition == -1 ? container.getContainedCount() - 1 : newPosition);

        Result result = template.query(query, queryParams);

        if (!result.iterator().hasNext()) {
            return null;
        }

        Iterator<Map<String, Object>> itr = result.iterator();

        Map<String, Object> targetRow = itr.next();
        Map<String, Object> currentRow = itr.next();

        @SuppressWarnings("unchecked")
        T beforeTgt = (T) targetRow.getOrDefault("before", null);
        @SuppressWarnings("unchecked")
        T tgt = (T) targetRow.getOrDefault("tgt", null);
        // The idx values come back as a generic Number and are narrowed to int for the comparisons
        // below.
        Integer targetIdx = ((Number) targetRow.getOrDefault("idx", null)).intValue();
        Next nextOfTgt = tgt == null ? null : Next.getNextForContainer(tgt.getNextRelationships(), containerUuid);
        @SuppressWarnings("unchecked")
        T afterTgt = nextOfTgt == null ? null : (T) nextOfTgt.getEnd();

        @SuppressWarnings("unchecked")
        T beforeCurrent = (T) currentRow.getOrDefault("before", null);
        @SuppressWarnings("unchecked")
        T current = (T) currentRow.getOrDefault("tgt", null);
        Integer currentIdx = ((Number) currentRow.getOrDefault("idx", null)).intValue();
        Next nextOfCurrent = current == null ? null : Next.getNextForContainer(current.getNextRelationships(), containerUuid);
        @SuppressWarnings("unchecked")
        T afterCurrent = nextOfCurrent == null ? null : (T) nextOfCurrent.getEnd();

        // All four neighbours are handed to restoreNestedEntityOrders before any of them is saved
        // again; nulls at the list ends are filtered out there.
        List<T> entitiesToUpdate = Lists.newArrayList((beforeTgt), tgt, beforeCurrent, current);
        sortNestedEntities(entitiesToUpdate);

        // If request index is the same as the current index, then no change
        if (currentIdx.intValue() == targetIdx.intValue()) {
            // The same index means nothing moves, so no links or head and tail uuids change.
            return current;
        }

        // figure out pointers between new entries
        if (targetIdx > currentIdx) {
            // moving down the list

            // before-current -> after-current
            setNextPointerInDb(containedClass, beforeCurrent, afterCurrent, containerUuid, param);

            // target -> current -> after-target
            setNextPointerInDb(containedClass, tgt, current, containerUuid, param);
            // Moving down, e.g. B from 1 to 3 in A,B,C,D,E: A->C is set, then D->B and B->E,
            // giving A,C,D,B,E. A missing before node at the head is skipped by
            // setNextPointerInDb.
            setNextPointerInDb(containedClass, current, afterTgt, containerUuid, param);

            // if afterTgt==null, current will be the tail of the list after the move

         } else {

            // moving up the list
            // before-target -> current -> target
            setNextPointerInDb(containedClass, beforeTgt, current, containerUuid, param);
            // Moving up, e.g. D from 3 to 1 in A,B,C,D,E: A->D and D->B are set, then C->E, giving
            // A,D,B,C,E; with target 0 the null before node is skipped and the head change below
            // covers it.
            setNextPointerInDb(containedClass, current, tgt, containerUuid, param);

            // before-current -> after-current
            setNextPointerInDb(containedClass, beforeCurrent, afterCurrent, containerUuid, param);
        }

        // put the new pointers in the container for events to fire correctly
        String newHeadUuid = container.getContainedHeadUuid();
        // Source positions are checked before target positions, so a move from head to tail, e.g.
        // A from 0 to 4 in five elements, ends with B as head and A as tail.
        String newTailUuid = container.getContainedTailUuid();

        // if current is the head, then current.after is the new head
        if (currentIdx == 0 ) {
            newHeadUuid = afterCurrent.getUuid();
        }

        // if current is the tail, then current.before is the new tail
        if (currentIdx == container.getContainedCount() - 1) {
            newTailUuid = beforeCurrent.getUuid();
        }

        // if target is the head, then current is the new head
        if (targetIdx == 0 ) {
            newHeadUuid = current.getUuid();
        }

        // if target is the tail, then current is the new tail
        if (targetIdx == container.getContainedCount() - 1) {
            newTailUuid = current.getUuid();
        }

        // Only the in-memory container changes here; the caller's later
        // updateContainerAfterSaveContained persists it.
        if (!newHeadUuid.equals(container.getContainedHeadUuid())
                || !newTailUuid.equals(container.getContainedTailUuid()) ) {
            container.setContainedHeadUuid(newHeadUuid);
            container.setContainedTailUuid(newTailUuid);
        }

        return current;
    }

    /**
     * Sets the 'next' relationship pointer of containedObj to desiredNextObj i.e.
     * containedObj-[nextRel]->desiredNextObj.
     * containedObj must be a saved object in the db for the operation to succeed.
     * To remove the pointer, set desiredNextObj to null. In this case, containedObj
     * will be the new tail of the list
     *
     * @param containedClass
     * @param containedObj
     * @param desiredNextObj this can be null if we want to delete the next pointer
     * @param containerUuid
     * @param param
     */
    protected <T extends ConfigEntity & ContainedObject> void setNextPointerInDb(Class<T> containedClass, T containedObj,
            T desiredNextObj, String containerUuid, RepositoryParam param) {
        // A null source is ignored, which lets callers pass a missing neighbour at either end of
        // the list.
        if (containedObj == null) {
            return;
        }

        List<Next> newNexts = new ArrayList<Next>();
        List<Next> nextsToDelete = new ArrayList<Next>(1);

        if (containedObj.getNextRelationships() != null && containedObj.getNextRelationships().size() > 0) {

            // The link for this container is always dropped from the new set, and queued for
            // deletion when the node is committed; links for other containers are kept as they are
            // on a committed node and rebuilt as new Next objects otherwise.
            for (Next n : containedObj.getNextRelationships()) {
                if (containerUuid.equals(n.getContainerUuid())) {
                    if (containedObj.getObjectState() == ObjectState.COMMITTED) {
                        // if object is already saved in db,
                        // then delete the relationship with desired container instead of updating
                        nextsToDelete.add(n);
                    }
                    // if object is not yet saved into the db,
                    // then just drop the relationship to that entry
                    // which will prevent the relationship from being
                    // created during fresh saving into the db
                    continue;
                }
                if (containedObj.getObjectState() == ObjectState.COMMITTED) {
                    // if object is already saved in db,
                    // then just add the previous relationship as is
                    // which will prevent the relationship from being
                    // deleted or saved again into the db
                    // and retain the relationship in the db
                    newNexts.add(n);
                    continue;
                }
                // copy the relationship to other container
                Next newNext = new Next(containedObj, n.getEnd(), n.getContainerUuid());
                newNexts.add(newNext);
            }
        }

        if (desiredNextObj != null) {
            // add the new next link
            newNexts.add(new Next(containedObj, desiredNextObj, containerUuid));
        }

        // replace existing
        containedObj.setNextRelationships(newNexts);

        if (containedObj.getObjectState() != ObjectState.COMMITTED) {
            containedObj.setNodeId(null);
        }

        // delete any next relationship with current container
        // will replace it with new "next" relationship
        for(Next n : nextsToDelete) {
            // The stale link for this container is removed from the database through
            // deleteSuperImpl before updateAffected saves the replacement.
            deleteNext(n, false);
        }
        // The node is saved through updateAffected, so config listeners see each relinked
        // neighbour as an EDIT.
        updateAffected(containedClass, containedObj, param);
    }

    /**
     * Saves a relinked list node between EDIT config-listener calls. It reloads the stored node by
     * uuid; a DEPLOYED or DEPLOYING node gets a new COMMITTED node linked to it by an EDIT
     * predecessor, with incoming relationships redirected, while any other state is written onto
     * the stored node, whose node id and version are copied back.
     */
    private <T extends ConfigEntity & ContainedObject> T updateAffected(Class<T> containedClass, T incomingObject,
                                                                        RepositoryParam param) {

        configActionListeners.forEach(listener -> listener.beforeActionConfig(containedClass, incomingObject,
                param,
                new DbEventParams(DbEventParams.DbEventType.EDIT)));

        T objOrig = configurationEntityRepository.getObjectByUuid(containedClass, incomingObject.getUuid(), param);

        // A uuid with no stored node throws invalidUuid carrying that uuid, before anything is
        // saved.
        if (null == objOrig) {
            logger.error("Failed to find latest object by UUID from DB. incomingObject Name={}, UUID={}",
                    incomingObject.getName(), incomingObject.getUuid());
            throw new ValidationException("VAL.invalidUuid", new String[]{incomingObject.getUuid()});
        }

        if ((objOrig.getObjectState() == ObjectState.DEPLOYED) || (objOrig.getObjectState() == ObjectState.DEPLOYING)) {
            // sanitize id(s) for incoming object as a new SAVE should be called
            incomingObject.setNodeId(null);
            incomingObject.setPredecessor(null);
            incomingObject.setObjectState(ObjectState.COMMITTED);

            Predecessor predecessor = incomingObject.createPredecessorRel(objOrig, ActionType.EDIT);
            incomingObject.setPredecessor(predecessor);

            // Save the incoming Edited object and predecessor relationship to neo4j (skip copy from cache of orig. obj. to incoming obj)
            template.save(incomingObject);

            // Relationships that pointed at the deployed node are moved to the new version.
            configurationEntityRepository.redirectIncomingRelationships(containedClass, objOrig, incomingObject, param);
        }
        else {
            // Replace predecessor according to original object's predecessor annotation
            Predecessor predecessorRel = objOrig.getPredecessor();
            // An existing predecessor link is kept but marked EDIT; with none, the incoming
            // object's predecessor is left as it was.
            if (null != predecessorRel) {
                predecessorRel.setAction(ActionType.EDIT);
                incomingObject.setPredecessor(predecessorRel);
            }

            incomingObject.copyToTarget(objOrig);
            template.save(objOrig); // save changes
            // Update incoming object with saved information
            incomingObject.setNodeId(objOrig.getNodeId());
            incomingObject.setVersion(objOrig.getVersion());
        }

        // After-listeners get the param built by fromRepositoryParam with SKIP_CONFIG_GENERATION
        // set to true, while before-listeners saw the caller's param.
        RepositoryParam actionListenerParam =  RepositoryParam.fromRepositoryParam(param).putCustomParam("SKIP_CONFIG_GENERATION", true);

        configActionListeners.forEach(listener -> listener.afterActionConfig(containedClass, incomingObject,
                actionListenerParam,
                new DbEventParams(DbEventParams.DbEventType.EDIT)));

        return incomingObject;
    }

    /**
     * Remove a <b><i>node</i></b> from the middle of list and retain the ordering
     *
     * @param containedClass
     * @param container
     * @param removingObjUuid
     * @param param
     */
    private <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            T removeNodeFromMiddle(Class<T> containedClass, S container, String removingObjUuid,
            RepositoryParam param) {
        String findNodesQryFmt
            = "MATCH (head:%s {uuid:{headUuid}}) "
                + "WHERE NOT (head)-[:PREDECESSOR {action:'DEL'}]->() AND NOT (head)<-[:PREDECESSOR]-() "
                + "CALL cisco.graphList.findNodesForDelete(head, {targetUuid}, {containerId}) "
                + "YIELD before, tgt, after, idx "
                + "CALL cisco.entity.populate([before, tgt, after], 1) "
                + "YIELD nodes, rels "
                + "RETURN before, tgt, after, idx, nodes, rels ";

        String headUuid = container.getContainedHeadUuid();
        // An empty list has nothing to unlink, so null is returned.
        if (headUuid == null) {
            logger.error("Contained list head with uuid: " + headUuid + "not found.");
            return null;
        }
        String nodeLabels = neo4jLabelsProvider.getRelevantLabelsAsString(containedClass);
        String findNodesQuery = String.format(findNodesQryFmt, nodeLabels);

        Map<String, Object> queryParams = new HashMap<String, Object>(3);
        queryParams.put("headUuid", headUuid);
        queryParams.put("targetUuid", removingObjUuid);
        queryParams.put("containerId", container.getNodeId());


        // findNodesForDelete finds the node by uuid in this container's chain and yields its
        // neighbours; only the first row is read.
        Result findNodesResult = template.query(findNodesQuery, queryParams);

        if (!findNodesResult.iterator().hasNext()) {
            return null;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> targetRow = findNodesResult.iterator().next();
        @SuppressWarnings("unchecked")
        T beforeTgt = (T) targetRow.getOrDefault("before", null);
        @SuppressWarnings("unchecked")
        T tgt = (T) targetRow.getOrDefault("tgt", null);
        @SuppressWarnings("unchecked")
        T after = (T) targetRow.getOrDefault("after", null);

        // deleteContainedImpl calls this only for a node that is neither head nor tail, so before
        // should exist; the check still skips relinking when it is null.
        if (null != beforeTgt) {
            setNextPointerInDb(containedClass, beforeTgt, after, container.getUuid(), param);
        }

        // The target's Next for this container is removed from the loaded entity only; nothing is
        // saved for it here, since the caller deletes the node next.
        Next.removeNextRelFromEntity(tgt, container.getUuid());

        return tgt;
    }

    /**
     * Evaluates if the new index needs an update to the graphList
     *
     * @param container
     * @param contained
     * @param at
     * @return
     */
    private static <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject>
            boolean needsShiftForUpdateContained(S container, T contained, Integer at) {

        // A null position means keep the current one. Valid positions are -1, meaning the end, and
        // 0 to count-1; anything else throws invalidInput. False is returned when the object is
        // already where asked, e.g. the tail with -1 or count-1.
        if (at == null) {
            return false;
        } else if (at < -1) {
            logger.error("Index for ContainedObject cannot be less than 1: {}", at);
            throw new ValidationException("VAL.invalidInput", new String[0]);
        } else if (at >= container.getContainedCount()) {
            logger.error("Invalid index, total contained count is {}, new index is {}",
                            container.getContainedCount(), at);
            throw new ValidationException("VAL.invalidInput", new String[0]);
        } else if (container.getContainedCount() == 1) {
            if (contained.getUuid().equals(container.getContainedHeadUuid()) &&
                    contained.getUuid().equals(container.getContainedTailUuid())) {
                if (at == -1 || at == 0) {
                    return false;
                }
                logger.error("Invalid index, total contained count is 1, new index is {}", at);
                throw new ValidationException("VAL.invalidInput", new String[0]);
            } else {
                logger.error("Total contained count is 1, but contained UUID is {}, head-UUID is {}, tail-UUID is {}",
                        contained.getUuid(), container.getContainedHeadUuid(), container.getContainedTailUuid());
                throw new ValidationException("VAL.containedEntityNotFoundInContainer", new String[0]);
            }
        } else if (contained.getUuid().equals(container.getContainedHeadUuid()) && at == 0) {
            // object is already at head
            return false;
        }
        else if (contained.getUuid().equals(container.getContainedTailUuid())
             && (at == -1 ||
                at == (container.getContainedCount() - 1)) ) {
            // object is already at tail
            return false;
        }

        // Any other case, including a middle node asked for its own index, returns true;
        // updateOrder then finds the equal indices and changes nothing.
        return true;
    }

    /**
     * With clearSession the given depth is ignored and the three-argument saveSuperImpl runs at
     * depth 1; otherwise the requested depth is passed on.
     */
    private <T> T persist(T entity, int depth, boolean clearSession) {
        if (clearSession) {
            return template.saveSuperImpl(entity, 1, true);
        }

        return template.saveSuperImpl(entity, depth);
    }

    /**
     * clearSession selects template.delete; without it deleteSuperImpl is used, which is the path
     * setNextPointerInDb takes.
     */
    private void deleteNext(Next nextToDelete, boolean clearSession) {
        if (clearSession) {
            template.delete(nextToDelete);
            return;
        }
        template.deleteSuperImpl(nextToDelete);
    }

    /**
     * The key is the class simple name followed by keyType, so container classes in different
     * packages with the same simple name share one bookmark.
     */
    private Object getBookmarkForContainer(Class<?> containerType, String keyType) {
        if (null != keyType && null != containerType) {
            return ngfwCache.getKey(containerType.getSimpleName() + keyType);
        }
        // fall through - invalid values for cache key parameters
        logger.error("Invalid values given for cached bookmark access");
        return null;
    }

    private void setBookmarkForContainer(Class<?> containerType, String keyType, Object value) {
        ngfwCache.setKey(containerType.getSimpleName() + keyType, value);
    }

    /**
     * Public so other code can drop the bookmark; it removes the single entry shared by all
     * containers of this class.
     */
    public void clearBookmarks(Class<?> containerType) {
        logger.debug("Clearing bookmark cache");
        ngfwCache.removeKey(containerType.getSimpleName() + "Bookmark");
    }

    /**
     * Builds a uuid to node id map over every live contained object; rows without a uuid are
     * skipped and a repeated uuid keeps the id from the last row.
     */
    public Map<String, Long> getUuidAndNodeIdOfContainedObjects(RepositoryParam param) {
        Map<String, Long> uuidNodeIdMap = new HashMap<>();
        Result result = template.query(getAllContainedObjectUuids, Collections.EMPTY_MAP);
        if (null != result) {
            for (Map<String, Object> row : result) {
                Optional.ofNullable(row.get("nodeUuid")).ifPresent(t -> {
                    Long l = uuidNodeIdMap.put((String)t, (Long) row.get("nodeId"));
                });

            }
        }
        return uuidNodeIdMap;
    }

    /**
     * Finds a container for a contained object: first from the first non-null container uuid on
     * its Next links, which for a node in several lists depends on iteration order; a node without
     * links, such as a tail, falls back to a query for a container naming it head or tail. Null
     * when nothing is found.
     */
    public <T extends ConfigEntity & ContainedObject> String getContainerObjectUuid(Class<T> containedObjectClass, String containedObjectUuid, RepositoryParam param){

        T containedObject = configurationEntityRepository.getObjectByUuid(containedObjectClass, containedObjectUuid, param);

        if (Objects.isNull(containedObject)) {
            return null;
        }

        Collection<Next> nexts = containedObject.getNextRelationships();

        if (Objects.nonNull(nexts)) {
            Optional<String> containerUuid = nexts.stream()
                        .map(Next::getContainerUuid)
                        .filter(Objects::nonNull)
                        .findFirst();
            if (containerUuid.isPresent()) {
                return containerUuid.get();
            }
        }

        String containerQuery = "MATCH (n:ContainerObject:ConfigEntity:IdEntity) WHERE "
            + "n.containedHeadUuid = {containedObjectUUID} OR "
            + "n.containedTailUuid = {containedObjectUUID} RETURN n.uuid AS containerUuid";

        Map<String, Object> queryParams = new HashMap<String, Object>(1);
        queryParams.put("containedObjectUUID", containedObject.getUuid());
        Result result = template.query(containerQuery, queryParams);

        // Only the first matching container row is used.
        if (null != result && null != result.iterator() && result.iterator().hasNext()) {
            Map<String, Object> row = result.iterator().next();
            return (String)row.get("containerUuid");
        } else {
            return null;
        }
    }

    /**
     * The procedure must yield exactly one row holding a map with numeric values; getOnlyElement
     * throws on zero or several rows, and each value is narrowed with intValue.
     */
    public Map<String, Integer> getDeployingOrDeployedIndicesOfContainedObjects(String containerUuid,
                                                                            RepositoryParam param) {
        String indicesProcedure = "CALL cisco.graphList.getDeployingOrDeployedIndices({containerUuid});";

        Map<String, Object> params = ImmutableMap.of("containerUuid", containerUuid);

        Map<String, Number> result = Iterables.getOnlyElement(template.query(Map.class, indicesProcedure, params));

        return result.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().intValue()));
    }

    /**
     * Timing and the number of uuids found are logged at info level for every call.
     */
    public List<String> getDeployingOrDeployedUuidsOfContainedObjects(String containerUuid,
            RepositoryParam param) {
        String indicesProcedure = "CALL cisco.graphList.getDeployingOrDeployedUuids({containerUuid});";

        long traversalStarted = System.currentTimeMillis();
        List<String> uuids = getUuids(indicesProcedure, containerUuid, param);
        logger.info(String.format("Traversal took %s ms to get %s deploying or deployed uuids",
                System.currentTimeMillis() - traversalStarted, uuids.size()));
        return uuids;
    }

    /**
     * Same pattern as the deploying-or-deployed lookup, with a procedure that returns deployed
     * uuids only.
     */
    public List<String> getDeployedUuidsOfContainedObjects(String containerUuid,
            RepositoryParam param) {
        String indicesProcedure = "CALL cisco.graphList.getDeployedUuids({containerUuid});";

        long traversalStarted = System.currentTimeMillis();
        List<String> uuids = getUuids(indicesProcedure, containerUuid, param);
        logger.info(String.format("Traversal took %s ms to get %s deployed uuids",
                System.currentTimeMillis() - traversalStarted, uuids.size()));
        return uuids;
    }

    /**
     * The procedure must yield exactly one row holding a list of uuids; getOnlyElement throws
     * otherwise.
     */
    @SuppressWarnings("unchecked")
    private List<String> getUuids(String indicesProcedure, String containerUuid,
            RepositoryParam param) {
        Map<String, Object> params = ImmutableMap.of("containerUuid", containerUuid);
        return (List<String>) Iterables.getOnlyElement(template.query(List.class, indicesProcedure, params));
    }

    /**
     * An IllegalAccessException from the order processor is only logged, so the move in
     * updateOrder continues without the restored order.
     */
    private <T extends ConfigEntity & ContainedObject> void sortNestedEntities(List<T> entitiesToUpdate) {
        try {
            List<T> nonNullEntities = entitiesToUpdate.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
            NestedEntityOrderProcessor.restoreNestedEntityOrders(nonNullEntities);
        }
        catch (IllegalAccessException e){
            logger.error("Unable to sort nested entities, {}", e.getMessage());
        }
    }
}
