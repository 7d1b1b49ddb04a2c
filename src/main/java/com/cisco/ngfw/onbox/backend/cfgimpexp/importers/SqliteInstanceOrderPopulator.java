/*
 * Works out the instance order for a configuration import. For every contained-object row in the
 * import's SQLite staging store, it resolves the parent container, groups the rows per container
 * and merges them with that container's pre-import children. It then writes the resulting order
 * back. populateInstanceOrderInfo runs a fixed sequence: cache the pre-import maps into the shared
 * CfgImportContext; group the input rows by container while queuing parentId rewrites; flush those
 * rewrites; merge each container's entries into a next-sibling dependency map; add special-object
 * dependencies; write ref-uuid columns; sort both dependency maps and insert one order row per
 * UUID.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.importers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.common.ImpexpModelClassProvider;
import com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers.ConfigImportHandlerFactory;
import com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers.IdEntityReferenceDetail;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigImpExpModelClassInfo;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ContainedObjectEntryMerger;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ContainedObjectEntryMerger.ContainedObjectEntry;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ContainerContainedQueryHelper;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.backend.util.IdEntityClassNameUtil;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.NodeDependencySorter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/*
 * this class gathers and processes the contained-entries for インスタンス順
 */
public class SqliteInstanceOrderPopulator {

	private static final Logger LOGGER = LoggerFactory.getLogger(SqliteInstanceOrderPopulator.class);

	/**
	 * Shared import state: it supplies the converter writer and the pre-import maps that later
	 * steps read, and receives the maps this class builds.
	 */
	protected CfgImportContext importContext = null;

	@Autowired
	protected IdEntityClassNameUtil idEntityClassNameUtil;

	@Autowired
	protected ConfigImportHandlerFactory configImportHandlerFactory;

	@Autowired
	protected ContainerContainedQueryHelper containerContainedQueryHelper;

	@Autowired
	protected ContainedObjectEntryMerger containedObjectEntryMerger;

	@Autowired
	protected ImpexpModelClassProvider impexpModelClassProvider;

	/**
	 * Turns a contained row's parentId/parentName pair into a container UUID plus the entry (input
	 * or pre-import database) it came from.
	 */
	protected IdEntityReferenceResolver idEntityReferenceResolver = null;

	// contained-objects whose parent-ids must be changed to the resolved parent-id
	protected List<SqliteDbConverterWriter.UuidParamsEntry> paramsEntriesToBeUpdated = null;
	/**
	 * Keyed by CfgImportContext.getContainedEntriesMapKey(container class, container UUID); each
	 * list holds that container's input entries in the order the writer returned its rows.
	 */
	protected Map<String, List<ContainedObjectEntry>> containerTypeUuidToInputContainedEntriesMap = null;
	/**
	 * Maps a contained UUID to the UUID that follows it in its container's merged order; the last
	 * entry of a container gets no key.
	 */
	protected Map<String, String> oneToOneDepMap = null;
	/**
	 * In the shown code this map is filled only by processSepcialObjectsDependencies; each key may
	 * depend on several UUIDs.
	 */
	protected Map<String, Collection<String>> oneToManyDepMap = null;

	public SqliteInstanceOrderPopulator(CfgImportContext importContext, IdEntityReferenceResolver idEntityReferenceResolver) {
		this.importContext = importContext;
		this.idEntityReferenceResolver = idEntityReferenceResolver;
	}

