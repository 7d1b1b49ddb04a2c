/*
 * Builds audit events for entity create, update and delete. Each method takes the before and after
 * states of an entity, loading the stored state by uuid for update and delete. It copies both
 * states through JSON, prunes references deeper than one level from the copies, and asks the audit
 * difference analyser for the changes. The matching part of the diff is decorated with required
 * fields from the entity. That part becomes the only change entry of an event that carries the
 * requester's IP address, user name, entity kind, uuid and entity name.
 */
package com.cisco.ngfw.onbox.backend.services.audit.impl;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.audit.AuditEventsComposer;
import com.cisco.ngfw.onbox.backend.services.diff.PendingChangesAnalyser;
import com.cisco.ngfw.onbox.backend.services.diff.ReferencePruner;
import com.cisco.ngfw.onbox.backend.services.diff.entity.EntityDifferenceAnalyser;
import com.cisco.ngfw.onbox.backend.services.diff.entity.EntityDifferenceAnalyserUtil;
import com.cisco.ngfw.onbox.backend.services.diff.entity.impl.EntityDiffUtil;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.audit.AuditBaseEntityEvent;
import com.cisco.ngfw.onbox.models.audit.AuditEntityCreateEvent;
import com.cisco.ngfw.onbox.models.audit.AuditEntityDeleteEvent;
import com.cisco.ngfw.onbox.models.audit.AuditEntityUpdateEvent;
import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;
import com.cisco.ngfw.onbox.models.diff.BaseEntityDiff;
import com.cisco.ngfw.onbox.models.diff.EntityCreate;
import com.cisco.ngfw.onbox.models.diff.EntityDelete;
import com.cisco.ngfw.onbox.models.diff.EntityDiffAnalyserResult;
import com.cisco.ngfw.onbox.models.diff.EntityUpdate;
import com.cisco.ngfw.onbox.ngfw.utils.ObjectMapperFactory;
import com.google.common.collect.Lists;

import java.io.IOException;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of {@link AuditEventsComposer} interface.
 */
@Component
public class AuditEventsComposerImpl implements AuditEventsComposer {

    /**
     * First-level nested fields should be loaded, so to be compared with their changed requests
     */
    private static final int NUM_REF_LEVELS_TO_LOAD = 1;
    private static final Logger LOGGER = LoggerFactory.getLogger(AuditEventsComposerImpl.class);

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    private ManagementEntityRepository managementEntityRepository;

    /**
     * Audit uses the analyser bean registered as auditEntityDifferenceAnalyser rather than any
     * other EntityDifferenceAnalyser.
     */
    @Autowired
    @Qualifier("auditEntityDifferenceAnalyser")
    private EntityDifferenceAnalyser entityDifferenceAnalyser;

    @Autowired
    private ReferencePruner referencePruner;

    @Autowired
    private PendingChangesAnalyser pendingChangesAnalyser;

    /**
     * Compares against a null old state, so the analyser reports the entity as created and only
     * the created part of the result is used. The decorated diff supplies the entity name for the
     * event.
     */
    public AuditEntityCreateEvent composeEntityCreateEvent(@NotNull Class<? extends IdEntity> entityClass,
                                                           @NotNull IdEntity entity,
                                                           @NotNull RepositoryParam params) {
        EntityDiffAnalyserResult diff = findOnlyFlatEntityChanges(null, entity);
        EntityCreate createdDiff = (EntityCreate) EntityDiffUtil.decorateEntityToHaveRequiredFields(diff.getCreated(), entity);
        String ip = params.getIpAddress();
        String name = params.getUserName();
        String type = entity.getKind();
        String id = entity.getUuid();

        AuditEntityCreateEvent auditEntityCreateEvent = new AuditEntityCreateEvent(ip,
            name, type, id, createdDiff.getEntityName());
        setEntityChanges(auditEntityCreateEvent, createdDiff);
        return auditEntityCreateEvent;
    }

