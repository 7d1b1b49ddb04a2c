/*
 * Turns a configuration entity into a JSON row for the Snort SQLite export, and records in the
 * delta-generation context which Snort deployment flags the change should raise. exportEntity and
 * removeExportedEntity are the fixed entry points. Each hands the database work to subclass hooks
 * (doExportEntity and insertEOData, or removeEOData) and then calls updateSnortDeploymentFlags.
 * Serialization uses two shared static mappers: one reshapes the entity into the class returned by
 * getEODataClass, and the other writes that object as JSON. The getters for UUID, name, time, type
 * and version give defaults that subclasses may override when building rows.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.annotations.DeployMetaInfo;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.BaseDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DeployToSnort;
import com.cisco.ngfw.utils.ReflectionsProvider;
import com.cisco.ngfw.utils.UUIDUtils;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;

public abstract class BaseSnortExporter<T extends ConfigEntity> implements SnortExporter<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseSnortExporter.class);

    /**
     * Entity classes whose DeployMetaInfo annotation asks for a firewall status update. The set is
     * built once when the class loads and is checked against the entity's exact runtime class.
     */
    public static final Set<Class> FIREWALL_UPDATE_CLASSES;

    /**
     * Omits null properties and ignores unknown ones, so convertValue copies only those entity
     * fields that exist in the target EO data class.
     */
    protected static ObjectMapper objectMapper;

    /**
     * Unlike objectMapper, this writer includes every property, nulls too, so each EO data field
     * appears in the JSON.
     */
    protected static ObjectWriter objectWriter;

    static {
        FIREWALL_UPDATE_CLASSES = scanClassesAffectingFirewallStatus();
        objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        objectMapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        objectMapper.disable(MapperFeature.DEFAULT_VIEW_INCLUSION);
        objectMapper.registerModule(new SnortDeploymentSimpleModule());
        // this ObjectWriter always includes all properties and uses SnortDeploymentSimpleModule
        ObjectMapper m = new ObjectMapper();
        m.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        m.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        m.setSerializationInclusion(JsonInclude.Include.ALWAYS);
        m.disable(MapperFeature.DEFAULT_VIEW_INCLUSION);
        m.registerModule(new SnortDeploymentSimpleModule());
        objectWriter = m.writer();
    }

    /**
     * Asks the models Reflections index for types carrying DeployMetaInfo and keeps those whose
     * requiresFirewallStatusUpdate is true, collecting them into an immutable set.
     */
    private static Set<Class> scanClassesAffectingFirewallStatus() {
        ImmutableSet.Builder<Class> setBuilder = ImmutableSet.builder();
        ReflectionsProvider.getModelsReflections()
            .getTypesAnnotatedWith(DeployMetaInfo.class)
            .stream()
            .filter(clazz -> clazz.getAnnotation(DeployMetaInfo.class).
                requiresFirewallStatusUpdate())
            .forEach(setBuilder::add);

        return setBuilder.build();
    }

    @Override
    public final boolean exportEntity(T configEntity, BaseDbOperations baseDbOperations, DeltaGenContext context)
        throws DataAccessException {
        // The flag update runs after the subclass export and receives its result. A skipped export
        // therefore raises no exported or deployment flags, though the firewall flag can still be
        // set.
        boolean exported = doExportEntity(configEntity, baseDbOperations, context);
        updateSnortDeploymentFlags(configEntity, exported, context);
        return exported;
    }

    @Override
    public final void removeExportedEntity(ConfigEntity configEntity,
        BaseDbOperations baseDbOperations,
        DeltaGenContext context) throws DataAccessException {
        String entityUUID = UUIDUtils.toStringForSqliteExport(configEntity.getUuid());
        // Removal is always passed as an export for flag purposes, so deleting a DeployToSnort
        // entity raises the same flags as changing it.
        removeEOData(entityUUID, configEntity.getClass(), baseDbOperations);
        updateSnortDeploymentFlags(configEntity, true, context);
    }

    public boolean shouldExportOnDependencyChange(IncomingEntityMetadata affectedMetadata, ConfigEntity updatedTarget,
        ConfigEntity deployedTarget, RepositoryParam param) {
        // By default an entity is re-exported whenever a dependency changes; subclasses may narrow
        // this.
        return true;
    }

    protected boolean doExportEntity(T configEntity, BaseDbOperations baseDbOperations, DeltaGenContext context)
            throws DataAccessException {
        String jsonData = this.serializeEntityToJson(configEntity, context);

        // The base serializer does not return null, but an override of serializeEntityToJson can
        // return null to skip the insert and make exportEntity report false.
        if (jsonData != null) {
            insertEOData(configEntity, jsonData, baseDbOperations);
            return true;
        }
        return false;
    }

    protected String serializeEntityToJson(T configEntity, DeltaGenContext context) {
        return serializeObjectToJson(configEntity);
    }

    protected String serializeObjectToJson(Object entity) {
        // Round-trips the entity through objectMapper into the EO data class. A conversion failure
        // surfaces from convertValue, while a write failure is wrapped as IllegalStateException.
        Object ruleData = objectMapper.convertValue(entity, this.getEODataClass());
        try {
            return objectWriter.writeValueAsString(ruleData);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Executed for the entity every time the data is populated, regardless
     * of whether changes are recorded for it. Does nothing by default.
     */
    public void alwaysExecuteWhenPopulating(T configEntity, BaseDbOperations baseDbOperations,
        DeltaGenContext context) {
        // override in subclasses
    }

    protected abstract Class<?> getEODataClass();

    /**
     * Get EO uuid to be used during export
     */
    protected String getUuidForExport(T configEntity) {
        return UUIDUtils.toStringForSqliteExport(configEntity.getUuid());
    }

    /**
     * get EO name to be exported
     */
    protected String getName(T configEntity) {
        return configEntity.getName();
    }

    /**
     * Get EO last changed time to be exported
     */
    protected Long getLastChangedTime(T configEntity) {
        // Uses the current clock time rather than a time stored on the entity, so each export
        // stamps a fresh value.
        return DateTime.now().getMillis();
    }

    /**
     * Get EO description to be exported
     */
    protected String getDescription(T configEntity) {
        return null;
    }

    /**
     * Get EO type to be exported
     */
    protected String getEoType(T configEntity) {
        return configEntity.getEoType();
    }

    /**
     * Get EO version to be exported
     */
    protected String getMd5Sum(T configEntity) {
        return configEntity.getVersion();
    }

    /**
     * Get modified flag value to be exported.
     */
    protected String getModified(T configEntity) {
        // Returned as the string "true", not as a boolean.
        return "true";
    }

    /**
     * Inserts entity eo data to sqlite db.
     * @param configEntity the entity to be exported
     * @param deployToSnortEo entity eo data in JSON format, ready to be inserted
     * @throws DataAccessException
     */
    protected abstract void insertEOData(T configEntity, String deployToSnortEo,
        BaseDbOperations baseDbOperations) throws DataAccessException;

    protected abstract void removeEOData(String entityUUID, Class eoClass, BaseDbOperations baseDbOperations)
        throws DataAccessException;

    protected void updateSnortDeploymentFlags(ConfigEntity entity, boolean didExport, DeltaGenContext context) {
        // Exporters whose canAffectNextDeploymentType is false, as the OnDeploymentSnortExporter
        // default gives, leave every flag untouched.
        if (canAffectNextDeploymentType()) {
            // Only DeployToSnort entities that were actually exported raise the exported and
            // deployment flags.
            if (didExport && entity instanceof DeployToSnort) {
                context.enableSnortExportedFlagUpdate();
                context.enableSnortDeploymentFlagUpdate();
            }

            if (FIREWALL_UPDATE_CLASSES.contains(entity.getClass())) {
                context.enableSnortFirewallFlagUpdate();
                LOGGER.debug("Set SNORT_FIREWALL_STATUS_UPDATED flag to true");
            }
        }
    }
}
