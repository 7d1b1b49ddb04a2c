/*
 * Upgrades a configuration held in a SQLite export into the Neo4j graph, one entity row at a time.
 * Each row's type string is resolved to a model class and an UpgradeHandler, then goes through
 * preTransform (JSON string), transformTree, class selection, deserialization and transformObject,
 * loses its old node ids, is sanitized and is written with CREATE. The run's shared state lives in
 * importContext: old node id to UUID, contained-to-container UUIDs and the list of entities whose
 * data generation must be retried. prepareSqliteImport and initImportContext must run before rows
 * are imported. After the rows, afterEntitiesImported regenerates deployment data, runs
 * post-import actions, commits, reloads the license cache and validates everything written.
 */
package com.cisco.ngfw.onbox.importer.services;

import com.cisco.ngfw.onbox.backend.jdbc.DbSchemaManager;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleGroupRepository;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.LicenseRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams;
import com.cisco.ngfw.onbox.backend.repositories.handlers.DeploymentStateTableHandler;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.Snort3CustomIpsSchemaManager;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jTransactionHandle;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.backend.services.configdb.Neo4jDeltaImportWriterBase;
import com.cisco.ngfw.onbox.backend.services.configdb.Neo4jFullImportWriterBase;
import com.cisco.ngfw.onbox.backend.services.configdb.Neo4jImportWriterBase;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbCustomReader;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteToNeo4jImporter;
import com.cisco.ngfw.onbox.backend.services.entityimporters.IdEntityImporterBase;
import com.cisco.ngfw.onbox.cli.deployment.OnDeploymentCliDelegateHandler;
import com.cisco.ngfw.onbox.deployment.sqlite.OnDeploymentSnortExportHandler;
import com.cisco.ngfw.onbox.deployment.sqlite.VirtualRouterDbSchemaManager;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.importer.upgrader.UpgradeHandler;
import com.cisco.ngfw.onbox.models.ActiveDirectoryRealm;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.IdentityPolicy;
import com.cisco.ngfw.onbox.models.InternalCACertificate;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.LDAPRealm;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.SnortVersion;
import com.cisco.ngfw.onbox.models.SpecialRealm;
import com.cisco.ngfw.onbox.models.URLCategory;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.models.securityintelligence.NetworkFeedCategory;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligencePolicy;
import com.cisco.ngfw.onbox.models.securityintelligence.URLFeedCategory;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectClientProfile;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.Next;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.utils.IdEntityImportValidationHandler;
import com.cisco.ngfw.utils.UUIDUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each bean lookup a new instance, which matters because every instance
 * carries one run's state: validationFailures, importerParam, the versions, rulesPath and
 * upgradeStartDate.
 */