	/**
	 * Each call replaces the working collections, so nothing carries over from an earlier run. The
	 * order matters: the deleted-container and pre-import maps cached first are read by
	 * processContainedObjects, and the two dependency maps must be complete before the ref-uuid
	 * and instance-order writes.
	 */
	public void populateInstanceOrderInfo() throws ConfigImportFailedException {
		try {
			paramsEntriesToBeUpdated = new ArrayList<>();
			containerTypeUuidToInputContainedEntriesMap = new HashMap<>();

			oneToOneDepMap = new HashMap<>();
			oneToManyDepMap = new HashMap<>();

			// Must run before the contained-object pass, which looks up deleted parents and
			// pre-import parents in the maps this call stores on the context.
			cachePreImportContainedContainerMaps();

			// first group all contained-objects by container-type and container-uuid for インスタンス順
			Set<Class<? extends IdEntity>> allContainedClasses = idEntityClassNameUtil.getAllLeafClasses(new Class[]{ContainedObject.class});
			// Each leaf subclass of ContainedObject is handled in its own pass, but all passes add
			// to the same grouped map.
			for (Class<?> containedObjClaz : allContainedClasses) {
				processContainedObjects(containedObjClaz);
			}

			// change their parent-ids to point to the resolved parent-id
			updateParamsEntries();

			processInputContainedEntriesMap();

			// add the dependencies of special objects
			impexpModelClassProvider.processSepcialObjectsDependencies(importContext, oneToOneDepMap, oneToManyDepMap, idEntityReferenceResolver);

			updateRefUuidsColumn();

			// lastly, insert into sqlite DB for インスタンス順 to take effect
			insertInstanceOrderRows();
		} finally {
			// The writer is closed on success and on failure; a close error is only logged, so the
			// exception that ended the run is the one that propagates.
			try {
				importContext.getSqliteDbConverterWriter().close();
			} catch (SQLException ex) {
				LOGGER.error("Error closing importContext", ex);
			}
		}
	}

	/**
	 * Containers with exactly one child are recorded from their head UUID. The ordered query then
	 * adds or replaces lists for the containers it covers. Next, each container marked for
	 * deletion in the input is checked: every one of its pre-import children must also be marked
	 * deleted, otherwise the import fails. For example, if container C is deleted with children A
	 * and B and only A is deleted, the loop maps A to C and then throws naming B.
	 */
	protected void cachePreImportContainedContainerMaps() throws ConfigImportFailedException {
		// **** cache the PRE-import contained-objects UUIDs for each container object, in the right order
		// (1) one-contained type of container-objects; (2) multiple-contained type of container-objects
		Map<String, List<String>> containerToContainedUuidsPreImport = new HashMap<>();
		Map<String, String> containedUuidToContainerUuidMapPreImport = new HashMap<>();
		Map<String, String> containerUuidToNameMapPreImport = new HashMap<>();
		List<ConfigEntity> containers = containerContainedQueryHelper.getAllContainerObjectsFromDb(false);
		for (ConfigEntity container : containers) {
			ContainerObject co = (ContainerObject)container;
			containerUuidToNameMapPreImport.put(container.getUuid(), container.getName());
			// For a single-child container the head UUID alone is its complete child list, so no
			// link walk is needed.
			if (co.getContainedCount() == 1) {
				List<String> uuids = new ArrayList<>(1);
				uuids.add(co.getContainedHeadUuid());
				containerToContainedUuidsPreImport.put(container.getUuid(), uuids);
				containedUuidToContainerUuidMapPreImport.put(co.getContainedHeadUuid(), container.getUuid());
			}
		}

		// get all contained-objects in the right インスタンス順 (from import pre-merge data)
		Map<String, List<String>> containerToContainedUuids =
			containerContainedQueryHelper.getAllContainedObjectUuidsInsertOrder(false, importContext.getContainedUuidToIdOfNextLinkMapPreImport());

		for (String containerUuid : containerToContainedUuids.keySet()) {
			List<String> l = containerToContainedUuids.get(containerUuid);
			if (l != null) {
				// A copy is stored, so later changes to the cached list leave the query result
				// untouched; this replaces any single-child entry set above for the same
				// container.
				containerToContainedUuidsPreImport.put(containerUuid, new ArrayList<>(l));
				for (String containedUuid : l) {
					containedUuidToContainerUuidMapPreImport.put(containedUuid, containerUuid);
				}
			}
		}

		importContext.setContainedUuidToContainerUuidMapPreImport(containedUuidToContainerUuidMapPreImport);
		importContext.setContainerToContainedUuidsPreImport(containerToContainedUuidsPreImport);
		importContext.setContainerUuidToNameMapPreImport(containerUuidToNameMapPreImport);

		Map<String, String> allDeletedContainerUuidToTypeMap = new HashMap<>();
		Map<String, String> deletedContainedToContainerUuidMap = new HashMap<>();
		for (String containerUuid : containerToContainedUuidsPreImport.keySet()) {
			SqliteDbHandlerBase.EntityRow containerRow = importContext.getSqliteDbConverterWriter().getEntityRowByUuid(containerUuid);
			// A container with no input row is not being deleted, so its children are not checked.
			if (containerRow != null && containerRow.isDeleteAction()) {
				allDeletedContainerUuidToTypeMap.put(containerUuid, containerRow.type);
				List<String> childUuids = containerToContainedUuidsPreImport.get(containerUuid);
				if (childUuids != null && !childUuids.isEmpty()) {
					for (String childUuid : childUuids) {
						if (isObjectMarkedDeletedInInputFile(childUuid)) {
							deletedContainedToContainerUuidMap.put(childUuid, containerUuid);
						} else {
							String containerName = containerUuidToNameMapPreImport.get(containerUuid);
							String msg = String.format(
								"ContainerObject(name=%s, uuid=%s) is marked DELETED, however, one of its" +
									" contained-objects of UUID=%s is not marked DELETED",
								containerName, containerUuid, childUuid);
							LOGGER.error(msg);
							throw new ConfigImportFailedException(msg);
						}
					}
				}
			}
		}
		importContext.setAllDeletedContainerUuidToTypeMap(allDeletedContainerUuidToTypeMap);
		importContext.setDeletedContainedToContainerUuidMap(deletedContainedToContainerUuidMap);
	}

