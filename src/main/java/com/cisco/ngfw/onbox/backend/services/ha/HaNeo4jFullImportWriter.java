/*
 * Imports a high-availability peer's exported configuration into the graph store, adding
 * HA-specific steps around the base full-import writer. Before any entity is written,
 * beforeImportEntities saves the local HA shared key in decrypted form and records every existing
 * job execution by UUID and class. Each imported job execution is dropped from that record once it
 * is persisted. Entities marked SyncToPerl or SaveAndApply are re-read from the store after
 * writing and handed to their syncer or to the platform syncer. After all entities are in,
 * afterEntitiesImported deletes the job executions still in the record, rebuilds the
 * interface-to-zone mapping and writes the saved shared key back over the imported one.
 */
package com.cisco.ngfw.onbox.backend.services.ha;

import com.cisco.ngfw.onbox.backend.pjb.syncers.BaseSyncer;
import com.cisco.ngfw.onbox.backend.pjb.syncers.SyncerFactory;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.JobExecutionRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemDefinedConfigEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.factories.ManagementEntityFactory;
import com.cisco.ngfw.onbox.backend.services.configdb.Neo4jFullImportWriterBase;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.JobExceptions;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.HaConfigSyncImmediate;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.PlatformSyncer;
import com.cisco.ngfw.onbox.models.SaveAndApply;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.onbox.models.SerializationKey;
import com.cisco.ngfw.onbox.models.SyncToPerl;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.google.common.io.BaseEncoding;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope means each lookup from the Spring context yields a new instance, so the
 * job-execution record and the saved shared key below belong to that instance alone.
 */
