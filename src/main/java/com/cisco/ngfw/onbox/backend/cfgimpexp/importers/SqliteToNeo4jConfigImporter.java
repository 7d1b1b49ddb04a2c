/*
 * Runs a configuration import from an SQLite file into Neo4j by filling in the hooks of
 * SqliteToNeo4jImporter. initImportContext opens a custom reader on the input file; then, for each
 * entity row, the before-sanitize, before-save and after-save hooks go to an import handler from
 * the factory, cached while consecutive entities share a class. Sanitizing goes through
 * cfgIdEntityImportSanitizer with the config context and reference resolver. Only the delta writer
 * is available, and importContext must hold a CfgImportContext because the accessor casts it.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.importers;

import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers.ConfigImportHandlerBase;
import com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers.ConfigImportHandlerFactory;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigImpExpModelClassInfo;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.configdb.Neo4jDeltaImportWriterBase;
import com.cisco.ngfw.onbox.backend.services.configdb.Neo4jFullImportWriterBase;
import com.cisco.ngfw.onbox.backend.services.configdb.Neo4jImportWriterBase;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbCustomReader;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbReader;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteToNeo4jImporter;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.cfgimpexp.ScheduleConfigImport;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, so the handler cache and the reference
 * resolver belong to a single import run.
 */