	/**
	 * Returns false when the input has no row for the UUID, so an object absent from the input
	 * counts as not deleted.
	 */
	private boolean isObjectMarkedDeletedInInputFile(String uuid) throws ConfigImportFailedException {
		SqliteDbHandlerBase.EntityRow row = importContext.getSqliteDbConverterWriter().getEntityRowByUuid(uuid);
		return (row != null && row.isDeleteAction());
	}

	/**
	 * Walks this class's input rows in insertion order. For each row it parses the optional index,
	 * resolves the parent, and queues a parentId rewrite when needed. It then appends an entry to
	 * the parent's group and rejects an edit that would move the object to another container.
	 */
	protected void processContainedObjects(Class<?> containedObjClaz) throws ConfigImportFailedException {
		List<Class> containerObjClazList = (List<Class>)(List<?>)ConfigImpExpModelClassInfo.getContainerObjectClasses((Class<? extends ContainedObject>)containedObjClaz);
		List<SqliteDbConverterWriter.UuidParamsEntry> uuidParamsEntries =
			importContext.getSqliteDbConverterWriter().getAllParamsEntriesInsertOrder(containedObjClaz.getSimpleName());
		for (SqliteDbConverterWriter.UuidParamsEntry entry : uuidParamsEntries) {
			// A row without params gets an empty map, so the lookups below return null instead of
			// failing; the index is read only when the row has its own map.
			Map<String, String> paramsMap = entry.paramsMap == null ? new HashMap<>(5) : entry.paramsMap;
			Integer indexInt = null;
			String indexStr = entry.paramsMap == null ? null : paramsMap.get("index");
			// A missing or empty index leaves indexInt null; "3" gives 3; a non-numeric value such
			// as "x" fails the import.
			if (!StringUtils.isEmpty(indexStr)) {
				try {
					indexInt = new Integer(indexStr);
				} catch (NumberFormatException ex) {
					String msg = "Contained-object " + containedObjClaz.getSimpleName() + "(" + entry.name + "): invalid indes value " + indexStr;
					LOGGER.error(msg);
					throw new ConfigImportFailedException(msg);
				}
			}

			String parentId = paramsMap.get("parentId");
			String parentName = paramsMap.get("parentName");
			String resolvedParentUuid = null;
			String deletedContainerUuid = importContext.getDeletedContainedToContainerUuidMap().get(entry.uuid);
			Class<? extends IdEntity> containerObjClaz = null;
			// Children of a container being deleted skip reference resolution: their parent is the
			// pre-import container, and its class comes from the type recorded for the deleted
			// row.
			if (deletedContainerUuid != null) {
				resolvedParentUuid = deletedContainerUuid;
				String containerType = importContext.getAllDeletedContainerUuidToTypeMap().get(deletedContainerUuid);
				containerObjClaz = idEntityClassNameUtil.getModelClassBySimpleName(containerType);
			} else {
				IdEntityReferenceDetail parentRefDetail = null;
				try {
					List<Class<? extends IdEntity>> possibleModelClasses = (List<Class<? extends IdEntity>>)(List<?>)containerObjClazList;
					// Resolution is limited to the container classes declared for this contained
					// class.
					parentRefDetail = idEntityReferenceResolver.resolveIdEntityReference(parentId, parentName, possibleModelClasses);
				} catch (ConfigImportFailedException ex) {
					String msg = String.format("Contained-object %s(%s) - parentId='%s', parentName='%s' - %s",
						containedObjClaz.getSimpleName(), entry.name, parentId, parentName, ex.getMessage());
					LOGGER.error(msg, ex);
					throw new ConfigImportFailedException(msg, ex);
				}
				resolvedParentUuid = parentRefDetail.getEntityUuid();
				// The container class comes from the input entry when the parent is part of the
				// import, otherwise from the pre-import database entry.
				if (null != parentRefDetail.importInputEntry) {
					containerObjClaz = idEntityClassNameUtil.getModelClassBySimpleName(parentRefDetail.importInputEntry.type);
				} else {
					containerObjClaz =
						idEntityClassNameUtil.getModelClassBySimpleName(parentRefDetail.preImportDbEntry.getModelClass());
				}
			}
			// When the input named the parent by name only (parentId null) or by an id other than
			// the resolved UUID, the row's params get the resolved UUID and the row is queued for
			// rewriting.
			if (!resolvedParentUuid.equals(parentId)) {
				paramsMap.put("parentId", resolvedParentUuid);
				entry.paramsMap = paramsMap;
				paramsEntriesToBeUpdated.add(entry);
			}
			// the following is only to get the desired インスタンス順 for all contained-objects
			String parentKey = CfgImportContext.getContainedEntriesMapKey(containerObjClaz, resolvedParentUuid);
			List<ContainedObjectEntry> containedEntries = containerTypeUuidToInputContainedEntriesMap.get(parentKey);
			if (containedEntries == null) {
				containedEntries = new ArrayList<>();
				containerTypeUuidToInputContainedEntriesMap.put(parentKey, containedEntries);
			}

			// The last flag is true for entries from the input; pre-import entries built in
			// processInputContainedEntriesMap use false.
			ContainedObjectEntry thisContainedEntry = new ContainedObjectEntry(entry.uuid, indexInt, entry.action, true);
			containedEntries.add(thisContainedEntry);

			// An edited contained object must stay under the container it had before import; a
			// different parent, or no recorded pre-import parent, fails the import.
			if ("EDIT".equalsIgnoreCase(entry.action) || "EDIT_CONTAINED".equalsIgnoreCase(entry.action)) {
				String preImportParentUuid = importContext.getContainedUuidToContainerUuidMapPreImport().get(entry.uuid);
				String preImportParentName = importContext.getContainerUuidToNameMapPreImport().get(preImportParentUuid);

				if (!resolvedParentUuid.equals(preImportParentUuid)) {
					String msg = String.format(
						"Cannot edit %s(name=%s, id=%s) with a different parent. Current DB object's"
							+ " parendName=%s, parentId=%s. Input object's parentName=%s, parentId=%s",
						containedObjClaz.getSimpleName(), entry.name, entry.uuid, preImportParentName, preImportParentUuid, parentName, resolvedParentUuid);
					LOGGER.error(msg);
					throw new ConfigImportFailedException(msg);
				}
			}
		}
	}

