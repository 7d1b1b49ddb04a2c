/*
 * Loads entities from a SQLite export file into Neo4j and then triggers deployment data generation
 * for the imported configuration. importFromSqlite opens the reader. doImportFromSqlite reads the
 * export metadata, builds one IdEntityImportContext, and picks a delta or full import writer. It
 * then streams rows in dependency order through a row handler into importFromEntityRow, which
 * deserializes, sanitizes, writes and generates data for each entity. Generation that fails or is
 * postponed is queued in the context and retried after all rows, and containers whose contained
 * type has committed objects are regenerated last. The per-import state lives in instance fields,
 * so exportMetaInfo and importContext must be set before the writers and hooks that read them.
 */
package com.cisco.ngfw.onbox.backend.services.configdb;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DeploymentConfigGenerator;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jTransactionHandle;
import com.cisco.ngfw.onbox.backend.util.IdEntityClassNameUtil;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.serializers.EncryptedStringDeserializer;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.utils.ReflectionsProvider;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.core.GenericTypeResolver;

/**
 * Prototype scope gives each bean lookup its own instance, so the per-import fields below are not
 * shared between imports run from separate lookups.
 */
@Scope(value=ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SqliteToNeo4jImporter {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SqliteToNeo4jImporter.class);
    
    /**
     * Simple class names whose non-delete config generation is always queued until every row is
     * written, instead of running when the row is saved.
     */
    private static final Set<String> ENTITY_TYPES_TO_POSTPONE_CONFIG_GENERATION = ImmutableSet.of("SLAMonitor");
    
    @Autowired
    protected IdEntityClassNameUtil idEntityClassNameUtil;
    
    @Autowired
    protected IdEntityImportSanitizer idEntityImportSanitizer;
    
    @Autowired
    protected ApplicationContext applicationContext;
    
    @Autowired
    EntityRepository entityRepository;
    
    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;
    
    /**
     * Optional injection: the field stays null when the context has no DeploymentConfigGenerator
     * bean.
     */
    @Autowired(required = false)
    protected DeploymentConfigGenerator deploymentConfigGenerator;
    
    /**
     * Assigned by importFromSqlite before initImportContext opens its own custom reader on the
     * same file.
     */
    protected File inputSqliteFile = null;
    
    // input metadata
    protected SqliteDbHandlerBase.ExportMetaInfo exportMetaInfo = null;
    
    protected ImportProgressHandler progressHandler = null;
    
    protected IdEntityImportContext importContext = null;
    
    /**
     * Internal repository parameters used for every lookup this class makes while generating data.
     */
    protected final RepositoryParam internalRepoParam = RepositoryParam.internal();

    private final Reflections reflections = ReflectionsProvider.getModelsReflections();
    /**
     * Scanned once per instance from the models package;
     * generateLinaAndSnortDataForAffectedContainers walks this set after an import.
     */
    private final Set<Class<? extends ContainerObject>> containerClasses = reflections.getSubTypesOf(ContainerObject.class);
    
    /**
     * Builds a fresh context for one import; it must run after exportMetaInfo is read, because it
     * copies that reference and the current progress handler into the context.
     */
    protected void initImportContext() {
        importContext = new IdEntityImportContext();
        importContext.setExportMetaInfo(exportMetaInfo);
        importContext.setProgressHandler(progressHandler);
        
        SqliteDbCustomReader customReader = null;
        try {
            // A second reader on the input file, separate from the SqliteDbReader driving the row
            // loop; a SQLException here is rethrown unchecked, so it escapes the
            // NGFWApplicationException wrapping in importFromSqlite.
            customReader = new SqliteDbCustomReader(inputSqliteFile);
            importContext.setSqliteDbCustomReader(customReader);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
    
    // incremental progress handler
    public interface ImportProgressHandler {
        public void handleImportMessage(String message);
    }
    
    public void setProgressHandler(ImportProgressHandler progressHandler) {
        this.progressHandler = progressHandler;
    }
    
    /**
     * Silently drops the message when no handler was set.
     */
    public void handleProgressMessage(String message) {
        if (progressHandler != null) {
            progressHandler.handleImportMessage(message);
        }
    }

    /**
     * Maps the row's type column to a model class by simple name; convertToModelEntity
     * deserializes the JSON payload into whatever class this returns.
     */
    protected Class<?> getModelClassByTypeValue(String modelType) {
        return idEntityClassNameUtil.getModelClassBySimpleName(modelType);
    }
    
    /**
     * Returns the total number of config and management entities written. A
     * maxUncommittedEntityCount of zero or less keeps the writer's own batch limit.
     */
    public int importFromSqlite(File sqliteFile, 
            Neo4jTransactionHandle neo4jTransactionHandle,
            int maxUncommittedEntityCount, 
            RepositoryParam importerParam) throws NGFWApplicationException {
        
        LOGGER.info("importFromSqlite() - Starts");
        inputSqliteFile = sqliteFile;
        
        // Subclass hook that runs before any SQLite access; it is a no-op here.
        prepareSqliteImport(importerParam);
        
        SqliteDbReader dbReader = null;
        
        int count = 0;
        try {
            dbReader = new SqliteDbReader(sqliteFile);
            count = doImportFromSqlite(dbReader, neo4jTransactionHandle, maxUncommittedEntityCount, importerParam);
        } catch (SQLException e) {
            LOGGER.error("Got SQLException", e);
            // The SQLException is only logged; callers receive the generic "EXPORT.importFail"
            // error with no cause attached.
            throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
        } finally {
            // The reader is closed on success and on failure; a close error is logged and never
            // replaces the original outcome.
            if (dbReader != null) {
                try {
                    LOGGER.info("Closing Sqlite DB-reader...");
                    dbReader.close();
                } catch (SQLException e) {
                    LOGGER.error("Error closing dbReader", e);
                }
            }
        }
        
        LOGGER.info("importFromSqlite() - Ends, count is {}", count);
        
        return count;
    }

    protected void prepareSqliteImport(RepositoryParam importerParam) throws NGFWApplicationException {
        // nothing by default
    }

    protected int doImportFromSqlite(SqliteDbReader dbReader, 
            Neo4jTransactionHandle neo4jTransactionHandle, 
            int maxUncommittedEntityCount, 
            RepositoryParam importerParam) throws SQLException, NGFWApplicationException {
        
        LOGGER.info("doImportFromSqlite() - Starts");
        
        // The metadata must be read first, since initImportContext stores it and the delta flag
        // chooses the writer.
        exportMetaInfo = getExportMetaInfo(dbReader);
        boolean isDeltaImport = exportMetaInfo.isDeltaExport();
        
        initImportContext();
        
        // The writer getters read importContext, so they only work after initImportContext above.
        Neo4jImportWriterBase neo4jImportWriter = isDeltaImport ? getNeo4jDeltaImportWriter() : getNeo4jFullImportWriter();
        neo4jImportWriter.setNeo4jTransactionHandle(neo4jTransactionHandle);
        if (maxUncommittedEntityCount > 0) {
            neo4jImportWriter.setMaxUncommittedEntityCount(maxUncommittedEntityCount);
        }

        SqliteDbHandlerBase.EntityRowHandlerBase rowHandler = null;
        
        // Validation runs before any hook or row, so a rejected database leaves nothing written
        // and skips afterEntitiesImportFailed.
        neo4jImportWriter.validateDbBeforeImport(exportMetaInfo, importerParam);
        
        beforeImportEntities(neo4jImportWriter, isDeltaImport);
        
        ObjectMapper objectMapper = getImportObjectMapper();
        rowHandler = getRowHandler(objectMapper, neo4jImportWriter);
        
        boolean isSuccess = false;

        try {
            // Rows arrive in dependency order, so an entity's references are normally written
            // before the entity itself. Each row ends in importFromEntityRow through the handler
            // built above.
            dbReader.getAllEntitiesInDependencyOrder(rowHandler);
            neo4jImportWriter.additionalImportUpdates();
            handleDataGenerationForDeletedEntities();
            afterEntitiesImported(neo4jImportWriter, isDeltaImport);
            isSuccess = true;
        }
        catch (Throwable t) {
            LOGGER.error("Error importing entities from Sqlite", t);
            throw t;
        }
        finally {
            // isSuccess is set only after afterEntitiesImported returns, so an error in deletion
            // handling or in the retry and container passes also runs the failure hook.
            if (!isSuccess) {
                afterEntitiesImportFailed(neo4jImportWriter, isDeltaImport);
            }
        }
        
        LOGGER.info("doImportFromSqlite() - Ends. "
                + "Total input row count is {}. Imported Entity count: ConfigEntity={}, ManagementEntity={}", 
                rowHandler == null ? 0 : rowHandler.count,
                neo4jImportWriter.getNumConfigEntitiesImported(),
                neo4jImportWriter.getNumManagementEntitiesImported()
        );
            
        handleProgressMessage("Total number of configuration objects imported is " +
                neo4jImportWriter.getNumConfigEntitiesImported());
        handleProgressMessage("Total number of management objects imported is " +
                neo4jImportWriter.getNumManagementEntitiesImported());
        
        // Reached only on success; a thrown import skips the progress messages and this close. For
        // example, 40 config and 3 management entities give a return of 43.
        importContext.close();
        
        // return total entity count
        return neo4jImportWriter.getNumConfigEntitiesImported() + neo4jImportWriter.getNumManagementEntitiesImported();
    }

    protected SqliteDbHandlerBase.ExportMetaInfo getExportMetaInfo(SqliteDbReader dbReader) throws SQLException {
        return dbReader.getExportMetaInfo();
    }

    /**
     * Builds the mapper used for every row. EncryptedString fields get a custom deserializer, and
     * an unknown JSON property fails the row, which convertToModelEntity turns into
     * "EXPORT.importFail".
     */
    public ObjectMapper getImportObjectMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        
        // handle EncryptedString
        SimpleModule sm = new SimpleModule();
        sm.addDeserializer(EncryptedString.class, new EncryptedStringDeserializer());
        objectMapper.registerModule(sm);
        
        objectMapper.enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // need to handle "eoType"
        objectMapper.setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
            @Override
            protected boolean _isIgnorable(Annotated a) {
                // Only members named getEoType, in any case, are ignorable; because this replaces
                // the default check entirely, every other member is treated as not ignorable by
                // this introspector.
                if (a.getName().equalsIgnoreCase("getEoType")) {
                    return true;
                }
                return false;
            }
        });
        
        return objectMapper;
    }

    protected void beforeImportEntities(Neo4jImportWriterBase neo4jImportWriter, boolean isDeltaImport) throws NGFWApplicationException {
        neo4jImportWriter.beforeImportEntities();
    }
    
    /**
     * Order matters: the writer finishes first, then queued retries run, then containers are
     * regenerated, so these steps read entities the writer has already stored.
     */
    protected void afterEntitiesImported(Neo4jImportWriterBase neo4jImportWriter, boolean isDeltaImport) throws NGFWApplicationException {
        neo4jImportWriter.afterEntitiesImported();
        retryFailedLinaAndSnortDataGeneration();
        generateLinaAndSnortDataForAffectedContainers();
    }

    /**
     * Runs from the finally block in doImportFromSqlite before the original error propagates.
     */
    protected void afterEntitiesImportFailed(Neo4jImportWriterBase neo4jImportWriter, boolean isDeltaImport) throws NGFWApplicationException {
        neo4jImportWriter.afterEntitiesImportFailed();
    }
    
    protected SqliteDbHandlerBase.EntityRowHandlerBase getRowHandler(
            ObjectMapper objectMapper, 
            Neo4jImportWriterBase neo4jImportWriter) {
        // Anonymous handler that only forwards each row; its count field is what
        // doImportFromSqlite logs as the input row count.
        return new SqliteDbHandlerBase.EntityRowHandlerBase() {
            @Override
            protected void processEntityRow(SqliteDbHandlerBase.EntityRow entityRow)
                    throws SQLException, NGFWApplicationException {

                importFromEntityRow(entityRow, objectMapper, neo4jImportWriter);
            }
        };
    }

    protected void importFromEntityRow(SqliteDbHandlerBase.EntityRow entityRow, 
            ObjectMapper objectMapper, 
            Neo4jImportWriterBase neo4jImportWriter) throws NGFWApplicationException {
        
        IdEntity modelEntity = convertToModelEntity(entityRow, objectMapper);
        // An empty or null action column yields a null action. An unknown name makes valueOf throw
        // IllegalArgumentException before the try block, so that error is not turned into
        // "EXPORT.importFail".
        ActionType action = StringUtils.isEmpty(entityRow.action) ? null : ActionType.valueOf(entityRow.action);
        
        try {
            if (modelEntity instanceof ConfigEntity) {
                ConfigEntity configEntity = (ConfigEntity) modelEntity;
                // clear predecessor and root node id before importing
                configEntity.setPredecessor(null);
                configEntity.setRootNodeId(null);
                // Returning false skips the row entirely; nothing is sanitized, written or
                // generated, and no uuid mapping is recorded.
                if (beforeSanitizeEntity(configEntity, entityRow)) {
                    sanitizeForImport(configEntity, entityRow);
                } else {
                    LOGGER.info("beforeSanitizeEntity() returned false - skip importing {}/name={}", 
                            configEntity.getClass().getSimpleName(), configEntity.getName());
                    return;
                }

                // When the save is vetoed but sanitizing produced a nodeId, the uuid-to-nodeId
                // pair is still recorded. The map is the one handed to the writer through
                // setUuidToNodeIdMap.
                if (beforeSaveSanitizedEntity(configEntity, entityRow)) {
                    neo4jImportWriter.writeConfigEntity(configEntity, action);
                } else {
                    if (configEntity.getNodeId() != null) {
                        importContext.getUuidToNodeIdMap().put(configEntity.getUuid(), configEntity.getNodeId());
                    }
                    return;
                }

                afterSaveSanitizedEntity(configEntity, action, entityRow);
            }
            else {
                // Every non-ConfigEntity model is handled as a ManagementEntity with the same
                // sanitize, veto and write steps. afterSaveSanitizedEntity only generates data for
                // ConfigEntity instances.
                ManagementEntity managementEntity = (ManagementEntity) modelEntity;
                
                if (beforeSanitizeEntity(managementEntity, entityRow)) {
                    sanitizeForImport(managementEntity, entityRow);
                } else {
                    LOGGER.info("beforeSanitizeEntity() returned false - skip importing {}/uuid={}", 
                            managementEntity.getClass().getSimpleName(), managementEntity.getUuid());
                    return;
                }
                
                if (beforeSaveSanitizedEntity(managementEntity, entityRow)) {
                    neo4jImportWriter.writeManagementEntity(managementEntity, action);
                } else {
                    if (managementEntity.getNodeId() != null) {
                        importContext.getUuidToNodeIdMap().put(managementEntity.getUuid(), managementEntity.getNodeId());
                    }
                    return;
                }
                
                afterSaveSanitizedEntity(managementEntity, action, entityRow);
            }
        }
        catch (IllegalArgumentException | IllegalAccessException | IllegalStateException e) {
            LOGGER.error("Error writing entityRow " + entityRow.jsonPayload, e);
            throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
        }
    }

    protected <T extends IdEntity> void sanitizeForImport(T idEntity, SqliteDbHandlerBase.EntityRow entityRow)
            throws IllegalArgumentException, IllegalAccessException, IllegalStateException {

        // The sanitizer shares importContext with the writers, so mappings it records are visible
        // to later rows.
        idEntityImportSanitizer.sanitizeForImport(idEntity, importContext, true);
    }

    protected IdEntity convertToModelEntity(SqliteDbHandlerBase.EntityRow entityRow, 
            ObjectMapper objectMapper) throws NGFWApplicationException {
        
        Class<?> modelClaz = getModelClassByTypeValue(entityRow.type);
        try {
            // An IOException, including a failure on an unknown property, lands in the catch
            // below. A payload whose class is not an IdEntity is rejected just after.
            Object modelEntity = objectMapper.readValue(entityRow.jsonPayload, modelClaz);
            if (!(modelEntity instanceof IdEntity)) {
                LOGGER.error("Model class {} is not IdEntity, JSON payload: {}", 
                        modelClaz.getName(), entityRow.jsonPayload);
                throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
            }
            // The node id is cleared before the entity is returned, so everything after this point
            // sees an entity without its exported node id.
            IdEntity idEntity = (IdEntity) modelEntity;
            
            // handle nodeId done here
            resetNodeIdInIdEntity(idEntity);
            
            return idEntity;
        } catch (IOException e) {
            LOGGER.error("Error converting entityRow into model-entity: " + entityRow.jsonPayload, e);
            throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
        }
    }

    protected void resetNodeIdInIdEntity(IdEntity idEntity) {
        // The exported nodeId is preferred, with rootNodeId as the fallback. For example, nodeId
        // 17 with rootNodeId 5 records 17 to the uuid, and a null nodeId with rootNodeId 5 records
        // 5.
        Long origNodeId = idEntity.getNodeId() != null ? idEntity.getNodeId() : idEntity.getRootNodeId();
        // This map lets later steps translate node ids from the export back to uuids, since the
        // nodeId itself is cleared next.
        importContext.getOrigNodeIdToUuidMap().put(origNodeId, idEntity.getUuid());
        idEntity.setNodeId(null);
    }

    /**
     * This method does action-specific (create/update/delete) handling of idEntity.
     * @param idEntity
     * @param entityRow
     * @return true - to continue importing the entity, false to skip it
     */
    protected boolean beforeSanitizeEntity(IdEntity idEntity, SqliteDbHandlerBase.EntityRow entityRow) {
        // do action-specific (create/update/delete) handling of idEntity if needed
        return true;
    }
    
    /**
     * This method is to handle customization on the sanitized idEntity but before written to Neo4j
     * @param sanitizedIdEntity
     * @param entityRow
     * @return true - to write to Neo4j, false otherwise
     */
    protected boolean beforeSaveSanitizedEntity(IdEntity sanitizedIdEntity, SqliteDbHandlerBase.EntityRow entityRow) {
        // return true by default for writing to Neo4j
        return true;
    }

    /**
     * Runs after all rows, since deletions are collected in the context during the import. Each
     * queued entity is sent through generation with action DEL, which uses the entity object as
     * given.
     */
    protected void handleDataGenerationForDeletedEntities() {
        importContext.getConfigEntitiesToDelete().forEach(entity -> handleDataGenerationForImportedEntity(entity, ActionType.DEL));
    }
    
    /**
     * This method is to handle customization on the sanitized idEntity and written to Neo4j
     * @param sanitizedIdEntity
     * @param action
     * @param entityRow
     */
    protected void afterSaveSanitizedEntity(IdEntity sanitizedIdEntity, ActionType action, SqliteDbHandlerBase.EntityRow entityRow) {
        // Deletes are skipped here and handled in bulk by handleDataGenerationForDeletedEntities
        // after the row loop.
        if(!isDeleteAction(action)) {
            handleDataGenerationForImportedEntity(sanitizedIdEntity, action);
        }
    }
    
    /**
     * Wires the delta writer to the same uuid map, progress handler and context as the rest of the
     * import; it needs importContext to exist already.
     */
    protected Neo4jDeltaImportWriterBase getNeo4jDeltaImportWriter() {
        Neo4jDeltaImportWriterBase importWriter = getImportWriterBeanFromContext(Neo4jDeltaImportWriterImpl.class);
        importWriter.setUuidToNodeIdMap(importContext.getUuidToNodeIdMap());
        importWriter.setProgressHandler(progressHandler);
        importWriter.setImportContext(importContext);
        return importWriter;
    }
    
    /**
     * Same wiring as the delta writer, for a full (non-delta) export.
     */
    protected Neo4jFullImportWriterBase getNeo4jFullImportWriter() {
        Neo4jFullImportWriterBase importWriter = getImportWriterBeanFromContext(Neo4jFullImportWriterImpl.class);
        importWriter.setUuidToNodeIdMap(importContext.getUuidToNodeIdMap());
        importWriter.setProgressHandler(progressHandler);
        importWriter.setImportContext(importContext);
        return importWriter;
    }

    /**
     * Tries the application context first. If no bean of that class exists, it creates the class
     * reflectively and autowires its fields, so the nested Impl classes work without being
     * registered.
     */
    protected <T extends Neo4jImportWriterBase> T getImportWriterBeanFromContext(Class<T> neo4jImportWriterClass) {
        try {
            return applicationContext.getBean(neo4jImportWriterClass);
        } catch (BeansException e) {
            LOGGER.debug("Cannot resolve type {} to bean: {}", neo4jImportWriterClass.getName(), e.toString());
            
            T bean = null;
            try {
                // instantiate and autowire
                bean = neo4jImportWriterClass.newInstance();
                applicationContext.getAutowireCapableBeanFactory().autowireBean(bean);
                return bean;
            } catch (InstantiationException | IllegalAccessException e1) {
                LOGGER.error("Failed to instantiate class " + neo4jImportWriterClass.getName(), e1);
                throw new IllegalStateException(e1);
            }
        }
    }
    
    /**
     * Concrete subclasses of the abstract writer bases, used when the context supplies no bean of
     * these classes.
     */
    public static final class Neo4jDeltaImportWriterImpl extends Neo4jDeltaImportWriterBase {
        
    }
    public static final class Neo4jFullImportWriterImpl extends Neo4jFullImportWriterBase {
        
    }
    
    /**
     * Only ConfigEntity instances get deployment data; management entities pass through unchanged.
     */
    protected <T extends ConfigEntity> void handleDataGenerationForImportedEntity(IdEntity idEntity, ActionType action) {
        if(idEntity instanceof ConfigEntity) {
            ConfigEntity configEntity = null;
            Class<T> entityClass = (Class<T>) idEntity.getClass();
            try {
                boolean isEntityDeleted = isDeleteAction(action);
                // Deletes always generate at once. For other actions, a class in the postpone set,
                // e.g. a SLAMonitor, is only queued, while any other class generates now.
                if (isEntityDeleted || !ENTITY_TYPES_TO_POSTPONE_CONFIG_GENERATION.contains(entityClass.getSimpleName())) {
                    // Non-delete entities are reloaded by uuid from the repository, so generation
                    // sees the stored state rather than the in-memory object; deletes use the
                    // object passed in.
                    configEntity = isEntityDeleted ? (T) idEntity
                            : configurationEntityRepository.getObjectByUuid(entityClass, idEntity.getUuid(), internalRepoParam);
                    generateDeploymentData(entityClass, (T) configEntity, action);
                } else {
                    LOGGER.info("Postponing config generation for {}", idEntity);
                    retryConfigGenerationAfterAllEntitiesImported(idEntity, action, entityClass);
                }
            }
            catch (Exception e) {
                LOGGER.warn("Got exception while generating CLI / Snort data for the entity {}. Will try again after all entities imported.", 
                        idEntity, e);
                
                retryConfigGenerationAfterAllEntitiesImported(idEntity, action, entityClass);
            }
        }
    }


    /**
     * Runs once after all rows are written. Each queued uuid is reloaded by its recorded class and
     * generated with its recorded action. Any failure here aborts the import as an
     * ApplicationException.
     */
    protected <T extends ConfigEntity> void retryFailedLinaAndSnortDataGeneration() {
        try {
            Map<String,IdEntityImportContext.RetryOperationMeta> entitiesToRetryGeneration = importContext.getEntitiesToRetryGeneration();
            entitiesToRetryGeneration.forEach((uuid, retryOperationMeta) -> {
                Class<T> entityClass = (Class<T>) (Class) retryOperationMeta.getEntityClass();
                ActionType action = retryOperationMeta.getAction();
                T entity = configurationEntityRepository.getObjectByUuid(entityClass, uuid, internalRepoParam);
                LOGGER.info("Retrying to generate data for Entity {}", entity);
                generateDeploymentData(entityClass, entity, action);
            });
            // The queue is cleared only after every retry succeeds; a failure leaves it intact
            // when the exception is thrown.
            entitiesToRetryGeneration.clear();
        } catch (Exception e) {
            throw new ApplicationException("Failed to generate data after all imported", e);
        }
    }

    /**
     * Visits every ContainerObject subtype found by the reflection scan and logs the elapsed time
     * in milliseconds.
     */
    protected <T extends ConfigEntity> void generateLinaAndSnortDataForAffectedContainers() {
        Stopwatch started = Stopwatch.createStarted();
        containerClasses.forEach(this::generateDataForContainersIfNeeded);
        LOGGER.info("Generated Lina/Snort data for container objects in {} ms", started.elapsed(TimeUnit.MILLISECONDS));
    }

    private <T extends ConfigEntity & ContainedObject> void generateDataForContainersIfNeeded(Class<? extends ContainerObject> containerClass) {
        // Reads the contained entity class from the container's ContainerObject type argument.
        Class containedClass = GenericTypeResolver.resolveTypeArgument(containerClass, ContainerObject.class);
        // Containers are regenerated only when their contained type has at least one object in
        // COMMITTED state; otherwise the class is skipped entirely.
        boolean containedObjectsUpdated = hasContainedObjectsUpdated(containedClass);
        if(containedObjectsUpdated) {
            // Every container of the class is regenerated as an EDIT, not only the containers
            // holding the committed objects.
            configurationEntityRepository.getAll((Class<T>) (Class<?>) containerClass, internalRepoParam).getEntities().forEach(entity -> {
                generateDeploymentData((Class<T>) (Class<?>) containerClass, entity, ActionType.EDIT);
                LOGGER.debug("Generated Lina/Snort data for {}:{}" , containerClass.getSimpleName(), entity.getName());
            });
        }
    }
    
    /**
     * A count above zero of COMMITTED objects of the class is the test; a count of zero means
     * unchanged.
     */
    protected <T extends ConfigEntity & ContainedObject> boolean hasContainedObjectsUpdated(Class<T> containedClass) {
        return configurationEntityRepository.getCountByState(containedClass, ObjectState.COMMITTED, internalRepoParam) > 0;
    }

    /**
     * Default lookup that logs an error and finds no container, so getRepositoryParamForGenerator
     * adds no containerUuid unless a subclass overrides this.
     */
    protected Optional<String> getContainerUuidForContainedObject(String containedObjectUuid) {
        LOGGER.error("getContainerUuidForContainedObject(() - should not be called here");
        return Optional.empty();
    }

    /**
     * Shared by immediate, retried and container generation; the generator receives internal
     * repository parameters, plus a containerUuid for contained objects when one is found.
     */
    private <T extends ConfigEntity> void generateDeploymentData(Class<T> entityType, T configEntity, ActionType action) {
        deploymentConfigGenerator.afterActionConfig(
                entityType,
                configEntity,
                getRepositoryParamForGenerator(configEntity),
                new DbEventParams(convertActionToSupportedDbEventType(action)));
    }

    /**
     * Builds new internal parameters on each call. Only contained objects get a "containerUuid"
     * custom parameter, and a missing container only logs a warning.
     */
    protected RepositoryParam getRepositoryParamForGenerator(ConfigEntity configEntity) {
        RepositoryParam repositoryParam = RepositoryParam.internal();

        if (configEntity instanceof ContainedObject) {
            Optional<String> containerUuid = getContainerUuidForContainedObject(configEntity.getUuid());
            if (containerUuid.isPresent()) {
                repositoryParam.putCustomParam("containerUuid", containerUuid.get());
            } else {
                LOGGER.warn("No containerUuid for the {}:{}", configEntity.getClass().getSimpleName(), configEntity.getUuid());
            }
        }
        return repositoryParam;
    }

    /**
     * The *_CONTAINED actions fold into their plain event types, e.g. CREATE_CONTAINED becomes
     * CREATE. Any other action maps by identical name, e.g. DEL to DEL. A name with no matching
     * event type makes valueOf throw IllegalArgumentException, and a null action throws a
     * NullPointerException.
     */
    protected DbEventParams.DbEventType convertActionToSupportedDbEventType(ActionType action) {
        DbEventParams.DbEventType dbEventType;

        if (action == ActionType.CREATE_CONTAINED) {
            dbEventType = DbEventParams.DbEventType.CREATE;
        } else if (action == ActionType.EDIT_CONTAINED) {
            dbEventType = DbEventParams.DbEventType.EDIT;
        } else if (action == ActionType.DEL_CONTAINED) {
            dbEventType = DbEventParams.DbEventType.DEL;
        } else {
            dbEventType = DbEventParams.DbEventType.valueOf(action.name());
        }
        return dbEventType;
    }
    /**
     * Both plain and contained deletes count as deletes, for skipping per-row generation and for
     * using the entity without a reload.
     */
    private boolean isDeleteAction(ActionType action) {
        return action == ActionType.DEL || action == ActionType.DEL_CONTAINED;
    }

    private <T extends ConfigEntity> void retryConfigGenerationAfterAllEntitiesImported(IdEntity idEntity, ActionType action, Class<T> entityClass) {
        IdEntityImportContext.RetryOperationMeta meta = new IdEntityImportContext.RetryOperationMeta(action, entityClass);
        // The queue is keyed by uuid, so queuing the same entity again keeps only the latest
        // action and class.
        importContext.getEntitiesToRetryGeneration().put(idEntity.getUuid(), meta);
    }
}