@Component
@Scope("prototype")
public class SqliteToNeo4jConfigImporter extends SqliteToNeo4jImporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqliteToNeo4jConfigImporter.class);

    /**
     * WHERE and AND keywords joined by generateSkipClassWhereClause; the surrounding spaces keep
     * adjacent tokens apart.
     */
    private static final String KEY_WHERE = " WHERE ";
    private static final String KEY_AND = " AND ";

    @Autowired
    protected ConfigImportHandlerFactory configImportHandlerFactory;

    @Autowired
    protected NgfwTemplate ngfwTemplate;

    @Autowired
    protected CfgIdEntityImportSanitizer cfgIdEntityImportSanitizer;

    @Autowired
    ProcessTaskHelper processTaskHelper;

    @Autowired
    ConfigImpExpModelClassInfo configImpExpModelClassInfo;

    /**
     * Not injected, so it stays null until setIdEntityReferenceResolver is called;
     * sanitizeForImport passes whatever it holds to the sanitizer.
     */
    protected IdEntityReferenceResolver idEntityReferenceResolver;

    protected long executePerlTimeout = 120000;

    // Cached import handler for the most recently imported entity class
    private Class<?> currentIdEntityClassToImport = null;
    /**
     * Paired with currentIdEntityClassToImport; both are written together under the lock in
     * getConfigImportHandler.
     */
    private ConfigImportHandlerBase<IdEntity> currentImportHandler = null;

    /**
     * Synchronized so the class key and handler are read and written as a pair. The match is on
     * the exact runtime class, so rows of classes A, A, B, A call the factory three times: the
     * cache only helps runs of one class.
     */
    protected synchronized ConfigImportHandlerBase<IdEntity> getConfigImportHandler(IdEntity idEntityToImport) {
        if (idEntityToImport.getClass().equals(currentIdEntityClassToImport)) {
            return currentImportHandler;
        }

        ConfigImportHandlerBase<IdEntity> importHandler = configImportHandlerFactory
                .getConfigImportHandler(idEntityToImport.getClass());

        // Set the current import handler
        currentImportHandler = importHandler;
        currentIdEntityClassToImport = idEntityToImport.getClass();

        return currentImportHandler;
    }

    /**
     * For classes with simple names Foo and Bar this yields " WHERE  (NOT (n:Foo))  AND  (NOT
     * (n:Bar)) ", while an empty list yields "". Labels come from getSimpleName, so same-named
     * classes in different packages produce the same clause.
     */
    public static String generateSkipClassWhereClause(List<Class> skipClasses) {
        String whereOrAnd = KEY_WHERE;

        StringBuilder skippedClassesWhereClause = new StringBuilder();

        for (Class className : skipClasses) {
            skippedClassesWhereClause.append(whereOrAnd);
            skippedClassesWhereClause.append(String.format(" (NOT (n:%s)) ", className.getSimpleName()));
            // WHERE is used only for the first clause
            whereOrAnd = KEY_AND;
        }

        return skippedClassesWhereClause.toString();
    }

    @Override
    public ObjectMapper getImportObjectMapper() {
        return configImpExpModelClassInfo.getJsonObjectMapper();
    }

    @Override
    protected void initImportContext() {
        // The progress handler goes on the context before the reader is opened, so later steps
        // share the importer's handler.
        this.importContext.setProgressHandler(this.progressHandler);

        SqliteDbCustomReader customReader = null;

        try {
            // initImportContext declares no checked exceptions, so an SQLException from opening
            // the file is rethrown wrapped in IllegalStateException.
            customReader = new SqliteDbCustomReader(inputSqliteFile);
            this.importContext.setSqliteDbCustomReader(customReader);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public CfgImportContext getConfigImportContext() {
        // Throws ClassCastException if importContext was set to anything other than a
        // CfgImportContext.
        return (CfgImportContext) importContext;
    }

    public void setConfigImportContext(CfgImportContext cfgImportContext) {
        this.importContext = cfgImportContext;
    }

    @Override
    protected boolean beforeSanitizeEntity(IdEntity idEntity, SqliteDbHandlerBase.EntityRow entityRow) {
        ConfigImportHandlerBase<IdEntity> importHandler = this.getConfigImportHandler(idEntity);

        boolean val = false;

        try {
            // The handler's ConfigImportFailedException is logged here and rethrown wrapped in
            // ConfigImportFailedRuntimeException; the same pattern is used in the two save hooks.
            val = importHandler.beforeSanitizeEntity(idEntity, this.getConfigImportContext(), entityRow);
        } catch (ConfigImportFailedException e) {
            LOGGER.error("Cannot import object", e);
            throw new ConfigImportFailedException.ConfigImportFailedRuntimeException(e);
        }

        return val;
    }

    @Override
    protected boolean beforeSaveSanitizedEntity(IdEntity sanitizedIdEntity, SqliteDbHandlerBase.EntityRow entityRow) {
        ConfigImportHandlerBase<IdEntity> importHandler = this.getConfigImportHandler(sanitizedIdEntity);

        boolean val = false;

        try {
            val = importHandler.beforeSaveSanitizedEntity(sanitizedIdEntity, this.getConfigImportContext(), entityRow);
        } catch (ConfigImportFailedException e) {
            LOGGER.error("Cannot import object", e);
            throw new ConfigImportFailedException.ConfigImportFailedRuntimeException(e);
        }

        return val;
    }

    @Override
    protected void afterSaveSanitizedEntity(IdEntity sanitizedIdEntity, ActionType action,
            SqliteDbHandlerBase.EntityRow entityRow) {
        ConfigImportHandlerBase<IdEntity> importHandler = this.getConfigImportHandler(sanitizedIdEntity);
        try {
            importHandler.afterSaveSanitizedEntity(sanitizedIdEntity, action, this.getConfigImportContext(), entityRow);
        } catch (ConfigImportFailedException e) {
            LOGGER.error("Cannot import object", e);
            throw new ConfigImportFailedException.ConfigImportFailedRuntimeException(e);
        }

        // The base class hook runs only after the handler's own after-save work succeeds; a
        // handler failure throws before it is reached.
        super.afterSaveSanitizedEntity(sanitizedIdEntity, action, entityRow);
    }

    @Override
    protected <T extends IdEntity> void sanitizeForImport(T idEntity, SqliteDbHandlerBase.EntityRow entityRow)
            throws IllegalArgumentException, IllegalAccessException, IllegalStateException {
        // sanitize entity-object
        if (entityRow.isDeleteAction()) {
            // Delete rows skip sanitization entirely; the entity goes on unchanged.
            return;
        }
        this.cfgIdEntityImportSanitizer.sanitizeForImport(idEntity, (CfgImportContext) this.importContext, true,
                this.idEntityReferenceResolver);
    }

    /**
     * Leaves node ids in entities as they are instead of applying the base class reset.
     */
    @Override
    protected void resetNodeIdInIdEntity(IdEntity idEntity) {
        // NO-OP
    }

    @Override
    protected SqliteDbHandlerBase.ExportMetaInfo getExportMetaInfo(SqliteDbReader dbReader) throws SQLException {
        // dbReader is ignored: the export type comes from the scheduled import parameters rather
        // than from the file, for example FULL_IMPORT gives "FULL".
        ScheduleConfigImport.ConfigImportType configImportType = this.getConfigImportContext().getImportParam()
                .getConfigImportType();
        SqliteDbHandlerBase.ExportMetaInfo metaInfo = new SqliteDbHandlerBase.ExportMetaInfo();
        metaInfo.exportType = configImportTypeToExportType(configImportType);
        return metaInfo;
    }

    @Override
    protected Neo4jDeltaImportWriterBase getNeo4jDeltaImportWriter() {
        // Each call fetches a writer bean and wires it to this run's uuid-to-node-id map, progress
        // handler and config context before returning it.
        Neo4jDeltaConfigImportWriter importWriter = getImportWriterBeanFromContext(Neo4jDeltaConfigImportWriter.class);
        importWriter.setUuidToNodeIdMap(this.importContext.getUuidToNodeIdMap());
        importWriter.setProgressHandler(this.progressHandler);
        importWriter.setImportContext(this.getConfigImportContext());
        return importWriter;
    }

    @Override
    protected Neo4jFullImportWriterBase getNeo4jFullImportWriter() {
        // Any base class path that asks for a full-import writer fails here.
        throw new IllegalStateException("Config-Import does not have full-import writer");
    }

    @Override
    protected void beforeImportEntities(Neo4jImportWriterBase neo4jImportWriter, boolean isDeltaImport)
            throws NGFWApplicationException {
        // isDeltaImport is not consulted; the writer's own preparation always runs.
        neo4jImportWriter.beforeImportEntities();
    }

    @Override
    protected Optional<String> getContainerUuidForContainedObject(String containedUuid) {
        return this.getConfigImportContext().getContainerUuidByContainedUuid(containedUuid);
    }

    public IdEntityReferenceResolver getIdEntityReferenceResolver() {
        return idEntityReferenceResolver;
    }

    public void setIdEntityReferenceResolver(IdEntityReferenceResolver idEntityReferenceResolver) {
        this.idEntityReferenceResolver = idEntityReferenceResolver;
    }

    /**
     * Only FULL_IMPORT and DELTA_IMPORT map to strings; any other constant throws
     * IllegalArgumentException, and a null argument throws NullPointerException from the switch
     * itself.
     */
    public static String configImportTypeToExportType(ScheduleConfigImport.ConfigImportType configImportType) {
        switch (configImportType) {
            case FULL_IMPORT:
                return "FULL";
            case DELTA_IMPORT:
                return "DELTA";
            default:
                throw new IllegalArgumentException("Unable to convert ConfigImportType: " + configImportType);
        }
    }
}