	/**
	 * Writes each queued row's updated params and flushes once; it returns early when nothing is
	 * queued. Afterwards the field is null, so this runs only once per populateInstanceOrderInfo
	 * call.
	 */
	protected void updateParamsEntries() throws ConfigImportFailedException {
		if (paramsEntriesToBeUpdated.isEmpty()) {
			return;
		}
		try {
			for (SqliteDbConverterWriter.UuidParamsEntry entry : paramsEntriesToBeUpdated) {
				importContext.getSqliteDbConverterWriter().updateParamsInEntityRow(entry.uuid, entry.paramsMap);
			}
			importContext.getSqliteDbConverterWriter().flushUpdateParamsRows();
		} catch (SQLException ex) {
			LOGGER.error("Got SQLException", ex);
			throw new ConfigImportFailedException(ex);
		}

		// the 'paramsEntriesToBeUpdated' is not used further down
		paramsEntriesToBeUpdated = null;
	}

	/**
	 * For each container key it checks that the container exists with the expected type; a missing
	 * container is only warned about, since it may be created by this import. It builds entries
	 * for the pre-import children and merges them with the input entries. The merged list and its
	 * UUID order are stored on the context, and each non-deleted input entry is linked to the
	 * entry after it.
	 */
	protected void processInputContainedEntriesMap() throws ConfigImportFailedException {
		importContext.setContainerTypeUuidToMergedContainedEntriesMap(new HashMap<String, List<ContainedObjectEntry>>());
		List<ConfigEntity> allContainers = containerContainedQueryHelper.getAllContainerObjectsFromDb(false);
		Map<String, ConfigEntity> uuidToContainerMap = new HashMap<>(allContainers.size());
		for (ConfigEntity c : allContainers) {
			uuidToContainerMap.put(c.getUuid(), c);
		}

		importContext.setContainerToContainedUuidsDesired(new HashMap<String, List<String>>());
		// The next-link map read by cachePreImportContainedContainerMaps is replaced with an empty
		// one here, so that cache step must already have run.
		importContext.setContainedUuidToIdOfNextLinkMapPreImport(new HashMap<String, Long>());
		List<Class> allContainerClasses = ConfigImpExpModelClassInfo.getAllContainerObjectClasses();
		Map<String, Class> containerClassSimpleNameMap = new HashMap<>(allContainerClasses.size());
		for (Class clz : allContainerClasses) {
			containerClassSimpleNameMap.put(clz.getSimpleName(), clz);
		}

		for (String key : containerTypeUuidToInputContainedEntriesMap.keySet()) {
			String[] toks = CfgImportContext.splitContainedEntriesMapKey(key);
			String containerClassSimpleName = toks[0];
			// The container class is looked up by simple name among all container classes, because
			// the key stores only the simple name.
			Class containerClass = containerClassSimpleNameMap.get(containerClassSimpleName);
			String containerUuid = toks[1];
			ConfigEntity containerObj = uuidToContainerMap.get(containerUuid);
			if (containerObj == null) {
				String msg = String.format("Cannot find Container of type %s with UUID %s - possibly new ContainerObject?",
					containerClassSimpleName, containerUuid);
				LOGGER.warn(msg);
			} else if (!containerObj.getClass().getSimpleName().equalsIgnoreCase(containerClassSimpleName)) {
				String msg = String.format("Unexpected type of container-object with UUID %s, expected type is %s, actual type is %s",
					containerUuid, containerClassSimpleName, containerObj.getClass().getSimpleName());
				LOGGER.error(msg);
				throw new ConfigImportFailedException(msg);
			}

			// A container that is new in this import has no pre-import children, so it starts from
			// an empty list.
			List<String> containedUuids = importContext.getContainerToContainedUuidsPreImport().get(containerUuid);
			if (containedUuids == null) {
				containedUuids = new ArrayList<>(0);
			}

			List<ContainedObjectEntry> entriesFromDbPreImport = new ArrayList<>(containedUuids.size());
			Class<?> containedObjClass = ConfigImpExpModelClassInfo.getContainedObjectClass(containerClass);
			int idx = -1;
			// Pre-import children get indices 0, 1, 2 and so on, in the order cached before
			// import.
			for (String containedUuid : containedUuids) {
				idx++;
				entriesFromDbPreImport.add(new ContainedObjectEntry(containedUuid, idx, null, false));
			}
			List<ContainedObjectEntry> entriesFromInput = containerTypeUuidToInputContainedEntriesMap.get(key);
			// The merger decides the final order of input and pre-import entries for this
			// container.
			List<ContainedObjectEntry> mergedEntries = containedObjectEntryMerger.mergeEntriesForImport(containedObjClass, entriesFromInput, entriesFromDbPreImport);
			importContext.getContainerTypeUuidToMergedContainedEntriesMap().put(key, mergedEntries);
			List<String> mergedContainedUuids = new ArrayList<>(mergedEntries.size());
			importContext.getContainerToContainedUuidsDesired().put(containerUuid, mergedContainedUuids);
			Map<String, Integer> uuidToIndexMap = new HashMap<>();
			int i = -1;
			for (ContainedObjectEntry entry : mergedEntries) {
				uuidToIndexMap.put(entry.uuid, new Integer(++i));
				mergedContainedUuids.add(entry.uuid);
			}

			// now build oneToOneDepMap (skipping DEL/DEL_CONTAINED entries)
			int maxIndex = mergedEntries.size() - 1;
			for (ContainedObjectEntry entry : entriesFromInput) {
				if (ActionType.DEL.equals(entry.action) || ActionType.DEL_CONTAINED.equals(entry.action)) {
					LOGGER.debug("skipping deleted entry " + entry.toString());
					continue;
				}
				int index = uuidToIndexMap.get(entry.uuid);
				if (index < maxIndex) {
					oneToOneDepMap.put(entry.uuid, mergedEntries.get(index + 1).uuid);
				}
			}
		}
	}