@Component
@Scope("prototype")
public class UpgradeSqliteToNeo4jImporter extends SqliteToNeo4jImporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeSqliteToNeo4jImporter.class);

    /**
     * Key in importContext's cached data for a map from contained-object UUID to container UUID.
     * cacheContainedContainerUuids creates and fills it; validateAllEntities and
     * getContainerUuidForContainedObject read it.
     */
    public static final String CACHE_DATA_KEY_CONTAINED_TO_CONTAINER_UUID_MAP = "containedToContainerUuidMap";

    /*
     * Utility objects for upgrading.
     */
    protected UpgradeHandlerProvider upgradeHandlerProvider;
    protected IdEntityImportValidationHandler idEntityImportValidationHandler;
    protected UpgradePostImportHandler upgradePostImportHandler;

    /**
     * Field-injected rather than passed to the constructor; in this class it is used only to
     * delete dangling ContainedObjects in retryGenerateDeploymentData.
     */
    @Autowired
    protected NgfwTemplate ngfwTemplate;

    /**
     * Optional dependency; it can be null, and both places that use it check for null first.
     */
    private final List<DeploymentStateTableHandler> deploymentStateTableHandlers;
    /**
     * Optional; handleDataGenerationAfterEntitiesImported calls execute only when it is non-null.
     */
    private final OnDeploymentCliDelegateHandler onDeploymentCliDelegateHandler;
    private final OnDeploymentSnortExportHandler onDeploymentSnortExportHandler;
    /**
     * Every manager in this list gets initializeTablesAndIndices in beforeImportEntities, after
     * the virtual-router and custom IPS tables have been dropped.
     */
    private final List<DbSchemaManager> dbSchemaManagers;
    private final VirtualRouterDbSchemaManager virtualRouterDbSchemaManager;
    private final LicenseRepository licenseRepository;
    private final Snort3CustomIpsSchemaManager snort3CustomIpsSchemaManager;
    private final IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3;
    private final IntrusionRuleGroupRepository intrusionRuleGroupRepository;
    private final IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3;
    private final SnortRepository snortRepository;

    /**
     * Constructor injection. The three parameters marked required=false may receive null when no
     * matching bean exists, so later code treats them as optional.
     */
    @Autowired
    public UpgradeSqliteToNeo4jImporter(UpgradeHandlerProvider upgradeHandlerProvider,
        IdEntityImportValidationHandler idEntityImportValidationHandler,
        UpgradePostImportHandler upgradePostImportHandler,
        List<DbSchemaManager> dbSchemaManagers,
        LicenseRepository licenseRepository,
        @Autowired(required = false) List<DeploymentStateTableHandler> deploymentStateTableHandlers,
        @Autowired(required = false) OnDeploymentCliDelegateHandler onDeploymentCliDelegateHandler,
        @Autowired(required = false) OnDeploymentSnortExportHandler onDeploymentSnortExportHandler,
        VirtualRouterDbSchemaManager virtualRouterDbSchemaManager,
        Snort3CustomIpsSchemaManager snort3CustomIpsSchemaManager,
        IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3,
        IntrusionRuleGroupRepository intrusionRuleGroupRepository,
        IntrusionRuleRepositorySnort3 intrusionRuleRepositorySnort3,
        SnortRepository snortRepository) {
        this.upgradeHandlerProvider = upgradeHandlerProvider;
        this.idEntityImportValidationHandler = idEntityImportValidationHandler;
        this.upgradePostImportHandler = upgradePostImportHandler;
        this.dbSchemaManagers = dbSchemaManagers;
        this.deploymentStateTableHandlers = deploymentStateTableHandlers;
        this.onDeploymentCliDelegateHandler = onDeploymentCliDelegateHandler;
        this.onDeploymentSnortExportHandler = onDeploymentSnortExportHandler;
        this.licenseRepository = licenseRepository;
        this.virtualRouterDbSchemaManager = virtualRouterDbSchemaManager;
        this.snort3CustomIpsSchemaManager = snort3CustomIpsSchemaManager;
        this.intrusionPolicyRepositorySnort3 = intrusionPolicyRepositorySnort3;
        this.intrusionRuleGroupRepository = intrusionRuleGroupRepository;
        this.intrusionRuleRepositorySnort3 = intrusionRuleRepositorySnort3;
        this.snortRepository = snortRepository;
    }

    /*
     * State and settings of the upgrade run.
     */
    protected Map<IdEntity, List<MessageData>> validationFailures = null;
    /**
     * Set by prepareSqliteImport from its RepositoryParam argument and passed to every handler
     * step, to validation and to postImportAction. It is null until that method runs.
     */
    protected ImporterParam importerParam = null;

    protected String sourceVersion = null;
    protected String destinationVersion = null;
    /**
     * Relative default; it is passed both to findAndLoadRuleFile and to the import context.
     */
    protected String rulesPath = "./"; // Default to current directory.
    /**
     * Has no default and is handed as is to postImportAction, so it stays null unless the setter
     * is called.
     */
    protected Date upgradeStartDate;

    /**
     * Batch size passed to validateAllIdEntities; it only takes effect if changed before
     * afterEntitiesImported runs.
     */
    protected int validationBatchReadSize = 50;

    public void setValidationBatchReadSize(int validationBatchReadSize) {
        this.validationBatchReadSize = validationBatchReadSize;
    }

    /**
     * Null before prepareSqliteImport and an empty LinkedHashMap right after it. After validation
     * it is the map returned by the validator, whose entries may hold null or empty message lists.
     */
    public Map<IdEntity, List<MessageData>> getValidationFailures() {
        return validationFailures;
    }

    /**
     * Must be set before initImportContext and prepareSqliteImport, which copy it into the context
     * and use it to select the rule file.
     */
    public void setSourceVersion(String sourceVersion) {
        this.sourceVersion = sourceVersion;
    }

    public void setDestinationVersion(String destinationVersion) {
        this.destinationVersion = destinationVersion;
    }

    /**
     * Read by initImportContext and prepareSqliteImport, so a later change does not reach a
     * context that has already been built.
     */
    public void setRulesPath(String rulesPath) {
        this.rulesPath = rulesPath;
    }

    public Date getUpgradeStartDate() {
        return upgradeStartDate;
    }

    /**
     * Stores the caller's Date reference as given; afterEntitiesImported passes it to
     * postImportAction.
     */
    public void setUpgradeStartDate(Date upgradeStartTime) {
        this.upgradeStartDate = upgradeStartTime;
    }

    /**
     * For classes returned in this method, validation will be skipped
     */
    private static final Set<Class> CLASSES_SKIP_VALIDATION = new HashSet<Class>(Arrays.asList(
        AnyConnectClientProfile.class, AnyConnectPackageFile.class, IdentityPolicy.class,
        ActiveDirectoryRealm.class, LDAPRealm.class, SpecialRealm.class,
        InternalCertificate.class, ExternalCACertificate.class, InternalCACertificate.class,
        PhysicalInterface.class,
        URLFeedCategory.class, NetworkFeedCategory.class, HAConfiguration.class,
        User.class, DeviceHostname.class, URLCategory.class,
        SecurityIntelligencePolicy.class
    ));
    /**
     * Returns the single static set shared by every instance. prepareSqliteImport hands it to the
     * validation handler, so a subclass can override this to skip validation for other model
     * classes.
     */
    public Set<Class> getClassesSkipValidation() {
        return CLASSES_SKIP_VALIDATION;
    }


    /**
     * Builds a new UpgradeEntityImportContext from the inherited exportMetaInfo, progressHandler
     * and inputSqliteFile plus this run's rulesPath and versions. The setters must therefore be
     * called before this method.
     */
    protected void initImportContext() {
        UpgradeEntityImportContext myImportContext = new UpgradeEntityImportContext();
        myImportContext.setExportMetaInfo(exportMetaInfo);
        myImportContext.setProgressHandler(progressHandler);
        myImportContext.setRulesPath(rulesPath);
        myImportContext.setSourceVersion(sourceVersion);
        myImportContext.setDestinationVersion(destinationVersion);
        SqliteDbCustomReader customReader = null;
        try {
            customReader = new SqliteDbCustomReader(inputSqliteFile);
            myImportContext.setSqliteDbCustomReader(customReader);
        } catch (SQLException e) {
            // The method declares no checked exceptions, so a failure to open the SQLite reader is
            // rethrown unchecked as IllegalStateException.
            throw new IllegalStateException(e);
        }
        // Starts the run with no cached data; cacheContainedContainerUuids creates the
        // contained-to-container map lazily on the first matching entity.
        myImportContext.clearCachedData();

        // Assigned only after the reader has opened, so a failure leaves the previous
        // importContext field unchanged.
        this.importContext = myImportContext;
    }

    /**
     * The argument is cast to ImporterParam, so any other RepositoryParam type fails here with
     * ClassCastException. The method then resets validationFailures, asks upgradeHandlerProvider
     * to load the rule file for rulesPath and the version pair, and initializes the validation
     * handler with the skip set.
     */
    protected void prepareSqliteImport(RepositoryParam importerParam)
            throws NGFWApplicationException {
        this.importerParam = (ImporterParam) importerParam;

        validationFailures = new LinkedHashMap<>();
        upgradeHandlerProvider.findAndLoadRuleFile(rulesPath, sourceVersion, destinationVersion);

        idEntityImportValidationHandler.initData(getClassesSkipValidation());
    }

    /**
     * The cached map may be null if no container or contained entity was written; it is passed to
     * the validator as is. The validator's result replaces validationFailures and must be
     * non-null, because its keySet is iterated next.
     */
    protected void validateAllEntities() {
        handleProgressMessage("Validating all imported objects...");

        Map<String, String> containedContainerUuidMap = (Map<String, String>) importContext.getCachedData(CACHE_DATA_KEY_CONTAINED_TO_CONTAINER_UUID_MAP);
        validationFailures = idEntityImportValidationHandler
            .validateAllIdEntities(containedContainerUuidMap, validationBatchReadSize, importerParam);

        for (IdEntity idEntity : validationFailures.keySet()) {
            List<MessageData> failureMessages = validationFailures.get(idEntity);
            // Entities mapped to null or empty lists count as passed. Each message produces its
            // own progress line, so an entity with two messages emits two lines.
            if (failureMessages != null && failureMessages.size() > 0) {
                LOGGER.info("Validation failed for IdEntity {}", idEntity);

                for (MessageData md : failureMessages) {
                    handleProgressMessage(
                        String.format("Entity imported: %s, validation failure: %s", idEntity.toString(), md.getMessage()));
                }
            }
        }
        handleProgressMessage("Done validating all imported objects...");
    }

    /**
     * Method to get class based on Type value
     */
    protected Class<?> getModelClassByTypeValue(String modelType) {
        // The first lookup treats the whole stored type string as a simple class name, which
        // resolves rows whose type was saved without a package.
        Class<?> mappedClass = idEntityClassNameUtil.getModelClassBySimpleName(modelType);
        if (mappedClass != null) {
            return mappedClass;
        }

        // Fallback for full names: for "a.b.Foo" the index is 3 and "Foo" is looked up. A string
        // with no dot (index -1), an empty string, or one whose only dot is first (index 0)
        // returns null, and importFromEntityRow treats null as a deleted model.
        int idx = modelType.lastIndexOf('.');
        if (idx <= 0) {
            LOGGER.error("Cannot resolve class from class string: {}", modelType);
            return null;
        }

        String simpleClassName = modelType.substring(idx + 1);
        mappedClass = idEntityClassNameUtil.getModelClassBySimpleName(simpleClassName);
        // A match under a different full name means the class moved package; it is still returned
        // and only a warning is logged.
        if (mappedClass != null && !modelType.equals(mappedClass.getName())) {
            LOGGER.warn("Class package has changed for {}: new full-name is {}, old full-name is {}",
                simpleClassName, mappedClass.getName(), modelType);
        } else if (mappedClass == null) {
            // Null goes back to importFromEntityRow, which sends the row to
            // importFromDeletedModelIdEntityRow.
            LOGGER.info("Class definition has been removed: {}", modelType);
        }

        return mappedClass;
    }

    /**
     * Chooses the base class for handler lookup. Any resolved class that is not a ConfigEntity is
     * treated as ManagementEntity, and the unchecked cast assumes the resolved class is an
     * IdEntity.
     */
    protected void importFromEntityRow(SqliteDbHandlerBase.EntityRow entityRow, ObjectMapper objectMapper,
                                       Neo4jImportWriterBase neo4jImportWriter)
        throws NGFWApplicationException {
        Class<?> modelClaz = getModelClassByTypeValue(entityRow.type);

        if (modelClaz != null) {
            if (ConfigEntity.class.isAssignableFrom(modelClaz)) {
                importFromIdEntityRow(ConfigEntity.class, (Class<? extends IdEntity>) modelClaz, entityRow, objectMapper, neo4jImportWriter);
            } else {
                importFromIdEntityRow(ManagementEntity.class, (Class<? extends IdEntity>) modelClaz, entityRow, objectMapper, neo4jImportWriter);
            }
        } else {
            importFromDeletedModelIdEntityRow(entityRow, objectMapper, neo4jImportWriter);
        }
    }

    /**
     * Import ID-entity from entity row when the IdEntity class has been removed.
     */
    protected void importFromDeletedModelIdEntityRow(SqliteDbHandlerBase.EntityRow entityRow,
                                              ObjectMapper objectMapper, Neo4jImportWriterBase neo4jImportWriter)
        throws NGFWApplicationException {
        // Used when the model class no longer exists. The handler is found through a key derived
        // from the stored type string, and the chain is run with a null model class, so later
        // steps see IdEntity.class as the original class.
        Map<String, UpgradeHandler> classNameToHandlerMap = upgradeHandlerProvider.getHandlerMap();
        UpgradeHandler upgradeHandler = null;
        String key = upgradeHandlerProvider.getHandlerMapKey(entityRow.type);
        // containsKey separates two cases: a key registered with a null handler means the row is
        // skipped on purpose, while an absent key falls through to the error below.
        if (!StringUtils.isEmpty(key) && classNameToHandlerMap.containsKey(key)) {
            upgradeHandler = classNameToHandlerMap.get(key);
            if (upgradeHandler == null) {
                LOGGER.debug("Skip importing IdEntity model as its upgrade-handler is null: {}", entityRow.type);
                return;
            }
            importFromIdEntityRowWithHandler(entityRow, objectMapper, neo4jImportWriter, null, upgradeHandler);
            return;
        }

        // The row is dropped with only this log line; no exception is thrown, so the rest of the
        // import continues.
        LOGGER.error("Cannot find default handler as the original model class has been deleted: {}", entityRow.type);
    }

    protected <T extends IdEntity> void importFromIdEntityRow(Class<?> baseModelClass, Class<T> modelClass,
                                                              SqliteDbHandlerBase.EntityRow entityRow,
                                                              ObjectMapper objectMapper, Neo4jImportWriterBase neo4jImportWriter)
        throws NGFWApplicationException {
        // The same handler is used for all transform steps and postSaveData of this entityRow
        UpgradeHandler upgradeHandler = upgradeHandlerProvider.getUpgradeHandler(baseModelClass, modelClass.getCanonicalName());
        // A null handler from the provider marks the model as not carried over; the row is skipped
        // without error.
        if (upgradeHandler == null) {
            LOGGER.debug("Skip importing IdEntity model as its upgrade-handler is null: {}", modelClass.getName());
            return;
        }

        importFromIdEntityRowWithHandler(entityRow, objectMapper, neo4jImportWriter, modelClass, upgradeHandler);
    }

    protected void importFromIdEntityRowWithHandler(SqliteDbHandlerBase.EntityRow entityRow,
                                                    ObjectMapper objectMapper, Neo4jImportWriterBase neo4jImportWriter,
                                                    Class<? extends IdEntity> modelClass,
                                                    UpgradeHandler upgradeHandler)
        throws NGFWApplicationException {

        /*
         * Sqlite-json -> preTransform (JSON string) -> transformTree -> transformObject
         */
        Class<? extends IdEntity> origModelClass = (modelClass == null) ? IdEntity.class : modelClass;
        // preTransform gets the raw SQLite payload string and may rewrite it; a null result drops
        // the row before any parsing.
        String jsonRep = upgradeHandler.preTransform(origModelClass, objectMapper,
            entityRow.jsonPayload, upgradeHandlerProvider.getSourceVersion(),
            upgradeHandlerProvider.getHandlersMap(), importerParam);

        if (jsonRep == null) {
            LOGGER.debug("Skip importing IdEntity model as its transformed JSON string is null, handler is {}, original-type is {}",
                upgradeHandler.getClass().getSimpleName(), entityRow.type);
            return;
        }

        // A parse failure logs the whole JSON string and propagates as NGFWApplicationException
        // with EXPORT.importFail; the same conversion is used for the deserialize and sanitize
        // failures further down.
        JsonNode jsonTree = null;
        try {
            jsonTree = objectMapper.readTree(jsonRep);
        } catch (IOException e) {
            LOGGER.error("Failed to read json-string into JsonTree - " + jsonRep, e);
            throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
        }

        // transformTree also receives importContext and importerParam, so it can read or record
        // run-wide data; a null tree drops the row.
        JsonNode transJsonTree = upgradeHandler.transformTree(origModelClass, objectMapper, jsonTree,
            upgradeHandlerProvider.getSourceVersion(), upgradeHandlerProvider.getHandlerMap(), importContext,
            importerParam);
        if (transJsonTree == null) {
            LOGGER.debug("Skip importing IdEntity model as its transformed JSON tree is null, handler is {}, original-type is {}",
                upgradeHandler.getClass().getSimpleName(), entityRow.type);
            return;
        }

        // The handler picks the final class from the original class (null for deleted models), the
        // original payload and the transformed tree, so one row can be deserialized as a different
        // model type than it was stored as.
        Class<? extends IdEntity> transformedModelClass = upgradeHandler.
            getModelClassOfTransformedTree(modelClass, entityRow.jsonPayload, upgradeHandlerProvider.getSourceVersion(),
                transJsonTree);
        IdEntity idEntity = null;
        try {
            idEntity = objectMapper.treeToValue(transJsonTree, transformedModelClass);
        } catch (JsonProcessingException e) {
            LOGGER.error("Failed to deserialize JSON tree to IdEntity - " + jsonRep, e);
            throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
        }

        //Subclasses of UpgradeHandler should override this method to perform necessary object transformation
        upgradeHandler.transformObject((Class) transformedModelClass, idEntity, upgradeHandlerProvider.getSourceVersion(),
            upgradeHandlerProvider.getHandlerMap(), importContext, importerParam);

        // Cache NodeId if available
        Long origNodeId = (idEntity.getNodeId() != null) ? idEntity.getNodeId() : idEntity.getRootNodeId();
        // The old id is nodeId, or rootNodeId when nodeId is null: nodeId null and rootNodeId 42
        // records 42 to the entity's UUID. When both are null the entity is still imported, but no
        // old id maps to it.
        if (origNodeId == null) {
            LOGGER.error("Both nodeId anf rootNodeId fields are null, entity type is {}",
                idEntity.getClass().getSimpleName());
        } else {
            // Records the old graph id against the UUID in the shared context map, so references
            // by old node id can be translated into UUIDs.
            importContext.getOrigNodeIdToUuidMap().put(origNodeId, idEntity.getUuid());
        }
        //unset the nodeId
        idEntity.setNodeId(null);
        // ConfigEntities also lose predecessor and rootNodeId, so the node is written with none of
        // the source database's node links.
        if (idEntity instanceof ConfigEntity) {
            //unset the predecessor and rootNodeId for the new ConfigEntity
            ((ConfigEntity) idEntity).setPredecessor(null);

            ((ConfigEntity) idEntity).setRootNodeId(null);
        }

        // First sanitize the entity
        if (!beforeSanitizeEntity(idEntity, entityRow)) {
            // Veto from the entity's importer, if one exists, taken before sanitizing; a false
            // result skips the row with an info log.
            LOGGER.info("beforeSanitizeEntity() returned false, skip importing {}/uuid={}",
                idEntity.getClass().getSimpleName(), idEntity.getUuid());
            return;
        }

        try {
            // The sanitizer's reflection and state exceptions are converted to EXPORT.importFail.
            idEntityImportSanitizer.sanitizeForImport(idEntity, importContext, false);
        } catch (IllegalArgumentException | IllegalAccessException | IllegalStateException e) {
            LOGGER.error("Failed to sanitize ConfigEntity for import - " + jsonRep, e);
            throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
        }

        // Then save it to Neo4j database, always with the CREATE action.

        boolean shouldSave = beforeSaveSanitizedEntity(idEntity, entityRow);

        // When the importer's beforeSaveSanitizedEntity returns false, the row is skipped without
        // a log line.
        if (shouldSave) {
            ActionType actionType = ActionType.CREATE;
            boolean written;
            // Anything that is not a ConfigEntity is cast to ManagementEntity, so every imported
            // model must be one of these two kinds.
            if (idEntity instanceof ConfigEntity) {
                written = neo4jImportWriter.writeConfigEntity((ConfigEntity) idEntity, actionType);
            } else {
                written = neo4jImportWriter.writeManagementEntity((ManagementEntity) idEntity, actionType);
            }

            // The follow-up steps run only when the writer reports the entity as written. Caching
            // the container links before queueing validation means the map is complete by the time
            // validateAllEntities reads it.
            if (written) {
                cacheContainedContainerUuids(idEntity);
                idEntityImportValidationHandler.addIdEntityToValidate(idEntity);

                if (upgradeHandler != null) {
                    upgradeHandler.postSaveData((Class) transformedModelClass, idEntity,
                        upgradeHandlerProvider.getSourceVersion(), upgradeHandlerProvider.getHandlerMap(), importContext,
                        importerParam);
                }

                // Then take any necessary actions
                afterSaveSanitizedEntity(idEntity, actionType, entityRow);
            }
        }
    }

    /**
     * For ContainedObject and ContainerObject, cache the container UUID of the contained objects
     * in the import context.
     */
    protected void cacheContainedContainerUuids(IdEntity idEntity) {
        // Creates the cached map on first use. An entity that is both contained and a container
        // takes only the contained branch.
        if (idEntity instanceof ContainerObject || idEntity instanceof ContainedObject) {
            Map<String, String> containedContainerUuidMap = (Map<String, String>) importContext.
                getCachedData(CACHE_DATA_KEY_CONTAINED_TO_CONTAINER_UUID_MAP);
            if (containedContainerUuidMap == null) {
                containedContainerUuidMap = new HashMap<String, String>();
                importContext.putCachedData(CACHE_DATA_KEY_CONTAINED_TO_CONTAINER_UUID_MAP, containedContainerUuidMap);
            }

            // A contained object maps to the container UUID of its first Next relationship; later
            // Next entries are ignored, and an empty UUID is not stored.
            if (idEntity instanceof ContainedObject) {
                // Cache this contained-object's ContainerObj UUID from its first "next" relationship
                List<Next> nexts = ((ContainedObject) idEntity).getNextRelationships();
                if (nexts != null && nexts.size() > 0) {
                    String containerUuid = nexts.iterator().next().getContainerUuid();
                    if (!StringUtils.isEmpty(containerUuid)) {
                        containedContainerUuidMap.put(idEntity.getUuid(), containerUuid);
                    }
                }
            } else if (idEntity instanceof ContainerObject) {
                // Cache ContainerObj's head/tail contained-entity's container UUID
                String containerUuid = idEntity.getUuid();
                String headUuid = ((ContainerObject) idEntity).getContainedHeadUuid();
                String tailUuid = ((ContainerObject) idEntity).getContainedTailUuid();

                if (!StringUtils.isEmpty(headUuid)) {
                    containedContainerUuidMap.put(headUuid, containerUuid);
                }
                if (!StringUtils.isEmpty(tailUuid)) {
                    containedContainerUuidMap.put(tailUuid, containerUuid);
                }
            }
        }
    }

    /**
     * Looks up the importer class registered for the entity class and fetches that bean from the
     * Spring application context; null when no importer is registered.
     */
    protected IdEntityImporterBase findEntityImporter(Class entityClass) {
        Class<? extends IdEntityImporterBase> clz = IdEntityImporterBase.getImporterClass(entityClass);
        if (clz != null) {
            return applicationContext.getBean(clz);
        }
        return null;
    }

    /**
     * Before sanitizing an entity, call its importer (if available) to perform customized logic.
     *
     * @return false if the entity should NOT be imported/saved, otherwise true
     */
    protected boolean beforeSanitizeEntity(IdEntity idEntity, SqliteDbHandlerBase.EntityRow entityRow) {
        // With no importer for the class the entity is always kept.
        IdEntityImporterBase entityImporter = findEntityImporter(idEntity.getClass());
        if (entityImporter == null) {
            return true;
        }

        return entityImporter.beforeSanitizeEntity(idEntity, importContext);
    }

    /**
     * Before saving sanitized entity, set a 'version' if it has none,
     * then call its importer (if available).
     *
     * @return false if the entity should NOT be imported/saved, otherwise true
     */
    protected boolean beforeSaveSanitizedEntity(IdEntity sanitizedConfigEntity, SqliteDbHandlerBase.EntityRow entityRow) {
        // Only a missing version is generated, so a version carried over from the source row is
        // kept.
        if (sanitizedConfigEntity.getVersion() == null) {
            sanitizedConfigEntity.setVersion(UUIDUtils.generateVersion());
        }

        IdEntityImporterBase entityImporter = findEntityImporter(sanitizedConfigEntity.getClass());
        if (entityImporter == null) {
            return true;
        }

        return entityImporter.beforeSaveSanitizedEntity(sanitizedConfigEntity, importContext);
    }

    /**
     * Not supported during upgrade.
     */
    protected IdEntity convertToModelEntity(SqliteDbHandlerBase.EntityRow entityRow,
                                            ObjectMapper objectMapper) {
        // Upgrade is different from import and does NOT expect this kind of usage
        throw new IllegalStateException("You should never get here!!");
    }

    /**
     * Runs super's preparation first. It then drops the virtual-router and custom IPS tables
     * before every schema manager initializes its tables, and then sets the SnortVersion from the
     * export. isSnort3Enabled is cleared only after that.
     */
    @Override
    protected void beforeImportEntities(final Neo4jImportWriterBase neo4jImportWriter, boolean isDeltaImport)
        throws NGFWApplicationException
    {
        super.beforeImportEntities(neo4jImportWriter,isDeltaImport);

        // Dropping before initializeTablesAndIndices means these tables are rebuilt rather than
        // left with rows from before the upgrade.
        virtualRouterDbSchemaManager.dropTablesAndIndices();
        snort3CustomIpsSchemaManager.dropTablesAndIndices();
        dbSchemaManagers.forEach(DbSchemaManager::initializeTablesAndIndices);
        LOGGER.info("Initialized all required tables before import entities");

        // Throws ApplicationException when neither the target graph nor the SQLite export has the
        // SnortVersion row.
        setSnortVersionObjectForImport();
        snortRepository.clearIsSnort3EnabledBoolean();
    }

    /**
     * The order matters: deployment data is generated first, then post-import actions run, and the
     * commit comes before validation because validation queries the database.
     */
    protected void afterEntitiesImported(final Neo4jImportWriterBase neo4jImportWriter, boolean isDeltaImport)
        throws NGFWApplicationException {
        LOGGER.info("afterEntitiesImported - Starts");

        handleDataGenerationAfterEntitiesImported(neo4jImportWriter);

        upgradePostImportHandler.postImportAction(upgradeStartDate, sourceVersion, destinationVersion,
            importerParam);

        // Commit Neo4j transaction to database before validation steps performs query
        Neo4jTransactionHandle txHandle = neo4jImportWriter.getNeo4jTransactionHandle();
        // With no transaction handle nothing is committed and no handle is stored under
        // NEO4JTRANSACTIONHANDLE; validation still runs.
        if (txHandle != null) {
            LOGGER.info("Committing Neo4j database before validation...");
            txHandle.commit();

            // Keep the handle in importerParam for later steps
            importerParam.putCustomParam("NEO4JTRANSACTIONHANDLE", txHandle);
        }

        // Reloads the license cache after the commit and before validation.
        fixDbAndCacheInconsistencies();

        validateAllEntities();

        LOGGER.info("afterEntitiesImported - Ends");
    }

    /**
     * After super's cleanup, the custom IPS tables are dropped and rebuilt from the deployed
     * schema. Each deployment-state handler then has its deploying tables removed, and only after
     * that pass are the tables cleaned up on discard.
     */
    @Override
    protected void afterEntitiesImportFailed(final Neo4jImportWriterBase neo4jImportWriter, boolean isDeltaImport)
        throws NGFWApplicationException
    {
        super.afterEntitiesImportFailed(neo4jImportWriter, isDeltaImport);

        snort3CustomIpsSchemaManager.dropTablesAndIndices();
        snort3CustomIpsSchemaManager.initTablesWithDeployedSchema();
        if (deploymentStateTableHandlers != null) {
            deploymentStateTableHandlers.forEach(DeploymentStateTableHandler::removeDeployingStateTables);
            deploymentStateTableHandlers.forEach(DeploymentStateTableHandler::cleanUpTablesOnDiscard);
        }
    }

    /**
     * Upgrade supports only full import, so asking for a delta writer always throws.
     */
    protected Neo4jDeltaImportWriterBase getNeo4jDeltaImportWriter() {
        throw new IllegalStateException("Delta import is not supported during upgrade");
    }

    /**
     * Each call fetches the writer bean from the context and wires it to this run's context,
     * uuidToNodeIdMap, progress handler and importerParam, so initImportContext and
     * prepareSqliteImport must run first.
     */
    protected Neo4jFullImportWriterBase getNeo4jFullImportWriter() {
        UpgradeNeo4jFullImportWriter importWriter = getImportWriterBeanFromContext(UpgradeNeo4jFullImportWriter.class);
        importWriter.setUuidToNodeIdMap(importContext.getUuidToNodeIdMap());
        importWriter.setProgressHandler(progressHandler);
        importWriter.setImportContext(importContext);
        importWriter.setRepositoryParam(importerParam);

        return importWriter;
    }

    /**
     * Checks whether any contained object of the given class is still in DEPLOYING state.
     */
    protected <T extends ConfigEntity & ContainedObject> boolean hasContainedObjectsUpdated(Class<T> containedClass) {
        // If any containedObject is still in DEPLOYING state, return true
        return configurationEntityRepository.getCountByState(containedClass, ObjectState.DEPLOYING, internalRepoParam) > 0;
    }

    /**
     * The cached map must already exist, so at least one container or contained entity must have
     * been written. A missing or empty container UUID becomes Optional.empty().
     */
    protected Optional<String> getContainerUuidForContainedObject(String containedUuid) {
        Map<String, String> containedContainerUuidMap = (Map<String, String>) importContext.
            getCachedData(CACHE_DATA_KEY_CONTAINED_TO_CONTAINER_UUID_MAP);
        String containerUuid = containedContainerUuidMap.get(containedUuid);
        return StringUtils.isEmpty(containerUuid) ? Optional.empty() : Optional.of(containerUuid);
    }

    /**
     * The steps run in a fixed order: retry failed generation, regenerate affected containers, set
     * up deployment-state tables, run the optional CLI and export handlers, re-export intrusion
     * rule groups, custom rules and policy overrides, and finally let the writer finish.
     */
    private void handleDataGenerationAfterEntitiesImported(final Neo4jImportWriterBase neo4jImportWriter)
        throws NGFWApplicationException {
        // Retry LINA/SNORT data generation that failed during the import
        retryFailedLinaAndSnortDataGeneration();

        // Generate LINA data for all ContainerObjects
        generateLinaAndSnortDataForAffectedContainers();

        // Each optional handler is skipped when it was not injected.
        if (deploymentStateTableHandlers != null) {
            deploymentStateTableHandlers.forEach(DeploymentStateTableHandler::initTablesForDeployment);
        }

        // Run on-deployment CLI handling
        if (onDeploymentCliDelegateHandler != null) {
            onDeploymentCliDelegateHandler.execute();
        }

        // Run on-deployment Snort export
        if (onDeploymentSnortExportHandler != null) {
            onDeploymentSnortExportHandler.execute();
        }

        // These re-exports always run, whether or not the optional handlers were present.
        intrusionRuleGroupRepository.reExportAllIntrusionRuleGroups();
        intrusionRuleRepositorySnort3.reExportAllCustomIntrusionRules();
        intrusionPolicyRepositorySnort3.exportPolicyOverrides();

        // Final steps for neo4j importwriter
        neo4jImportWriter.afterEntitiesImported();
    }

    /**
     * Currently only reloads the license cache from the just-committed data.
     */
    private void fixDbAndCacheInconsistencies() {
        licenseRepository.loadCache();
    }

    /**
     * After all entities are imported, retry the failed LINA/Snort data generation, if any.
     */
    protected <T extends ConfigEntity> void retryFailedLinaAndSnortDataGeneration() {
        // Each retry entry maps a UUID to its class and action. The entity is reloaded from the
        // graph and its deployment data is regenerated with that action.
        try {
            Map<String, IdEntityImportContext.RetryOperationMeta> entitiesToRetryGeneration =
                importContext.getEntitiesToRetryGeneration();

            // Any exception inside the loop, including one from an entity that cannot be loaded,
            // is logged and rethrown as ApplicationException, and the retry map is then left
            // uncleared.
            entitiesToRetryGeneration.forEach((uuid, retryOperationMeta) -> {
                Class<T> entityClass = (Class<T>) retryOperationMeta.getEntityClass();
                ActionType action = retryOperationMeta.getAction();
                T entity = configurationEntityRepository.getObjectByUuid(entityClass, uuid, internalRepoParam);
                LOGGER.info("Retrying to generate data for Entity(name={}): {}",
                    entity.getName(), entity);
                retryGenerateDeploymentData(entityClass, entity, action);
            });

            // The map is cleared only after every entry has been processed without error.
            entitiesToRetryGeneration.clear();
        } catch (Exception e) {
            LOGGER.error("Failed re-trying Lina/Snort data-gen", e);
            throw new ApplicationException("Failed to generate data after all imported", e);
        }
    }

    /**
     * The generator parameters come from getRepositoryParamForGenerator. A ContainedObject without
     * a "containerUuid" custom parameter is deleted instead of generated. Any Throwable from the
     * delete is logged and swallowed, and no data is generated for it.
     */
    private <T extends ConfigEntity> void retryGenerateDeploymentData(Class<T> entityType, T configEntity, ActionType action) {
        RepositoryParam param = getRepositoryParamForGenerator(configEntity);
        if (configEntity instanceof ContainedObject) {
            Object parentUuid = param.getCustomParam("containerUuid");
            // A null value, or one whose toString is empty, counts as a missing container.
            if (parentUuid == null || StringUtils.isEmpty(parentUuid.toString())) {
                LOGGER.warn("Deleting dangling ContainedObject(name={}) as its container-UUID is not found: {}",
                    configEntity.getName(), configEntity);
                try {
                    ngfwTemplate.delete(configEntity);
                } catch (Throwable t) {
                    LOGGER.error("Error deleting dangling object " + configEntity, t);
                }
                return;
            }
        }

        // The stored ActionType is converted to the matching database event type before the
        // generator is called.
        deploymentConfigGenerator.afterActionConfig(entityType, configEntity, param,
            new DbEventParams(convertActionToSupportedDbEventType(action)));
    }

    /**
     * Both sources are looked up by the same fixed UUID: the target graph and the SQLite export.
     * If both are missing the method throws. An export row overrides the current version; without
     * a row the existing SnortVersion is left as it is.
     */
    private void setSnortVersionObjectForImport() throws NGFWApplicationException {
        SqliteDbHandlerBase.EntityRow snortVersionRow = null;
        SnortVersion existingSnortVersion = configurationEntityRepository.getObjectByUuid(SnortVersion.class, "00000003-0000-0000-0000-000000000003", RepositoryParam.internal());
        try {
            snortVersionRow = importContext.getSqliteDbCustomReader().getEntityRowByUuid("00000003-0000-0000-0000-000000000003");
        } catch (SQLException e) {
            LOGGER.error("error creating snort version object for import", e);
            throw new ApplicationException(new MessageData("GENERAL.unknownError"));
        }
        if (existingSnortVersion == null && snortVersionRow == null) {
            throw new ApplicationException(
                new MessageData("VAL.genericException", new String[] { "Can't not Set up a Snort Version object for import." }));
        }

        if (snortVersionRow != null) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode node = mapper.readTree(snortVersionRow.jsonPayload);

                // A field that is absent or JSON null becomes Java null. For {"snortPackage":null}
                // with no snortVersion, both strings passed on are null.
                String snortVersionString = (node.get("snortVersion") != null
                        && !node.get("snortVersion").isNull())
                                ? node.get("snortVersion").asText() : null;

                String snortPackageString = (node.get("snortPackage") != null
                        && !node.get("snortPackage").isNull())
                                ? node.get("snortPackage").asText() : null;

                // Uses an internal repository param; the final false is passed as given to
                // setCurrentSnortVersion.
                snortRepository.setCurrentSnortVersion(snortVersionString, snortPackageString, RepositoryParam.internal(), false);
                LOGGER.info("Created Snort Version Object for Import.");
            } catch (IOException e) {
                LOGGER.error("error creating snort version object for import", e);
                throw new ApplicationException(new MessageData("GENERAL.unknownError"));
            }
        }
        else {
            LOGGER.info("Skip Snort Version Import since there is null");
        }
    }
}
