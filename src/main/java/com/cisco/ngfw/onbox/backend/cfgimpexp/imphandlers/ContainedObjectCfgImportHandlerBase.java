/*
 * Keeps the NEXT links that order contained objects inside their container correct while those
 * objects are imported. Before sanitizing, each imported entity gets at most one NEXT link,
 * pointing to its successor in the container's desired merged UUID list; the container is taken
 * from the row's "parentId" param. Before saving, the pre-import NEXT link of an entity that was
 * already committed is deleted by its id. After saving, the action decides which neighbours not in
 * the import are relinked, through updateNextLinkForOldUuid and updateNextLinkByUuid. The merged
 * and pre-import contained-UUID lists held by the import context are the shared state all steps
 * read.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.IdEntityInfoEntry;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.Next;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base class for import handlers of contained objects, which keep their order
 * inside a container through NEXT relationships.
 */
public abstract class ContainedObjectCfgImportHandlerBase<T extends ConfigEntity & ContainedObject>
extends ConfigImportHandlerBase<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ContainedObjectCfgImportHandlerBase.class);

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    protected NgfwTemplate ngfwTemplate;

    /**
     * Builds "ClassName(name=...,uuid=...)" for the log lines and exception messages below.
     */
    protected String getEntityDisplayString(T entity) {
        return String.format("%s(name=%s,uuid=%s)", entity.getClass().getSimpleName(), entity.getName(), entity.getUuid());
    }

    @Override
    public boolean beforeSanitizeEntity(T entityToSanitize,  CfgImportContext importContext,
            SqliteDbHandlerBase.EntityRow entityRow) throws ConfigImportFailedException {
        Map<String, String> paramMap = entityRow.getParamMap();
        // A null param map is treated like a missing or empty parentId, and both fail with
        // IllegalStateException.
        String containerUuid = paramMap == null ? null: paramMap.get("parentId");
        if (StringUtils.isEmpty(containerUuid)) {
            String msg = "Failed to find parentId from import entry: "+getEntityDisplayString(entityToSanitize);
            LOGGER.error(msg);
            throw new IllegalStateException(msg);
        }

        // The desired order of the container's contained objects; indexOf is called on it
        // directly, so this lookup must return a list for the parentId.
        List<String> mergedContainedUuids = importContext.getContainerToContainedUuidsDesired().get(containerUuid);
        // The entity's position decides its successor; for example, with [A,B,C], A links to B, B
        // links to C and C gets no link.
        int idx = mergedContainedUuids.indexOf(entityToSanitize.getUuid());
        if (idx < 0) {
            // Absence from the merged list is accepted only for a row whose action deletes the
            // entity, which then keeps no NEXT link.
            if (!entityRow.isDeleteAction()) {
                String msg = String.format("ContainedObject %s is not found in merged contained-UUID list, container-UUID is %s",
                        getEntityDisplayString(entityToSanitize), containerUuid);
                LOGGER.error(msg);
                throw new IllegalStateException(msg);
            }

            LOGGER.info("ContainedObject is imported with action {}: {}",
                    entityRow.action, getEntityDisplayString(entityToSanitize));

            // An empty list rather than null, so the entity is saved with no NEXT relationship.
            entityToSanitize.setNextRelationships(new ArrayList<>(0));
        } else if (idx < mergedContainedUuids.size()-1) {
            @SuppressWarnings("unchecked")
            Class<? extends ConfigEntity> modelClass = entityToSanitize.getClass();

            ConfigEntity nextConfigEntity;
            try {
                // A fresh instance of the entity's own class carries only the successor's UUID as
                // the end of the link; a class that cannot be instantiated reflectively fails with
                // IllegalStateException.
                nextConfigEntity =  modelClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e1) {
                throw new IllegalStateException(e1);
            }
            nextConfigEntity.setUuid(mergedContainedUuids.get(idx+1));

            // The container UUID is stored on the link, so the link belongs to this container
            // only.
            Next next = new Next(entityToSanitize, nextConfigEntity, containerUuid);
            entityToSanitize.setNextRelationships(Arrays.asList(next));
        } else {
            LOGGER.info("ContainedObject is the last item in the merged list: {}",
                    getEntityDisplayString(entityToSanitize));

            entityToSanitize.setNextRelationships(new ArrayList<>(0));
        }
        return true;
    }

    @Override
    public boolean beforeSaveSanitizedEntity(T sanitizedEntity,
            CfgImportContext importContext, SqliteDbHandlerBase.EntityRow entityRow)
                    throws ConfigImportFailedException {

        IdEntityInfoEntry preImportEntry = importContext.getPreImportIdEntityInfoCache().getEntryByUuid(sanitizedEntity.getUuid());
        // Only an entity that existed as COMMITTED before the import is checked for a stored NEXT
        // link; draft or new entities return true without a delete.
        if (preImportEntry != null && ObjectState.COMMITTED.name().equalsIgnoreCase(preImportEntry.getObjectState())) {
            Long idOfNextRelationship
            = importContext.getContainedUuidToIdOfNextLinkMapPreImport().get(sanitizedEntity.getUuid());
            if (idOfNextRelationship != null) {
                LOGGER.info("Deleting pre-import NEXT relationship for object {}(name={}, uuid={})",
                        sanitizedEntity.getClass().getSimpleName(), sanitizedEntity.getName(), sanitizedEntity.getUuid());

                // A Next holding only the object id is enough to address the stored relationship
                // for deletion.
                Next next = new Next();
                next.setObjId(idOfNextRelationship);
                ngfwTemplate.delete(next);
            }
            return true;
        }

        // Not a committed pre-import entity, so there is no NEXT relationship to delete
        return true;
    }

    @Override
    public void afterSaveSanitizedEntity(T sanitizedEntity, ActionType action,
            CfgImportContext importContext, SqliteDbHandlerBase.EntityRow entityRow)
                    throws ConfigImportFailedException {

        String containerUuid = entityRow.getParamMap().get("parentId");

        List<String> mergedContainedUuids = importContext.getContainerToContainedUuidsDesired().get(containerUuid);

        // A container with no pre-import list gets an empty list, so indexOf returns -1 and no old
        // predecessor is found.
        List<String> preImportContainedUuids = importContext.getContainerToContainedUuidsPreImport().get(containerUuid);
        if (preImportContainedUuids == null) {
            preImportContainedUuids = new ArrayList<>(0);
        }

        // Neighbour reads and writes use non-draft data as an internal request with one reference
        // level, and the container UUID is passed as a custom param.
        RepositoryParam param = new RepositoryParam()
                .asDraft(false)
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL)
                .numRefLevels(1);
        param.putCustomParam("containerUuid", containerUuid);

        // Both edit actions and both delete actions have their own relinking; every other action,
        // creation included, goes to afterCreateSanitizedEntity.
        switch(action) {
        case EDIT:
        case EDIT_CONTAINED:
            afterEditSanitizedEntity(sanitizedEntity, containerUuid, mergedContainedUuids,
                    preImportContainedUuids, importContext, entityRow,
                    param);
            break;
        case DEL:
        case DEL_CONTAINED:
            afterDeleteSanitizedEntity(sanitizedEntity, containerUuid, mergedContainedUuids,
                    preImportContainedUuids, importContext, entityRow, param);
            break;
        default:
            afterCreateSanitizedEntity(sanitizedEntity, containerUuid, mergedContainedUuids,
                    preImportContainedUuids, importContext, entityRow, param);
            break;
        }

        // The base-class after-save step runs only once the neighbours have been relinked.
        super.afterSaveSanitizedEntity(sanitizedEntity, action, importContext, entityRow);
    }


    /**
     * Points the NEXT link of the entity with oldUuid to its successor in the new contained list,
     * unless that entity is itself part of the import.
     */
    @SuppressWarnings("unchecked")
    protected void updateNextLinkForOldUuid(Class<T> modelClass, String oldUuid,
            List<String> newContainedUuids, String containerUuid,
            RepositoryParam param, CfgImportContext importContext) throws ConfigImportFailedException {
        // A neighbour that is itself an import row is skipped, because its own link is set when
        // its row is sanitized.
        SqliteDbHandlerBase.EntityRow previousEntityRow = importContext.getSqliteDbConverterWriter().getEntityRowByUuid(oldUuid);
        if (previousEntityRow != null) {
            //the NEXT link is processed when previousEntityRow itself is imported
            return;
        }

        // An old predecessor that is absent from the new list, for example a deleted one, is left
        // as it is; if it is last, nextUuidOfOldUuidInNew stays null and its link is cleared.
        int idxOfOldUuidInNew = newContainedUuids.indexOf(oldUuid);
        String nextUuidOfOldUuidInNew = null;
        if (idxOfOldUuidInNew < 0) {
            return;
        }
        else if (idxOfOldUuidInNew < newContainedUuids.size()-1) {
            nextUuidOfOldUuidInNew = newContainedUuids.get(idxOfOldUuidInNew+1);
        }

        // The successor is loaded from the repository with the same param; a null successor means
        // the predecessor's link is removed.
        T newNextEntity = nextUuidOfOldUuidInNew == null? null : configurationEntityRepository.getObjectByUuid(modelClass, nextUuidOfOldUuidInNew, param);
        updateNextLinkByUuid(modelClass, oldUuid, newNextEntity, containerUuid, param, importContext);
    }

    /**
     * Makes the NEXT relationship of the entity with previousUuid point to nextEntity
     * (or removes it when nextEntity is null).
     */
    @SuppressWarnings("unchecked")
    protected void updateNextLinkByUuid(Class<T> modelClass, String previousUuid,
            T nextEntity, String containerUuid,
            RepositoryParam param, CfgImportContext importContext) {

        // The predecessor is loaded fresh, so its current link for this container can be compared
        // with the wanted one.
        T previousEntity = configurationEntityRepository.getObjectByUuid(modelClass, previousUuid, param);

        Next oldNext = null;
        if (previousEntity.getNextRelationships() != null
                && previousEntity.getNextRelationships().size() > 0) {
            // getNext selects the link that belongs to this container among the entity's NEXT
            // relationships.
            oldNext = previousEntity.getNext(containerUuid);
        }

        if (null==oldNext && null==nextEntity) {
            LOGGER.info("updateNextLinkByUuid - {}(uuid={}) already has null NEXT relationship",
                    modelClass.getSimpleName(), previousUuid);
            return;
        }

        // The end UUIDs are compared without regard to case; an existing link to the same target
        // means no write.
        if (nextEntity != null && oldNext != null
                && nextEntity.getUuid().equalsIgnoreCase(oldNext.getEnd().getUuid())) {
            LOGGER.info("updateNextLinkByUuid - {}(uuid={}) already has a NEXT relationship pinting to UUID {}",
                    modelClass.getSimpleName(), previousUuid, nextEntity.getUuid());
            return;
        }

        // Only a committed link is deleted explicitly; for other states the old link is just
        // replaced by setting the new list below.
        if (previousEntity.getObjectState() == ObjectState.COMMITTED && oldNext != null) {
            //Delete the committed NEXT relationship before linking the new one
            ngfwTemplate.delete(oldNext);
        }

        if (nextEntity != null) {
            Next next = new Next(previousEntity, nextEntity, containerUuid);
            // This replaces all of the entity's NEXT relationships with this single one.
            previousEntity.setNextRelationships(Arrays.asList(next));
        } else {
            previousEntity.setNextRelationships(new ArrayList<>(0));
        }
        // After the update, the predecessor's node id is recorded in the context's UUID-to-node-id
        // map.
        configurationEntityRepository.update((Class<T>) previousEntity.getClass(), previousEntity, param);
        importContext.getUuidToNodeIdMap().put(previousEntity.getUuid(), previousEntity.getNodeId());
    }

    @SuppressWarnings("unchecked")
    protected void afterCreateSanitizedEntity(T sanitizedEntity,
            String containerUuid,
            List<String> mergedContainedUuids,
            List<String> preImportContainedUuids, CfgImportContext importContext,
            SqliteDbHandlerBase.EntityRow entityRow, RepositoryParam param)
                    throws ConfigImportFailedException {

        String previousUuidNew = null;
        // For a created entity only the predecessor needs a new link: with merged [A,X,B] and X
        // created, A is pointed to X unless A is itself imported; X's link to B was set while
        // sanitizing. Index 0 or -1 means there is no predecessor.
        int myIdxNew = mergedContainedUuids.indexOf(sanitizedEntity.getUuid());
        if (myIdxNew>0) {
            previousUuidNew = mergedContainedUuids.get(myIdxNew-1);

            SqliteDbHandlerBase.EntityRow previousEntityRow = importContext.getSqliteDbConverterWriter().getEntityRowByUuid(previousUuidNew);
            if (previousEntityRow == null) { //update previousEntity only if it is not part of the import
                //previous entity is the prev-entity in the new-sequence
                updateNextLinkByUuid((Class<T>) sanitizedEntity.getClass(),
                        previousUuidNew, sanitizedEntity, containerUuid, param, importContext);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected void afterEditSanitizedEntity(T sanitizedEntity,
            String containerUuid,
            List<String> mergedContainedUuids,
            List<String> preImportContainedUuids, CfgImportContext importContext,
            SqliteDbHandlerBase.EntityRow entityRow, RepositoryParam param)
                    throws ConfigImportFailedException {

        String previousUuidNew = null;
        // The predecessor in the merged list and the predecessor in the pre-import list are
        // compared to see whether the order around this entity changed.
        int myIdxNew = mergedContainedUuids.indexOf(sanitizedEntity.getUuid());
        if (myIdxNew>0) {
            previousUuidNew = mergedContainedUuids.get(myIdxNew-1);
        }

        String previousUuidOld = null;
        int myIdxOld = preImportContainedUuids.indexOf(sanitizedEntity.getUuid());
        if (myIdxOld>0) {
            previousUuidOld = preImportContainedUuids.get(myIdxOld-1);
        }

        // Nothing changes when the entity is first in both lists or has the same predecessor in
        // both (UUIDs compared without regard to case).
        if (previousUuidNew==null && previousUuidOld == null) {
            //edited entity is the first item in both new-list and old-list
            return;
        } else if (previousUuidNew != null
                && previousUuidNew.equalsIgnoreCase(previousUuidOld)) {
            //previousEntity remains to be the same
            return;
        }

        // Example: old [A,B,X,C] and new [A,X,B,C] with X edited; the new predecessor A is pointed
        // to X here, and the old predecessor B is relinked to C below, each only if it is not
        // itself imported.
        if (previousUuidNew != null) {
            SqliteDbHandlerBase.EntityRow previousNewEntityRow = importContext.getSqliteDbConverterWriter().getEntityRowByUuid(previousUuidNew);
            if (previousNewEntityRow == null) { //update previousEntity only if it is not part of the import
                updateNextLinkByUuid((Class<T>) sanitizedEntity.getClass(),
                        previousUuidNew, sanitizedEntity, containerUuid, param, importContext);
            }
        }

        // The old previous entity no longer precedes this one; relink it following the merged order
        if (previousUuidOld != null) {
            // If the entity was first in the new list but not the old one, only this relink runs.
            updateNextLinkForOldUuid((Class<T>) sanitizedEntity.getClass(), previousUuidOld, mergedContainedUuids,
                    containerUuid, param, importContext);
        }
    }

    /**
     * After a deletion, relinks the entity that preceded the deleted one in the pre-import
     * contained list so that it follows the merged order.
     */
    @SuppressWarnings("unchecked")
    protected void afterDeleteSanitizedEntity(T sanitizedEntity,
            String containerUuid,
            List<String> mergedContainedUuids,
            List<String> preImportContainedUuids, CfgImportContext importContext,
            SqliteDbHandlerBase.EntityRow entityRow, RepositoryParam param)
                    throws ConfigImportFailedException {

        String previousUuidOld = null;
        // The deleted entity's old predecessor takes its successor from the merged order: old
        // [A,X,B] and merged [A,B] relink A to B.
        int myIdxOld = preImportContainedUuids.indexOf(sanitizedEntity.getUuid());
        if (myIdxOld>0) {
            previousUuidOld = preImportContainedUuids.get(myIdxOld-1);
            updateNextLinkForOldUuid((Class<T>) sanitizedEntity.getClass(),
                    previousUuidOld, mergedContainedUuids, containerUuid, param, importContext);
        } else {
            // Index 0 or -1 in the pre-import list means there is no predecessor, so nothing is
            // relinked.
            LOGGER.info("ContainedObject {} is imported with action DELETE, and was the first item in the pre-import contained-list",
                    getEntityDisplayString(sanitizedEntity));
        }
    }
}