	/**
	 * Writes each key's dependencies into its row's ref-uuid column, one UUID for one-to-one keys
	 * and the whole collection for one-to-many keys, then flushes once; SQL errors become
	 * ConfigImportFailedException.
	 */
	protected void updateRefUuidsColumn() throws ConfigImportFailedException {
		try {
			for (String uuid : oneToOneDepMap.keySet()) {
				importContext.getSqliteDbConverterWriter().updateRefUuidsInEntityRow(uuid, new String[]{oneToOneDepMap.get(uuid)});
			}
			for (String uuid : oneToManyDepMap.keySet()) {
				Collection<String> depUuids = oneToManyDepMap.get(uuid);
				importContext.getSqliteDbConverterWriter().updateRefUuidsInEntityRow(uuid, depUuids.toArray(new String[depUuids.size()]));
			}
			importContext.getSqliteDbConverterWriter().flushUpdateRefUuidsRows();
		} catch (SQLException ex) {
			LOGGER.error("SQLException updating ref-uuids", ex);
			throw new ConfigImportFailedException(ex);
		}
	}

	/**
	 * The sorted one-to-one chain comes first, then the sorted one-to-many list, and positions
	 * follow the combined order. For example, three one-to-one UUIDs get 0 to 2 and the first
	 * one-to-many UUID gets 3.
	 */
	protected void insertInstanceOrderRows() throws ConfigImportFailedException {
		List<String> allSortedUuids = new ArrayList<>();
		allSortedUuids.addAll(NodeDependencySorter.sortOneToOneDependency(oneToOneDepMap));
		allSortedUuids.addAll(NodeDependencySorter.sortDependency(oneToManyDepMap));

		int idx = -1;
		try {
			for (String uuid : allSortedUuids) {
				// Pre-increment from -1 makes the first position 0.
				importContext.getSqliteDbConverterWriter().insertInstanceOrderRow(uuid, ++idx);
			}
			importContext.getSqliteDbConverterWriter().flushInstanceOrderRows();
		} catch (SQLException ex) {
			LOGGER.error("SQLException inserting instance order rows", ex);
			throw new ConfigImportFailedException(ex);
		}

		LOGGER.info("Number of instance-order rows: {}", allSortedUuids.size());
	}

	/**
	 * Exposes the grouped input entries built by processContainedObjects to subclasses and
	 * same-package code.
	 */
	protected Map<String, List<ContainedObjectEntry>> getContainerTypeUuidToInputContainedEntriesMap() {
		return containerTypeUuidToInputContainedEntriesMap;
	}

	/**
	 * Replaces the grouped map; populateInstanceOrderInfo overwrites it again at the start of each
	 * run.
	 */
	protected void setContainerTypeUuidToInputContainedEntriesMap(Map<String, List<ContainedObjectEntry>> containerTypeUuidToInputContainedEntriesMap) {
		this.containerTypeUuidToInputContainedEntriesMap = containerTypeUuidToInputContainedEntriesMap;
	}

}