    /**
     * The old state is read from the repository by uuid inside a read-only transaction. This must
     * therefore run before the new state is stored; afterwards both sides would match.
     */
    @Nullable
    @Transactional(readOnly = true)
    public AuditEntityUpdateEvent composeEntityUpdateEvent(@NotNull Class<? extends IdEntity> entityClass,
                                                           @NotNull String uuid,
                                                           @NotNull IdEntity newEntity,
                                                           @NotNull RepositoryParam params)
        throws NGFWApplicationException {
        IdEntity oldEntity = getEntity(entityClass, uuid);
        EntityDiffAnalyserResult diff = findOnlyFlatEntityChanges(oldEntity, newEntity);
        String ip = params.getIpAddress();
        String name = params.getUserName();
        String type = newEntity.getKind();
        String id = newEntity.getUuid();
        EntityUpdate updatedDiff =
            (EntityUpdate) EntityDiffUtil.decorateEntityToHaveRequiredFields(diff.getUpdated(), newEntity);
        // Only requests from a REST client are rejected when nothing changed. For example,
        // resending identical fields from a REST client fails with VAL.updateEntityWithoutChanges.
        // The same input from another source still produces an event whose change entry holds no
        // field differences.
        if (params.isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT)
            && !EntityDifferenceAnalyserUtil.hasAnyChanges(updatedDiff)) {
            LOGGER.warn("found no changes in object {}/{}", entityClass.getSimpleName(), newEntity.getUuid());
            throw new NGFWApplicationException(new ApplicationException("VAL.updateEntityWithoutChanges"));
        }
        AuditEntityUpdateEvent auditEntityUpdateEvent =
            new AuditEntityUpdateEvent(ip, name, type, id, updatedDiff.getEntityName());
        setEntityChanges(auditEntityUpdateEvent, updatedDiff);
        return auditEntityUpdateEvent;
    }

    /**
     * The entity is loaded before deletion and compared against a null new state, so the analyser
     * reports it as deleted. The stored entity, not the caller, supplies the kind, uuid and name.
     */
    public AuditEntityDeleteEvent composeEntityDeleteEvent(@NotNull Class<? extends IdEntity> entityClass,
                                                           @NotNull String uuid,
                                                           @NotNull RepositoryParam params) {
        IdEntity entity = getEntity(entityClass, uuid);
        EntityDiffAnalyserResult diff = findOnlyFlatEntityChanges(entity, null);
        String ip = params.getIpAddress();
        String name = params.getUserName();
        String type = entity.getKind();
        String id = entity.getUuid();
        EntityDelete deletedDiff = (EntityDelete) EntityDiffUtil.decorateEntityToHaveRequiredFields(diff.getDeleted(), entity);
        AuditEntityDeleteEvent auditEntityDeleteEvent =
            new AuditEntityDeleteEvent(ip, name, type, id, deletedDiff.getEntityName());
        setEntityChanges(auditEntityDeleteEvent, deletedDiff);
        return auditEntityDeleteEvent;
    }

    /**
     * Each event gets exactly one change entry, built from the whole entity diff.
     */
    private void setEntityChanges(AuditBaseEntityEvent event, BaseEntityDiff entityDiff) {
        AuditEntityChange entityChange = new AuditEntityChange(entityDiff);
        event.setEntityChanges(Lists.newArrayList(entityChange));
    }

    /**
     * Loads the stored entity with one level of references, matching the pruning depth applied to
     * the copies. User types and other ConfigEntity types are read from the configuration
     * repository, and ManagementEntity types from the management repository. Any other class is
     * logged and rejected with GENERAL.unknownError.
     */
    private IdEntity getEntity(@NotNull Class<? extends IdEntity> entityClass, @NotNull String uuid) {
        ServiceParam params = new ServiceParam();
        params.numRefLevels(NUM_REF_LEVELS_TO_LOAD);
        if (User.class.isAssignableFrom(entityClass)) {
            return configurationEntityRepository.getObjectByUuid((Class<? extends ConfigEntity>) entityClass, uuid, params);
        } else if (ConfigEntity.class.isAssignableFrom(entityClass)) {
            return configurationEntityRepository.getObjectByUuid((Class<? extends ConfigEntity>) entityClass, uuid, params);
        } else if (ManagementEntity.class.isAssignableFrom(entityClass)) {
            return managementEntityRepository.getObjectByUuid((Class<? extends ManagementEntity>) entityClass, uuid, params);
        }
        LOGGER.error(String.format("%s audit not configured.", entityClass));
        throw new ApplicationException("GENERAL.unknownError");
    }

    /**
     * Either side may be null: a null old state means create, and a null new state means delete.
     * Both sides are pruned the same way, so a nested reference is compared by its direct fields
     * rather than by its whole subtree.
     */
    private EntityDiffAnalyserResult findOnlyFlatEntityChanges(@Nullable IdEntity oldEntity,
                                                               @Nullable IdEntity newEntity) {
        IdEntity oldEntityCopy = createCopyWithPrunedReferences(oldEntity);
        IdEntity newEntityCopy = createCopyWithPrunedReferences(newEntity);
        return entityDifferenceAnalyser.findChangesOfEntity(oldEntityCopy, newEntityCopy);
    }

    @Nullable
    private IdEntity createCopyWithPrunedReferences(@Nullable IdEntity originalEntity) {
        if (originalEntity == null) {
            return null;
        }
        // Pruning works on a JSON copy, so the caller's entity and the loaded entity keep their
        // nested references.
        IdEntity copy = entityCopy(originalEntity);
        // References are loaded one level deep so that direct entity fields (1st level)
        // can be compared correctly. Deeper references are pruned
        // to avoid treating them as whole diff entries.
        referencePruner.pruneReferencesOnLevelMoreThan(copy, NUM_REF_LEVELS_TO_LOAD, false);
        return copy;
    }

    /**
     * Deep-copies by serializing to a JSON string with the shared object mapper and reading it
     * back as the entity's runtime class. The copy therefore holds only what the mapper writes. A
     * failure is logged and rethrown as GENERAL.unknownError.
     */
    private static <T extends IdEntity> T entityCopy(T entityToClone) {
        try {
            String serializedEntity = ObjectMapperFactory.getInstance().writeValueAsString(entityToClone);
            return (T) ObjectMapperFactory.getInstance().readValue(serializedEntity, entityToClone.getClass());
        } catch (IOException e) {
            LOGGER.error(String.format("Couldn't create a copy of entity: %s", entityToClone.getClass()), e);
            throw new ApplicationException("GENERAL.unknownError", e);
        }
    }
}
