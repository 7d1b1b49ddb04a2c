package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.ConfigEntityDbEventHandlers;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.validation.constraints.NotNull;

import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Abstraction layer to orchestrate data operations on CES graph objects that are containers for
 * CES objects (entity types that decorate ContainedObject)
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ContainerEntityRepository {

  private static final long DEFAULT_LOCK_TIMEOUT = 21000;

  private static Logger logger = LoggerFactory.getLogger(ContainerEntityRepository.class);

  @Autowired private ConfigurationEntityRepository configurationEntityRepository;
  @Autowired private ConfigEntityDbEventHandlers configEntityDbEventHandlers;
  @Autowired private NgfwTemplate template;
  @Autowired private Neo4jLabelsProvider neo4jLabelsProvider;
  @Autowired private NGFWCache ngfwCache;
  @Autowired private FTSIndexRepository ftsIndexRepository;

  final static String CONTAINED_PAGE_BOOKMARK = "Bookmark";

  final static String traverseGraphListQuery = "MATCH (start:IdEntity:ConfigEntity) "
      + "WHERE start.uuid={startUuid} AND NOT (start)-[:PREDECESSOR {action:'DEL'}]->() AND NOT "
      + "()-[:PREDECESSOR]->(start) "
      + "CALL cisco.graphList.traverseFrom(start, {startIdx}, {containerUuid}, {skip}, {limit}) "
      + "YIELD nodes AS objs, rels AS nexts "
      + "CALL cisco.entity.populate(objs, {depth}) YIELD nodes AS nPool, rels AS rPool "
      + "RETURN objs, nexts, nPool, rPool";

  final static String getAllContainedObjectUuids =
      "MATCH (n:ContainedObject:ConfigEntity:IdEntity) "
          + "WHERE NOT (n)-[:PREDECESSOR {action: 'DEL'}]->() AND NOT (n)-[:PREDECESSOR {action: "
          + "'DEL_CONTAINED'}]->() "
          + "RETURN n.uuid as nodeUuid, ID(n) as nodeId";

  @Transactional(readOnly = true)
  public <T extends ConfigEntity & ContainerObject> T getObjectByUuid(Class<T> entityClass,
      String uuid, RepositoryParam param) {
    T container = configurationEntityRepository.getObjectByUuid(entityClass, uuid, param);
    return container;
  }

  @Transactional(readOnly = true)
  public <T extends ConfigEntity & ContainerObject> T getObjectByName(Class<T> entityClass,
      String name, RepositoryParam param) {
    T container = configurationEntityRepository.getObjectByName(entityClass, name, param);
    return container;
  }

  /**
   * Fetch all objects of a container type from data store.
   *
   * @param entityClass
   *          simple class object of the entity type to fetch
   * @param param
   *          RepositoryParam to specify data-fetch options
   * @return a Collection object
   */
  @Transactional(readOnly = true)
  public <T extends ConfigEntity & ContainerObject> Collection<T> getAllObjectsOfType(
      Class<T> entityClass, RepositoryParam param) {
    Collection<T> containers = configurationEntityRepository.getAllObjectsOfType(entityClass, param);
    return containers;
  }

  /**
   * Allows one to obtain the sequenced contained list of a container object. Sequenced list is
   * obtained by following 'NEXT' relations starting from the head. If the contained list is
   * corrupted or has been altered in an uncontrolled manner, this will still give the in-memory
   * sequence given by the 'graph-list'.
   */
  @Transactional(readOnly = true, propagation = Propagation.MANDATORY)
  public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> EntityList<T> getAll(
      Class<S> containerClass, String containerUuid, RepositoryParam param) {
    return getAll(containerClass, containerUuid, ConfigurationEntityRepository.NO_SORT, -1L, -1L,
        param);
  }

  /**
   * Allows one to obtain the sequenced contained list of a container object. Sequenced list is
   * obtained by following 'NEXT' relations starting from the head. If the contained list is
   * corrupted or has been altered in an uncontrolled manner, this will still give the in-memory
   * sequence given by the 'graph-list'.
   *
   * @param containerClass  the .class of the container object
   * @param containerUuid  the UUID of the container object
   * @param sortBy - sort list passed.
   * @param skip - this is a number-of-records to skip starting at 0
   * @param limit - this the maximum number-of-records to return
   * @param param the repository options for db fetch
   * @return the entity list requested, or null if the container was not found
   */
  @Transactional(readOnly = true, propagation = Propagation.MANDATORY)
  public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> EntityList<T> getAll(
      @NotNull Class<S> containerClass, @NotNull String containerUuid,
      @NotNull Collection<String> sortBy,
      @NotNull Long skip, @NotNull Long limit, @NotNull RepositoryParam param) {

    EntityList<T> entityList = null;

    // Contained lists are always returned in chain order, so any sort request is logged and
    // ignored.
    if (sortBy != EntityRepository.NO_SORT) {
      logger.error("Contained object list always comes back in order. SortBy option ignored.");
    }

    // The container is loaded without references, since only its count and head are needed here.
    RepositoryParam repositoryParam = new RepositoryParam().userName(param.getUserName()).numRefLevels(0);
    S container = configurationEntityRepository.getObjectByUuid(containerClass, containerUuid, repositoryParam);

    if(null != container){
      List<T> entityPage = getContainedObjects(container, skip, limit, param);
      entityList = new EntityList<>();
      entityList.setCount(container.getContainedCount());
      entityList.setEntities(entityPage);
    }
    return entityList;
  }

  /**
   * This fetches the contained objects from any parent for the specified start-index and using
   * starting-page-bookmark.
   *
   * @param container - CES model object of a container
   * @return List of T
   */
  @Transactional(readOnly = true)
  public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> List<T> getContainedObjects(
      @NotNull S container, Long skip, Long limit, @NotNull RepositoryParam param) {
    if(container.getContainedHeadUuid() == null){
      return new ArrayList<>();
    }

    // A null skip or -1 means start at the beginning. A skip at or past the count returns an empty
    // page without running a query.
    if (skip == null || skip.equals(-1L)) {
      skip = 0L;
    } else if (skip >= container.getContainedCount()) {
      return new ArrayList<>();
    }

    // A null limit becomes -1, which means no limit.
    if (null == limit) {
      limit = -1L;
    }

    List<T> results = getContainedImpl(container, skip, limit, param);

    return results;
  }

  /**
   * Retrieves the object at an 0-based index given a container object
   */
  @Transactional(readOnly = true)
  public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> T getContainedAtIndex(
      Class<T> entityClass, @NotNull S container, @NotNull Integer index,
      @NotNull RepositoryParam param) {
    String getAtIndexQuery = "MATCH (head:%s {uuid:'%s'}) "
        + "WHERE NOT (head)-[:PREDECESSOR {action:'DEL'}]->() AND NOT (head)<-[:PREDECESSOR]-() "
        + "CALL cisco.graphList.getAtIndex(head, {containerUuid}, {index}) "
        + "YIELD srcNode AS a, lastRel AS b, endNode AS c "
        + "CALL cisco.entity.populate(a, 1) YIELD nodes, rels " + "RETURN a, b, c, nodes, rels ";
    String nodeLabels = neo4jLabelsProvider.getRelevantLabelsAsString(entityClass);
    String headUuid = container.getContainedHeadUuid();
    String query = String.format(getAtIndexQuery, nodeLabels, headUuid);
    Map<String, Object> queryParams = new HashMap<String, Object>(2);
    queryParams.put("containerUuid", container.getUuid());
    queryParams.put("index", index);
    Result result = template.query(query, queryParams);
    if (null != result && null != result.iterator() && result.iterator().hasNext()) {
      @SuppressWarnings("unchecked")
      T target = (T) result.iterator().next().get("a");
      return target;
    } else {
      logger.debug("no results found");
      return null;
    }
  }

  /**
   * Attempts to fetch the contained object page from a given container object using the database's
   * inbuilt list-traversal functionality.
   */
  @SuppressWarnings("unchecked")
  private <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> List<T> getContainedImpl(
      S container, Long skip, Long limit, RepositoryParam param) {
    // The bookmark holds the owning container uuid, the index and the node uuid as one value, so
    // concurrent readers never mix two bookmarks.
    Object[] bookmark = (Object[]) getBookmarkForContainer(container.getClass(),
        CONTAINED_PAGE_BOOKMARK);
    Object bookmarkContainer = null != bookmark ? bookmark[0] : null;
    Integer startIdx = null != bookmark ? (Integer) bookmark[1] : null;
    String startUuid = null != bookmark ? (String) bookmark[2] : null;
    // A cached bookmark lets traversal resume from the last element of the previous page instead
    // of walking from the head. It is only usable when it was left by this container and its index
    // is not past the requested skip; otherwise traversal restarts at index 0 from the head.
    if (null == skip || null == startIdx || startIdx > skip
        || !container.getUuid().equals(bookmarkContainer)) {
      startIdx = 0;
      startUuid = container.getContainedHeadUuid();
    }
    Map<String, Object> queryParams = new HashMap<>(5);
    queryParams.put("startUuid", startUuid);
    queryParams.put("startIdx", startIdx);
    queryParams.put("containerUuid", container.getUuid());
    queryParams.put("skip", skip);
    queryParams.put("limit", limit);
    queryParams.put("depth", 1);

    Result result = template.query(traverseGraphListQuery, queryParams);
    if (result != null && result.iterator() != null && result.iterator().hasNext()) {
      Map<String, Object> resultRow = result.iterator().next();
      Object row = resultRow.get("objs");
      // The traversal can return a single entity rather than a list when only one node matches, so
      // that case is wrapped in a one-element list.
      if (ConfigEntity.class.isAssignableFrom(row.getClass())) {
        return Collections.singletonList((T) row);
      } else {
        List<T> resList = new ArrayList<>();
        if (Iterable.class.isAssignableFrom(row.getClass())) {
          resList = (List<T>) row;
        }
        // trim the page to the requested limit
        if(limit != null && !limit.equals(-1L) && limit < resList.size()){
          resList = resList.subList(0, limit.intValue());
        }
        int pageSize = resList.size();
        // Only pages with more than one element and a known skip and limit leave a bookmark; all
        // others clear it, so a stale position is never reused.
        if (null != skip && null != limit && pageSize > 1) {
          String lastElementUuid = resList.get(pageSize - 1).getUuid();
          // Bookmark index of the last element on this page. Example: skip 20 and a page of 10
          // elements give index 29, so a following request with skip 30 can resume from that node.
          Integer lastElementIndex = Math.toIntExact(skip + pageSize - 1);
          setBookmarkForContainer(container.getClass(), CONTAINED_PAGE_BOOKMARK,
              new Object[] {container.getUuid(), lastElementIndex, lastElementUuid});
        } else {
          clearBookmarks(container.getClass());
        }
        configEntityDbEventHandlers.afterDbReadEvent(resList,
            new DbEventParams(DbEventParams.DbEventType.READ_ALL), param);
        return resList;
      }
    } else {
      logger.debug("No contained objects found");
      return new ArrayList<>();
    }
  }

  /**
   * Create a new object in the data store specifying the container parent
   *
   * @param newObject
   * @param param
   * @return the object created
   */
  @Transactional(propagation = Propagation.MANDATORY)
  public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> T createContained(
      Class<T> entityClass, String containerUuid, T newObject, int at, RepositoryParam param)
      throws NGFWApplicationException {
    T newObj = createContainedImpl(entityClass, containerUuid, newObject, at, param);
    return newObj;
  }

  @SuppressWarnings("unchecked")
  private <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> T createContainedImpl(
      Class<T> entityClass, String containerUuid, T newObject, Integer at, RepositoryParam param)
      throws NGFWApplicationException {
    // Perform some sanity checks before continuing with creation
    if (at < -1) {
      throw new ValidationException("VAL.invalidInput");
    } else {
      // All sane validations done, continue with create
      T savedObject = configurationEntityRepository.create(entityClass, newObject, param);
      S container = configurationEntityRepository.getObjectByUuid(ConfigEntity.class, containerUuid,
          param);

      // Any insert shifts positions in the list, so cached page bookmarks for this container type
      // must be dropped before the chain is changed.
      clearBookmarks(container.getClass());

      Integer countContained = container.getContainedCount();
      String headUuid = container.getContainedHeadUuid();
      // An empty list is the only case where the new node becomes both head and tail; no NEXT
      // relation is created.
      if (null == headUuid && countContained == 0) {
        container.setContainedHeadUuid(savedObject.getUuid());
        container.setContainedTailUuid(savedObject.getUuid());
      } else if (at == 0) {
        T head = configurationEntityRepository.getObjectByUuid(entityClass, headUuid, param);
        Next.setNextForContainer(savedObject, head, containerUuid);
        container.setContainedHeadUuid(savedObject.getUuid());
        // The new head is saved with depth 1 and a cleared session so its NEXT to the old head is
        // written at once.
        persist(savedObject, 1, true);
      } else {
        // -1, or any position at or beyond the current count, appends after the tail.
        if (at == -1 || at >= countContained) {
          T oldTail = configurationEntityRepository.getObjectByUuid(entityClass,
              container.getContainedTailUuid(), param);
          setNextPointerInDb(entityClass, oldTail, savedObject, containerUuid, param);
          container.setContainedTailUuid(savedObject.getUuid());
        } else {
          insertMiddle(entityClass, container, savedObject, at, param);
        }
      }
      // The count is incremented only after the chain is linked; both changes reach the store
      // together through the container update.
      container.incrementContainedCount();
      updateContainerAfterSaveContained(container, savedObject, param,
          DbEventParams.DbEventType.CREATE_CONTAINED);
      return savedObject;
    }
  }

  /**
   * Update an object in the data store
   *
   * @param updatedObject
   * @param param
   * @return the object updated
   */
  @Transactional(propagation = Propagation.MANDATORY)
  public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> T updateContained(
      Class<T> entityClass, String parentUuid, T updatedObject, Integer at, RepositoryParam param)
      throws NGFWApplicationException {

    return updateContainedImpl(entityClass, parentUuid, updatedObject, at, param);
  }


  @SuppressWarnings("unchecked")
  private <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> T updateContainedImpl(
      Class<T> entityClass, String parentUuid, T updatedObject, Integer at, RepositoryParam param)
      throws NGFWApplicationException {

    T originalObject = configurationEntityRepository.getObjectByUuid(entityClass,
        updatedObject.getUuid(), param);

    if (null == originalObject) {
      logger.error(entityClass.getSimpleName() + "(" + updatedObject.getName()
          + ") not found in graphList, attempt to move to position " + at + " failed");
      throw new ValidationException("VAL.containedEntityNotFoundInContainer");
    }

    S container = configurationEntityRepository.getObjectByUuid(ConfigEntity.class, parentUuid, param);

    clearBookmarks(container.getClass());

    // A node that is not committed gets a new node identity on save, so its NEXT for this
    // container is rebuilt onto the updated object. A committed node keeps its existing NEXT
    // relations as they are.
    if (!ObjectState.COMMITTED.equals(originalObject.getObjectState())) {
      updatedObject.setNodeId(null);
      Next originalNext = Next.
          getNextForContainer(((ContainedObject) originalObject).getNextRelationships(),
              container.getUuid());
      if (null != originalNext) {
        Next.setNextForContainer(updatedObject, originalNext.getEnd(), container.getUuid());
      }
    } else {
      updatedObject.setNextRelationships(originalObject.getNextRelationships());
    }

    configurationEntityRepository.update(entityClass, updatedObject, param);

    // Reordering runs only after the field update, so the order logic sees the saved node.
    if (needsShiftForUpdateContained(container, updatedObject, at)) {
      T shiftedObject = updateOrder(entityClass, container, updatedObject, at, param);
      // updateOrder rewrites the NEXT relations on the moved node, so they are copied back to keep
      // the returned object in step with the store.
      updatedObject.setNextRelationships(((ContainedObject) shiftedObject).getNextRelationships());
    }

    updateContainerAfterSaveContained(container, updatedObject, param,
        DbEventParams.DbEventType.EDIT_CONTAINED);
    return updatedObject;
  }

  /**
   * Dispatches the containing data store event (creation or modification) synchronously and with a
   * lock on the Container object - this is to make sure that the even post processing is not
   * subject to a race condition.
   */
  @Transactional(propagation = Propagation.MANDATORY)
  @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
  public <C extends ConfigEntity & ContainerObject, T extends ConfigEntity & ContainedObject> C updateContainerAfterSaveContained(
      C containerEntity, T containedEntity, RepositoryParam param, DbEventParams.DbEventType dbEventType) {

    List<T> list = new ArrayList<T>(1);
    list.add(containedEntity);
    C returnObject = updateContainerAfterSaveContained(containerEntity, list, param, dbEventType);
    return returnObject;
  }

  /**
   * Dispatches the containing data store event (removal) synchronously and with a lock on the
   * Container object - this is to make sure that the even post processing is not subject to a race
   * condition.
   */
  @Transactional(propagation = Propagation.MANDATORY)
  @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
  public <C extends ConfigEntity & ContainerObject, T extends ConfigEntity & ContainedObject> C updateContainerAfterDeleteContained(
      C containerEntity, T containedEntity, RepositoryParam param) {

    configEntityDbEventHandlers.beforeContainerDbWriteEvent(containerEntity, containedEntity,
        new DbEventParams(DbEventParams.DbEventType.DEL_CONTAINED), param);
    C returnObject = configurationEntityRepository.update(containerEntity.getClass(),
        containerEntity, param);
    return returnObject;
  }

  /**
   * Dispatches the containing data store event (creation or modification) synchronously and with a
   * lock on the Container object - this is to make sure that the even post processing is not
   * subject to a race condition.
   */
  @Transactional(propagation = Propagation.MANDATORY)
  @WriteLock(timeout = DEFAULT_LOCK_TIMEOUT)
  public <C extends ConfigEntity & ContainerObject, T extends ConfigEntity & ContainedObject> C updateContainerAfterSaveContained(
      C containerEntity, Iterable<T> containedEntities, RepositoryParam param,
      DbEventParams.DbEventType dbEventType) {

    // Only create and edit events are accepted here; deletions go through
    // updateContainerAfterDeleteContained.
    if (dbEventType != DbEventParams.DbEventType.CREATE_CONTAINED
        && dbEventType != DbEventParams.DbEventType.EDIT_CONTAINED) {
      logger.error("Invalid dbEventType: " + dbEventType);
      throw new ApplicationException("GENERAL.unknownError");
    }

    for (T containedEntity : containedEntities) {
      configEntityDbEventHandlers.beforeContainerDbWriteEvent(containerEntity, containedEntity,
          new DbEventParams(dbEventType), param);
    }
    C returnObject = configurationEntityRepository.update(containerEntity.getClass(),
        containerEntity, param);
    return returnObject;
  }

  /**
   * Deletes an object from the data store identified by uuid - this does not check versions
   *
   * @param uuidToDelete
   * @param param
   * @return the object deleted
   */
  @Transactional(propagation = Propagation.MANDATORY)
  public <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> T deleteContained(
      @NotNull Class<T> entityClass, @NotNull String parentUuid, @NotNull String uuidToDelete,
      @NotNull RepositoryParam param) throws NGFWApplicationException {

    return deleteContainedImpl(entityClass, parentUuid, uuidToDelete, param);
  }

  @SuppressWarnings("unchecked")
  private <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> T deleteContainedImpl(
      Class<T> entityClass, String containerUuid, String uuidToDelete, RepositoryParam param)
      throws NGFWApplicationException {
    RepositoryParam sp = new RepositoryParam().numRefLevels(1).userName(param.getUserName());

    // find the container object and deal with only container attributes
    T objectToDelete = null;
    S container = configurationEntityRepository.getObjectByUuid(ConfigEntity.class, containerUuid,
        sp);
    clearBookmarks(container.getClass());
    // remove uuid from the NEXT chain
    String headUuid = container.getContainedHeadUuid();
    String tailUuid = container.getContainedTailUuid();
    // Deleting the only element empties the list: head and tail both become null.
    if (uuidToDelete.equals(headUuid) && uuidToDelete.equals(tailUuid)
        && container.getContainedCount() <= 1) {
      container.setContainedTailUuid(null);
      container.setContainedHeadUuid(null);
    } else if (uuidToDelete.equals(headUuid)) {
      // head traversal..
      objectToDelete = configurationEntityRepository.getObjectByUuid(entityClass, uuidToDelete,
          param);

      // the next node becomes the new head of the container
      Next next = Next.removeNextRelFromEntity(objectToDelete, containerUuid);
      // The NEXT removed from the old head points at its successor, which becomes the new head.
      // This assumes the head has a successor, which the previous branch guarantees for a count
      // above one.
      T newHead = (T) next.getEnd();
      container.setContainedHeadUuid(newHead.getUuid());

    } else if (uuidToDelete.equals(container.getContainedTailUuid())) {
      T newTail = null;
      // With two elements the new tail is the head; otherwise it is the element at index count-2,
      // the node just before the current tail.
      if (container.getContainedCount() == 2) {
        newTail = configurationEntityRepository.getObjectByUuid(entityClass, headUuid, param);
      } else {
        newTail = getContainedAtIndex(entityClass, container, container.getContainedCount() - 2,
            param);
      }

      // The session is cleared so the new tail is not saved with relations cached from earlier
      // loads.
      template.clear();

      container.setContainedTailUuid(newTail.getUuid());
      // Passing null as the next object removes the new tail's NEXT for this container, which ends
      // the chain there.
      setNextPointerInDb(entityClass, newTail, null, containerUuid, param);
    } else {
      removeNodeFromMiddle(entityClass, container, uuidToDelete, sp);

    }
    // The node is deleted only after it has been unlinked from the chain, and the count is
    // decremented afterwards.
    objectToDelete = configurationEntityRepository.delete(entityClass, uuidToDelete, sp);
    container.decrementContainedCount();

    updateContainerAfterDeleteContained(container, objectToDelete, sp);
    return objectToDelete;
  }

  @SuppressWarnings("unchecked")
  private <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> T insertMiddle(
      Class<T> containedClass, S container, T insertNode, Integer newPosition,
      RepositoryParam param) {
    String updatePosQryFmt = "MATCH (head:%s {uuid:'%s'}) "
        + "WHERE NOT (head)-[:PREDECESSOR {action:'DEL'}]->() AND NOT (head)<-[:PREDECESSOR]-() "
        + "CALL cisco.graphList.findNodesForInsert(head, {insertNodeId}, {idx}, {containerId}) "
        + "YIELD before, tgt, after, idx "
        + "CALL cisco.entity.populate([before, tgt, after], 1) YIELD nodes, rels "
        + "RETURN before, tgt, after, idx, nodes, rels ";
    String containerUuid = container.getUuid();
    String headUuid = container.getContainedHeadUuid();
    String nodeLabels = neo4jLabelsProvider.getRelevantLabelsAsString(containedClass);
    String query = String.format(updatePosQryFmt, nodeLabels, headUuid, containerUuid);
    Map<String, Object> queryParams = new HashMap<String, Object>(2);
    queryParams.put("containerId", container.getNodeId());
    queryParams.put("insertNodeId", insertNode.getNodeId());
    queryParams.put("idx", newPosition);
    Result result = template.query(query, queryParams);
    if (!result.iterator().hasNext()) {
      return null;
    } else {
      Iterator<Map<String, Object>> itr = result.iterator();
      T beforeTgt;
      T tgt;
      {
        Map<String, Object> targetRow = itr.next();
        beforeTgt = (T) targetRow.getOrDefault("before", null);
        tgt = (T) targetRow.getOrDefault("tgt", null);
      }
      // Inserting in the middle needs a predecessor; a missing one means the position is not in
      // the middle.
      if (null == beforeTgt) {
        logger.error("Node should not be null if inserting to middle");
        throw new ValidationException("VAL.invalidInput");
      }
      // The predecessor is relinked to the new node first, then the new node to the node that held
      // the position, which keeps the chain unbroken.
      setNextPointerInDb(containedClass, beforeTgt, insertNode, containerUuid, param);

      setNextPointerInDb(containedClass, insertNode, tgt, containerUuid, param);
      return insertNode;
    }
  }

  /**
   * Updates the order of a contained node within a container. One of the use-cases for this is when
   * multiple users are adding items to the contained list and then it is possible to insert the
   * object to a relative position as specified by the newPosition parameter.
   *
   * @param container
   * @param updateNode
   * @param newPosition
   */
  @SuppressWarnings("unchecked")
  <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> T updateOrder(
      Class<T> containedClass, S container, T updateNode, Integer newPosition,
      RepositoryParam param) {
    String updatePosQryFmt = "MATCH (head:%s {uuid:'%s'}) "
        + "WHERE NOT (head)-[:PREDECESSOR {action:'DEL'}]->() AND NOT (head)<-[:PREDECESSOR]-() "
        + "CALL cisco.graphList.findNodesForUpdate(head, {updateNodeId}, {idx}, {containerId}) "
        + "YIELD before, tgt, after, idx "
        + "CALL cisco.entity.populate([before, tgt, after], 1) YIELD nodes, rels "
        + "RETURN before, tgt, after, idx, nodes, rels ";
    String containerUuid = container.getUuid();
    String headUuid = container.getContainedHeadUuid();
    String nodeLabels = neo4jLabelsProvider.getRelevantLabelsAsString(containedClass);
    String query = String.format(updatePosQryFmt, nodeLabels, headUuid, containerUuid);
    Map<String, Object> queryParams = new HashMap<String, Object>(2);
    queryParams.put("containerId", container.getNodeId());

    queryParams.put("updateNodeId", updateNode.getNodeId());

    // handle setting tail for the case of -1
    queryParams.put("idx",
        newPosition.intValue() == -1 ? container.getContainedCount() - 1 : newPosition);

    Result result = template.query(query, queryParams);
    if (!result.iterator().hasNext()) {
      return null;
    } else {

      Iterator<Map<String, Object>> itr = result.iterator();
      Map<String, Object> targetRow = itr.next();
      // The find query yields two rows in a fixed order: first the row for the target position,
      // then the row for the node being moved. Calling next() twice assumes both rows are present.
      Map<String, Object> currentRow = itr.next();
      // first, deal with the target node which is where the current node needs to be moved
      T beforeTgt = (T) targetRow.getOrDefault("before", null);
      T tgt = (T) targetRow.getOrDefault("tgt", null);
      Integer targetIdx = ((Number) targetRow.getOrDefault("idx", null)).intValue();

      Next nextOfTgt =
          tgt == null ? null : Next.getNextForContainer(tgt.getNextRelationships(), containerUuid);

      T afterTgt = nextOfTgt == null ? null : (T) nextOfTgt.getEnd();
      // ...and now for the current node, the one to be relocated
      T beforeCurrent = (T) currentRow.getOrDefault("before", null);
      T current = (T) currentRow.getOrDefault("tgt", null);
      Integer currentIdx = ((Number) currentRow.getOrDefault("idx", null)).intValue();

      Next nextOfCurrent =
          current == null ? null : Next.getNextForContainer(current.getNextRelationships(), containerUuid);
      T afterCurrent = nextOfCurrent == null ? null : (T) nextOfCurrent.getEnd();
      // Moving a node to its own index changes nothing, so no relations are rewritten.
      if (currentIdx.intValue() == targetIdx.intValue()) {
        // trying to move entity to its own position
        return current;
      }

      // Moving forward places the node after the target node. Moving backward places it before the
      // target node. In both cases the gap it leaves is closed by linking its old neighbours.
      if (targetIdx > currentIdx) {
        // before-current -next-> after-current
        // before-tgt -next-> current
        // current -next-> after-tgt
        setNextPointerInDb(containedClass, beforeCurrent, afterCurrent, containerUuid, param);
        setNextPointerInDb(containedClass, tgt, current, containerUuid, param);
        setNextPointerInDb(containedClass, current, afterTgt, containerUuid, param);
      } else {
        // before-target -next-> current
        // current -next-> target
        // before-current -next-> after-current
        setNextPointerInDb(containedClass, beforeTgt, current, containerUuid, param);
        setNextPointerInDb(containedClass, current, tgt, containerUuid, param);
        setNextPointerInDb(containedClass, beforeCurrent, afterCurrent, containerUuid, param);
      }
      String newHeadUuid = container.getContainedHeadUuid();
      String newTailUuid = container.getContainedTailUuid();
      // update the head and tail references of container as necessary
      // if current node is moving away from head
      if (currentIdx.intValue() == 0) {
        newHeadUuid = afterCurrent.getUuid();
      }
      // if current node is moving away from tail
      if (currentIdx.intValue() == container.getContainedCount() - 1) {
        newTailUuid = beforeCurrent.getUuid();
      }
      // if target node is becoming head because being moved or being inserted at position 0
      if (targetIdx.intValue() == 0) {
        newHeadUuid = current.getUuid();
      }
      // if target node is moving to tail or being inserted at last position aka tail
      if (targetIdx.intValue() == container.getContainedCount() - 1) {
        newTailUuid = current.getUuid();
      }
      // The container is changed only when head or tail actually moved, which avoids a needless
      // container update.
      if (!newHeadUuid.equals(container.getContainedHeadUuid())
          || !newTailUuid.equals(container.getContainedTailUuid())) {
        container.setContainedHeadUuid(newHeadUuid);
        container.setContainedTailUuid(newTailUuid);
      }

      return current;
    }
  }

  protected <T extends ConfigEntity & ContainedObject> void setNextPointerInDb(
      Class<T> containedClass, T containedObj, T desiredNextObj, String containerUuid,
      RepositoryParam param) {

    if (containedObj == null) {
      return;
    }

    List<Next> newNexts = new ArrayList<Next>();
    List<Next> nextsToDelete = new ArrayList<Next>(1);

    // Only the NEXT for this container is replaced; NEXTs that belong to other containers are
    // kept. An uncommitted node has those NEXTs recreated because its node identity is reset
    // below.
    if (containedObj.getNextRelationships() != null && containedObj.getNextRelationships().size() > 0) {
      for (Next n : containedObj.getNextRelationships()) {
        if (containerUuid.equals(n.getContainerUuid())) {
          // Old NEXTs are deleted in the store only for committed nodes; an uncommitted node is
          // saved fresh without them.
          if (containedObj.getObjectState() == ObjectState.COMMITTED) {
            nextsToDelete.add(n);
          }
        } else {
          if (containedObj.getObjectState() == ObjectState.COMMITTED) {
            newNexts.add(n);
          } else {
            Next newNext = new Next(containedObj, n.getEnd(), n.getContainerUuid());
            newNexts.add(newNext);
          }
        }
      }
    }
    if (desiredNextObj != null) {
      newNexts.add(new Next(containedObj, desiredNextObj, containerUuid));
    }
    containedObj.setNextRelationships(newNexts);
    if (containedObj.getObjectState() != ObjectState.COMMITTED) {
      containedObj.setNodeId(null);
    }

    for (Next n : nextsToDelete) {
      deleteNext(n, false);
    }

    updateAffected(containedClass, containedObj, param);
  }

  /**
   * Saves an edited contained object, creating a new version with a predecessor relation when the
   * original is deployed or deploying.
   *
   * @param containedClass - this is the concrete subtype of ConfigEntity that must be updated.
   * @param incomingObject the graph object representing the edited entity
   * @param param a parameter that specifies additional options (see javadoc for RepositoryParam)
   * @return the updated object
   */
  private <T extends ConfigEntity & ContainedObject> T updateAffected(Class<T> containedClass,
      T incomingObject, RepositoryParam param) {

    configEntityDbEventHandlers.beforeDbWriteEvent(incomingObject,
        new DbEventParams(DbEventParams.DbEventType.EDIT), param);

    T objOrig =
        configurationEntityRepository.getObjectByUuid(containedClass, incomingObject.getUuid(), param);
    if (null == objOrig) {
      throw new ValidationException("VAL.invalidUuid", new String[] {incomingObject.getUuid()});
    }

    // Nodes that are not deployed are edited in place. A deployed or deploying node is kept, and a
    // new COMMITTED version is saved with an EDIT predecessor; incoming relations are then
    // redirected to that new version.
    if (objOrig.getObjectState() != ObjectState.DEPLOYED
        && objOrig.getObjectState() != ObjectState.DEPLOYING) {
      // if it's not in DEPLOYED or DEPLOYING state, update the existing node in place.
      Predecessor predecessorRel = objOrig.getPredecessor();
      if (null != predecessorRel) {
        predecessorRel.setAction(ActionType.EDIT);
        incomingObject.setPredecessor(predecessorRel);
      }
      // The incoming values are copied onto the loaded original, which is then saved. Node id and
      // version are taken back from it so the caller holds the stored identity.
      incomingObject.copyToTarget(objOrig);
      template.save(objOrig);
      incomingObject.setNodeId(objOrig.getNodeId());
      incomingObject.setVersion(objOrig.getVersion());
    } else {
      incomingObject.setNodeId(null);
      incomingObject.setPredecessor(null);
      incomingObject.setObjectState(ObjectState.COMMITTED);
      Predecessor predecessor = incomingObject.createPredecessorRel(objOrig, ActionType.EDIT);
      incomingObject.setPredecessor(predecessor);
      template.save(incomingObject);
      configurationEntityRepository.redirectIncomingRelationships(containedClass, objOrig, incomingObject, param);
    }
    configEntityDbEventHandlers.afterDbWriteEvent(incomingObject,
        new DbEventParams(DbEventParams.DbEventType.EDIT), param);

    return incomingObject;
  }

  @SuppressWarnings("unchecked")
  private <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> T removeNodeFromMiddle(
      Class<T> containedClass, S container, String removingObjUuid, RepositoryParam param) {
    // this query does a graphList lookup around the identifier for a node within the tree-graph
    // (list)
    String findNodesQryFmt = "MATCH (head:%s {uuid:'%s'}) "
        + "WHERE NOT (head)-[:PREDECESSOR {action:'DEL'}]->() AND NOT (head)<-[:PREDECESSOR]-() "
        + "CALL cisco.graphList.findNodesForDelete(head, {targetUuid}, {containerId}) "
        + "YIELD before, tgt, after, idx "
        + "CALL cisco.entity.populate([before, tgt, after], 1) YIELD nodes, rels "
        + "RETURN before, tgt, after, idx, nodes, rels ";

    String headUuid = container.getContainedHeadUuid();
    if (headUuid == null) {
      logger.error("Contained list head with uuid: " + headUuid + "not found.");
      return null;
    }
    // query the database for the strategic neighbors around the identifier
    String nodeLabels = neo4jLabelsProvider.getRelevantLabelsAsString(containedClass);
    String findNodesQuery = String.format(findNodesQryFmt, nodeLabels, headUuid);
    Map<String, Object> queryParams = new HashMap<String, Object>(2);
    queryParams.put("targetUuid", removingObjUuid);
    queryParams.put("containerId", container.getNodeId());
    Result findNodesResult = template.query(findNodesQuery, queryParams);
    if (!findNodesResult.iterator().hasNext()) {
      // this is the case where no results have been found ...
      return null;
    } else {
      // link the node before the target to the node after it
      Map<String, Object> targetRow = findNodesResult.iterator().next();
      T beforeTgt = (T) targetRow.getOrDefault("before", null);
      T tgt = (T) targetRow.getOrDefault("tgt", null);
      T after = (T) targetRow.getOrDefault("after", null);
      // A target at the head has no predecessor; in that case only the target's own NEXT is
      // detached.
      if (null != beforeTgt) {
        setNextPointerInDb(containedClass, beforeTgt, after, container.getUuid(), param);
      }
      Next.removeNextRelFromEntity(tgt, container.getUuid());
      return tgt;
    }
  }

  private static <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> boolean needsShiftForUpdateContained(
      S container, T contained, Integer at) {
    // Validates a move request and decides whether the chain must change. A null position means no
    // move. Positions below -1 or at or beyond the count are rejected.
    int index = 0;
    if (at == null) {
      return false;
    } else {
      index = at.intValue();
      if (index < -1) {
        logger.error("Index for ContainedObject cannot be less than 1: {}", at);
        throw new ValidationException("VAL.invalidInput");
      }

      if (index >= container.getContainedCount()) {
        logger.error("Invalid index, total contained count is {}, new index is {}",
            container.getContainedCount(), at);
        throw new ValidationException("VAL.invalidInput");
      }
    }

    // A single-element list can only hold that element at 0 or -1; any other position is invalid.
    // If that one element is not the given object, the object is not in this container.
    if (container.getContainedCount() == 1) {
      if (contained.getUuid().equals(container.getContainedHeadUuid())
          && contained.getUuid().equals(container.getContainedTailUuid())) {
        if ((at == -1 || at.intValue() == 0)) {
          return false;
        } else {
          logger.error("Invalid index, total contained count is 1, new index is {}", at);
          throw new ValidationException("VAL.invalidInput");
        }
      } else {
        logger.error(
            "Total contained count is 1, but contained UUID is {}, head-UUID is {}, tail-UUID is {}",
            contained.getUuid(), container.getContainedHeadUuid(), container.getContainedTailUuid());
        throw new ValidationException("VAL.containedEntityNotFoundInContainer");
      }
    }

    // No shift is needed when the object is already the head and position 0 is asked, or when it
    // is already the tail and -1 or the last index is asked.
    if (contained.getUuid().equals(container.getContainedHeadUuid()) && at.intValue() == 0) {
      return false;
    } else {
      if (!contained.getUuid().equals(container.getContainedTailUuid())
          || !(at == -1 || at.intValue() == container.getContainedCount() - 1)) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * With clearSession true, the depth argument is ignored and depth 1 is always used.
   */
  private <T> T persist(T entity, int depth, boolean clearSession) {
    if (clearSession) {
      return template.saveSuperImpl(entity, 1, true);
    } else {
      return template.saveSuperImpl(entity, depth);
    }
  }

  private void deleteNext(Next nextToDelete, boolean clearSession) {
    if (clearSession) {
      template.delete(nextToDelete);
    } else {
      template.deleteSuperImpl(nextToDelete);
    }
  }

  public Object getBookmarkForContainer(Class<?> containerType, String keyType) {
    if (null == keyType || null == containerType) {
      logger.error("Invalid values given for cached bookmark access");
      return null;
    }
    // Bookmark keys are the container class simple name plus the key type, so every container of
    // one type shares one bookmark.
    return ngfwCache.getKey(containerType.getSimpleName() + keyType);
  }

  public void setBookmarkForContainer(Class<?> containerType, String keyType, Object value) {
    ngfwCache.setKey(containerType.getSimpleName() + keyType, value);
  }

  public void clearBookmarks(Class<?> containerType) {
    logger.debug("Clearing bookmark cache");
    // Full-text search bookmarks for the type are cleared too, because they also depend on list
    // positions.
    ngfwCache.removeKey(containerType.getSimpleName() + CONTAINED_PAGE_BOOKMARK);
    ftsIndexRepository.clearFTSBookmarks(containerType);
  }

  public Map<String, Long> getUuidAndNodeIdOfContainedObjects(RepositoryParam param) {
    Map<String, Long> uuidNodeIdMap = new HashMap<String, Long>();
    Result result = template.query(getAllContainedObjectUuids, Collections.EMPTY_MAP);
    if (null != result) {
      for (Map<String, Object> row : result) {
        // Rows without a uuid are skipped; the result maps each live contained node's uuid to its
        // node id.
        Optional.ofNullable(row.get("nodeUuid"))
            .ifPresent(t -> uuidNodeIdMap.put((String) t, (Long) row.get("nodeId")));
      }
    }
    return uuidNodeIdMap;
  }

}