@Component
@Scope("prototype")
public class HaNeo4jFullImportWriter extends Neo4jFullImportWriterBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(HaNeo4jFullImportWriter.class);

    @Autowired
    SystemDefinedConfigEntityRepository systemDefinedConfigEntityRepository;

    @Autowired
    HaNeo4jImportUtils haNeo4jImportUtils;

    @Autowired
    ManagementEntityFactory managementEntityFactory;

    @Autowired
    protected SyncerFactory syncerFactory;

    @Autowired
    protected JobExecutionRepository jobExecutionRepository;

    @Autowired
    PlatformSyncer platformSyncer;

    @Autowired
    DeploymentRepository deploymentRepository;

    /**
     * Keyed by UUID with the concrete class of each job execution present before the import.
     * Entries still here in afterEntitiesImported are deleted unless their class is
     * HaConfigSyncImmediate.
     */
    private HashMap<String, Class<? extends JobExecution>> jobExecutionChangeList = new HashMap<>();

    /**
     * Null means there is no key to restore. Set in beforeImportEntities and reset to null once
     * restored.
     */
    private String haConfigSharedKey = null;

    /**
     * Any parameter that is not an ImporterParam ends the import with EXPORT.importFail before
     * base validation runs.
     */
    @Override
    public void validateDbBeforeImport(SqliteDbHandlerBase.ExportMetaInfo exportMetaInfo, RepositoryParam importerParam)
            throws NGFWApplicationException {
        if (!(importerParam instanceof ImporterParam)) {
            LOGGER.error("Un-expected importerParam type: {}", importerParam.getClass().getName());
            throw new ApplicationException("EXPORT.importFail", new String[0]);
        }
        // Stored so that every later persist, delete and lookup in this writer uses the same
        // parameter.
        repositoryParam = importerParam;
        super.validateDbBeforeImport(exportMetaInfo, importerParam);
    }

    @Override
    public void beforeImportEntities() throws NGFWApplicationException {

        // keep the local HA shared key so it can be restored after the import
        HAConfiguration haConfiguration = configurationEntityRepository.getObjectByUuid(HAConfiguration.class, "76ha83ga-c872-11f2-8be8-8e45bb1943c0", new RepositoryParam());
        // A key is kept only when a non-empty encrypted value exists. Otherwise the field is null,
        // so restoreHAConfigSharedKey skips the write-back.
        if (haConfiguration.getSharedKey() != null && !haConfiguration.getSharedKey().getEncryptedString().isEmpty()) {
            haConfigSharedKey = EncryptionUtil.decrypt(haConfiguration.getSharedKey().getEncryptedString());
        } else {
            haConfigSharedKey = null;
        }

        // should let the HA_SYNC_IMMEDIATE in db
        // but delete the other job executions
        jobExecutionChangeList = new HashMap<>();
        // Snapshot of the job executions stored before the import. It is rebuilt on each call, so
        // entries from an earlier run do not carry over.
        managementEntityRepository.getAllObjects(JobExecution.class, repositoryParam).forEach(je -> {
            jobExecutionChangeList.put(je.getUuid(), je.getClass());
        });

        super.beforeImportEntities();
    }

    /**
     * The stored type decides which repository persists the entity: job executions go through the
     * job repository, and all other types go through the repository the factory returns for the
     * class. Each write then bumps the counter, records the UUID-to-node-id pair and runs the
     * batch commit check. Syncers run only after that. The method returns true in every case, and
     * failures surface as exceptions.
     */
    public boolean writeManagementEntity(ManagementEntity managementEntity, ActionType action)
            throws NGFWApplicationException {
        // clear session in configuration repository
        configurationEntityRepository.clearSession();
        Class managementEntityClass = managementEntity.getClass();

        //call managementEntityRepository (persist/update) based on the type

        if (managementEntity instanceof JobExecution) {
            try {
                jobExecutionRepository.persist(managementEntityClass, (JobExecution) managementEntity, repositoryParam);

                // if imported successfully, remove it from the to be deleted list
                jobExecutionChangeList.remove(managementEntity.getUuid());

            } catch (JobExceptions.JobUpdateException e) {
                // The import is aborted here, so the entry is never removed from the record.
                LOGGER.error(String.format("An error occurred while persisting a job execution object of type %s.", managementEntityClass.getSimpleName()), e);
                throw new ApplicationException("EXPORT.importFail", new String[0]);
            }

        } else {
            managementEntityFactory.getRepository(managementEntityClass).persist(managementEntityClass, managementEntity, repositoryParam);
        }
        numManagementEntitiesImported++;

        // keep uuid to NodeId Mapping
        uuidToNodeIdMap.put(managementEntity.getUuid(), managementEntity.getNodeId());

        // The raw key and its Base64-decoded bytes are cached under separate names. Guava's
        // decoder throws IllegalArgumentException if the key is not valid Base64.
        if (managementEntity instanceof SerializationKey) {
            // keep the cached encryption key in line with the imported key
            ngfwCache.setKey("encryptionkey", ((SerializationKey) managementEntity).getKey());
            ngfwCache.setKey("encryptionkey64", BaseEncoding.base64().decode(((SerializationKey) managementEntity).getKey()));
        }

        checkCountAndCommit();

        // If an entity is both SaveAndApply and SyncToPerl, only platformSyncer.update runs. The
        // syncers get a fresh read with numRefLevels(-1) instead of the object passed in.
        if (managementEntity instanceof SyncToPerl || managementEntity instanceof SaveAndApply) {

            // we need to retrieve the ManagementEntity for syncers

            RepositoryParam param = new RepositoryParam().numRefLevels(-1);
            ManagementEntity dbManagementEntity = managementEntityFactory.getRepository(managementEntityClass).getObjectByUuid(managementEntityClass, managementEntity.getUuid(), param);

            BaseSyncer<Entity, ?> objectSyncer = (BaseSyncer<Entity, ?>) syncerFactory.get(dbManagementEntity.getClass());

            if (managementEntity instanceof SaveAndApply) {
                platformSyncer.update(managementEntityClass, dbManagementEntity);
            } else {
                // persist and create markers in the platform
                objectSyncer.syncCreate(dbManagementEntity);
            }
        }

        return true;
    }

    /**
     * IntrusionRule takes its own merge path. Syncing happens only when the write reports true, so
     * a rule skipped for having the same revision is not synced.
     */
    @Override
    public boolean writeConfigEntity(ConfigEntity configEntity, ActionType action) throws NGFWApplicationException {

        boolean result;

        if (configEntity instanceof IntrusionRule) {
            result = writeIntrusionRule((IntrusionRule) configEntity, action);
        } else {
            result = super.writeConfigEntity(configEntity, action);
        }

        //call syncers to sync this entity to the platform
        // check if the import of this entity succeeded (config entity would have been written successfully)
        if (result && (configEntity instanceof SaveAndApply || configEntity instanceof SyncToPerl)) {

            // we need to retrieve the ConfigEntity for syncers

            RepositoryParam param = new RepositoryParam().numRefLevels(-1);
            // The lookup uses the ConfigEntity base type. The class of the object it returns then
            // selects the syncer and the platform update.
            ConfigEntity dbConfigEntity = configurationEntityRepository.getObjectByUuid(ConfigEntity.class, configEntity.getUuid(), param);

            BaseSyncer<Entity, ?> objectSyncer = (BaseSyncer<Entity, ?>) syncerFactory.get(dbConfigEntity.getClass());

            if (configEntity instanceof SaveAndApply) {
                Class configEntityClass = dbConfigEntity.getClass();

                // persist and create markers in the platform and set deployment status
                platformSyncer.update(configEntityClass, dbConfigEntity);

            } else {

                // persist and create markers in the platform
                objectSyncer.syncCreate(dbConfigEntity);
            }

        }

        return result;
    }

    /**
     * Write the imported IntrusionRule to the configuration repository.
     *
     * @return true if the IntrusionRule was created or updated, false otherwise.
     */
    protected boolean writeIntrusionRule(IntrusionRule intrusionRule, ActionType action) throws NGFWApplicationException {
        // For create and edit actions, the rule is merged against the stored rule with the same
        // UUID. A missing rule is created as DEPLOYED with revision 0. A stored rule whose
        // revision differs, or whose imported revision is null, is overwritten with revision 0 and
        // keeps its stored node id. For example, imported revision 5 against stored 3 leads to an
        // update, while 3 against 3 writes nothing and returns false. All other actions go to the
        // base writer.
        boolean written = false;

        // first check if it is a merge action
        if (action == ActionType.EDIT
                || action == ActionType.EDIT_CONTAINED
                || action == ActionType.CREATE
                || action == ActionType.CREATE_CONTAINED) {
            // check if the snort rule with same UUID has already existed
            RepositoryParam param = new RepositoryParam()
                    .requestSource(RepositoryParam.RequestSourceType.INTERNAL)
                    .asDraft(false)
                    .userName("")
                    .numRefLevels(1);
            // find IntrusionRule by uuid
            IntrusionRule dbEntity = configurationEntityRepository.getObjectByUuid(IntrusionRule.class, intrusionRule.getUuid(), param);
            if (dbEntity == null) {
                LOGGER.info("Create missing IntrusionRule, sid={}, gid={}, revision={}",
                        intrusionRule.getSid(), intrusionRule.getGid(), intrusionRule.getRevision());
                // make it deployed
                intrusionRule.setObjectState(ObjectState.DEPLOYED);
                intrusionRule.setRevision(0);
                // The node id is cleared because this rule has no stored node yet.
                intrusionRule.setNodeId(null);
                // clear session before creating object
                configurationEntityRepository.clearSession();
                systemDefinedConfigEntityRepository.create(IntrusionRule.class, intrusionRule, param);
                numConfigEntitiesImported++;
                // The node id is read from the object that was passed to create.
                uuidToNodeIdMap.put(intrusionRule.getUuid(), intrusionRule.getNodeId());
                written = true;
            } else {
                // revision differs: overwrite the stored rule
                if (intrusionRule.getRevision() == null || !intrusionRule.getRevision().equals(dbEntity.getRevision())) {
                    intrusionRule.setRevision(0);
                    // Reusing the stored node id ties the update to the node that already exists.
                    intrusionRule.setNodeId(dbEntity.getNodeId());
                    // clear session before updating object
                    configurationEntityRepository.clearSession();
                    systemDefinedConfigEntityRepository.update(IntrusionRule.class, intrusionRule, param);
                    numConfigEntitiesImported++;
                    uuidToNodeIdMap.put(intrusionRule.getUuid(), intrusionRule.getNodeId());
                    written = true;
                } else {
                    // A rule that is not written still gets an entry in the map, pointing to the
                    // stored node.
                    uuidToNodeIdMap.put(intrusionRule.getUuid(), dbEntity.getNodeId());
                }
            }
            // Unlike writeManagementEntity, the commit check runs only when a rule was actually
            // created or updated.
            if (written) {
                //also checkCount when we write IntrusionRules
                checkCountAndCommit();
            }
        } else {
            written = super.writeConfigEntity(intrusionRule, action);
        }
        return written;
    }

    /**
     * Order: delete leftover job executions, run the base hook, push the zone mapping, then
     * restore the shared key. Delete failures abort the import, and the first failure ends the
     * loop.
     */
    @Override
    public void afterEntitiesImported() throws NGFWApplicationException {
        // Delete all job executions
        //  Do not delete entities of HaConfigSyncImmediate
        jobExecutionChangeList.keySet().forEach(uuid -> {
            try {
                // The exact-class comparison means only HaConfigSyncImmediate itself is kept; any
                // other class, subclasses included, is deleted.
                if (!jobExecutionChangeList.get(uuid).equals(HaConfigSyncImmediate.class))
                    jobExecutionRepository.delete(JobExecution.class, uuid, repositoryParam);
            } catch (JobExceptions.JobInProgressException | JobExceptions.JobNotFoundException e) {
                LOGGER.error(String.format("Failed to delete job execution object uuid %s.", uuid), e);
                throw new ApplicationException("EXPORT.importFail", new String[0]);
            }
        });
        super.afterEntitiesImported();
        restoreSecurityZoneInterfaceMapping();
        restoreHAConfigSharedKey();
    }

    /**
     * Overwrites the imported HA shared key with the one saved before the import. HAConfiguration
     * is then marked for deployment and at once marked completed. Resetting the field makes a
     * second call do nothing.
     */
    private void restoreHAConfigSharedKey() {
        if (haConfigSharedKey != null) {
            RepositoryParam param = new RepositoryParam();
            HAConfiguration haConfiguration = configurationEntityRepository.getObjectByUuid(HAConfiguration.class, "76ha83ga-c872-11f2-8be8-8e45bb1943c0", param);
            haConfiguration.setSharedKey(new EncryptedString(haConfigSharedKey));
            configurationEntityRepository.update(HAConfiguration.class, haConfiguration, param);

            Set<Class<? extends ConfigEntity>> haConfigClass = new HashSet<>();
            haConfigClass.add(HAConfiguration.class);
            // need this method to update state for deployment object
            deploymentRepository.markObjectsForDeployment(haConfigClass, true);
            deploymentRepository.markObjectsForDeploymentCompleted();
            haConfigSharedKey = null;
        }
    }

    /**
     * Every interface first maps to an empty string, and then each zone overwrites the entries of
     * its member interfaces. For example, interfaces A, B and C with zone Z holding A and B give
     * {A: Z, B: Z, C: ""}. An interface listed in two zones keeps whichever zone is iterated last.
     * A zone member missing from the interface list is still added.
     */
    private void restoreSecurityZoneInterfaceMapping() {
        // map every interface to the uuid of its security zone, empty if it has none

        RepositoryParam param = new RepositoryParam().numRefLevels(2);
        Collection<InterfaceBase> allInterfaces = configurationEntityRepository.getAll(InterfaceBase.class, param).getEntities();
        HashMap<String, String> interfaceToZoneUuidMap = new HashMap<>();
        for (InterfaceBase intf : allInterfaces) {
            interfaceToZoneUuidMap.put(intf.getUuid(), "");
        }

        Collection<SecurityZone> allSecurityZones = configurationEntityRepository.getAll(SecurityZone.class, param).getEntities();
        for (SecurityZone zone : allSecurityZones) {
            for (InterfaceBase intf : zone.getInterfaces()) {
                interfaceToZoneUuidMap.put(intf.getUuid(), zone.getUuid());
            }
        }

        // push the mapping to mysql with a perl command
        haNeo4jImportUtils.pushIntefaceToZoneToMysql(interfaceToZoneUuidMap);
    }
}
