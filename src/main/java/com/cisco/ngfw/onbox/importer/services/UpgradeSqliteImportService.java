/*
 * Turns an exported configuration package into a temporary Sqlite file and loads it into the Neo4j
 * store during upgrade. importConfig passes one progress handler and the upgrade versions to the
 * converter and importer, and removes the EULA agreement file for sources older than 6.3.0. It
 * first tries to unzip the package and, if that fails, converts a pre-6.3.0 text export instead.
 * It then adjusts the intrusion type indexes in the Sqlite file, imports inside a write-locked
 * transaction and deletes the Sqlite file. Validation failures collected by the importer are
 * raised after the transaction is finalized.
 */
package com.cisco.ngfw.onbox.importer.services;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.util.LockManager;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jTransactionHandle;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbReader;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteToNeo4jImporter;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.utils.ExportImportUtils;
import com.cisco.ngfw.onbox.utils.security.FileUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.util.VersionUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Import a configuration archive that contains a Sqlite database exported from a previous version.
 *
 */
@Component
@Scope("prototype")
public class UpgradeSqliteImportService {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeSqliteImportService.class);

    /**
     * This is appended to the input's absolute path, so a package at pkg is unpacked to pkg.sqlite
     * next to it.
     */
    private static final String SQLITE_FILE_EXT = ".sqlite";
    /**
     * Sources older than this version lose the EULA agreement file; see checkForEulaUpdate.
     */
    private static final String EULA_UPDATE_VERSION = "6.3.0";

    @Autowired
    TextConfigToSqliteConverter textConfigToSqliteConverter;

    @Autowired
    UpgradeSqliteToNeo4jImporter upgradeSqliteToNeo4jImporter;

    @Autowired
    protected ExportImportUtils exportImportUtils;

    @Autowired
    protected PlatformTransactionManager txManager;

    @Autowired
    protected LockManager lockManager;

    @Value("${eulaAgreement.location}")
    private String eulaAgreementFileDirTxt;

    @Value("${eulaAgreement.file}")
    private String eulaAgreementFileTxt;

    //maximum entities to process before a transaction COMMIT is done
    protected int maxUncommittedEntityCount = 500;

    /**
     * The importer settings and the EULA check run before the package is read, so the agreement
     * file is removed even when the package later turns out to be invalid.
     */
    public void importConfig(File inputConfigPkg, String rulesPath, String sourceVersion, String destinationVersion, ImporterParam importerParam)
            throws NGFWApplicationException {
        SqliteToNeo4jImporter.ImportProgressHandler progressHandler = new DefaultImportProgHandler();
        textConfigToSqliteConverter.setProgressHandler(progressHandler);
        upgradeSqliteToNeo4jImporter.setProgressHandler(progressHandler);
        upgradeSqliteToNeo4jImporter.setRulesPath(rulesPath);
        upgradeSqliteToNeo4jImporter.setSourceVersion(sourceVersion);
        upgradeSqliteToNeo4jImporter.setDestinationVersion(destinationVersion);
        upgradeSqliteToNeo4jImporter.setUpgradeStartDate(new Date());
        checkForEulaUpdate(sourceVersion);

        //unzip
        File sqliteFile = new File(inputConfigPkg.getAbsoluteFile() + SQLITE_FILE_EXT);
        // Any existing file at that path is removed first, so the unzip or the conversion writes
        // into a new file.
        if (sqliteFile.exists()) {
            FileUtil.safeDelete(sqliteFile);
        }

        boolean isCompressedSqliteFile = false;
        // Any exception from unzipping only marks the input as not compressed; the error text goes
        // to the log and to the progress handler, and the text conversion is tried next.
        try {
            String msg = "Try unzipping input file: " + inputConfigPkg.getAbsolutePath();
            LOGGER.info(msg);
            progressHandler.handleImportMessage(msg);
            exportImportUtils.decompressZipFile(inputConfigPkg, sqliteFile, null);
            isCompressedSqliteFile = true;
        } catch (Exception e) {
            String msg = "Input file is not de-compressed properly: " + e.getMessage();
            LOGGER.info(msg);
            progressHandler.handleImportMessage(msg);
        }
        if (!isCompressedSqliteFile) {
            String msg = "Input is not a zip file, now try decrypting and converting it from text to Sqlite...";
            LOGGER.info(msg);
            progressHandler.handleImportMessage(msg);
            // False means the text converter rejected the format; Sqlite write errors come out of
            // convertToSqlite as an exception instead.
            boolean converted = convertToSqlite(inputConfigPkg, sqliteFile);
            if (!converted) {
                msg = "Invalid input file, unknown format or data corrupted: " + inputConfigPkg.getAbsolutePath();
                progressHandler.handleImportMessage(msg);
                LOGGER.error(msg);
                throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
            }
        }
        try {

			// This runs before the import so the importer reads the adjusted type indexes; an
			// SQLException is wrapped again with its message.
			try {
				correctTypeIdxForIPS(sqliteFile);
			} catch (SQLException e) {
				LOGGER.error("Error updating the type_idx of intrusion rule" + e);
				throw new NGFWApplicationException(new ApplicationException(e.getMessage()));
			}
            importConfigFromSqlite(sqliteFile, progressHandler,
                    rulesPath, sourceVersion, destinationVersion, importerParam);
        } finally {
            // The temporary Sqlite file is deleted whether the import succeeds or throws.
            FileUtil.safeDelete(sqliteFile);
        }
    }

	/**
	 * When both IntrusionRule and IntrusionPolicy have a type index other than -1 and the policy's
	 * is lower, the rule's index is set to one below the policy's; for example, policy 5 and rule
	 * 7 give the rule 4, which puts it ahead of the policy. The reader is closed in every case.
	 */
	protected void correctTypeIdxForIPS(File sqliteFile) throws NGFWApplicationException, SQLException {
		SqliteDbReader reader = null;
        try {
			reader = new SqliteDbReader(sqliteFile);

            int intrusionRuleTypeIdx = reader.getEntityTypeIdxByType(IntrusionRule.class);
            int intrusionPolicyTypeIdx = reader.getEntityTypeIdxByType(IntrusionPolicy.class);

			if (-1 != intrusionPolicyTypeIdx && -1 != intrusionRuleTypeIdx && intrusionPolicyTypeIdx < intrusionRuleTypeIdx) {
				reader.updateTypeIdxForClass(intrusionPolicyTypeIdx - 1, IntrusionRule.class);
			}

		}  finally {
			if (null != reader) {
				reader.close();
			}
		}
	}

	/**
	 * Returns false only for InvalidExportPackageException, meaning the input is not an old-format
	 * export, so that importConfig can report an unknown format; an SQLException becomes an
	 * EXPORT.importFail error instead.
	 */
	protected boolean convertToSqlite(File inputConfigPkg, File sqliteFile) throws NGFWApplicationException {
        try {
            textConfigToSqliteConverter.convertPre630ExportConfigFile(inputConfigPkg, sqliteFile);
        } catch (TextConfigToSqliteConverter.InvalidExportPackageException e) {
            LOGGER.info("convertToSqlite() - Input file is not an old formated config file");
            return false;
        } catch (SQLException e) {
            LOGGER.error("Error writing to Sqlite file", e);
            throw new NGFWApplicationException(new ApplicationException("EXPORT.importFail"));
        }
        return true;
    }

    protected void importConfigFromSqlite(File sqliteFile,
                                          SqliteToNeo4jImporter.ImportProgressHandler progressHandler,
                                          String rulesPath,
                                          String sourceVersion,
                                          String destinationVersion,
                                          ImporterParam importerParam)
            throws NGFWApplicationException {
        // The handler is set again here, so it also applies when this method is called without
        // going through importConfig.
        upgradeSqliteToNeo4jImporter.setProgressHandler(progressHandler);

        //now create a neo4j transaction handle
        //with a write lock and a timeout of 3 minutes
        Neo4jTransactionHandle neo4jTransactionHandle =
                new Neo4jTransactionHandle(txManager, Neo4jTransactionHandle.LockType.WRITE_LOCK, lockManager, 3 * 60 * 1000L);
        // This stays false unless importFromSqlite returns normally, so finalizeTransaction learns
        // of any exception thrown inside the try.
        boolean isSuccess = false;

        try {
            neo4jTransactionHandle.initTransaction();
            // The importer gets the open handle and the limit of 500 entities, which
            // maxUncommittedEntityCount describes as the commit interval.
            upgradeSqliteToNeo4jImporter.importFromSqlite(sqliteFile,
                                                   neo4jTransactionHandle,
                                                   maxUncommittedEntityCount,
                                                   importerParam);
            isSuccess = true;
        } finally {
            neo4jTransactionHandle.finalizeTransaction(isSuccess);
        }

        // The failures are read only after the transaction has been finalized as successful, so
        // the imported objects are handled before a ValidationException is thrown.
        Map<IdEntity, List<MessageData>> validationFailures = upgradeSqliteToNeo4jImporter.getValidationFailures();
        if (validationFailures.size() > 0) {
            String msg = "All objects have been imported. However " + validationFailures.size() + " objects are failing validation.";
            LOGGER.error(msg);
            progressHandler.handleImportMessage(msg);
            // The exception carries only the messages for the first key in the map's iteration
            // order; the total count appears only in the log message.
            throw new ValidationException(
                    validationFailures.get(validationFailures.keySet().iterator().next()));
        }
    }

    /**
     * The versions are compared with Jackson's VersionUtil, so "6.2.3" is below 6.3.0 and deletes
     * the agreement file, while "6.3.0" or later keeps it; a file that does not exist is skipped.
     */
    private void checkForEulaUpdate(String sourceVersion) {
        final Version versionToReset = VersionUtil.parseVersion(EULA_UPDATE_VERSION);
        final boolean requiresReset = VersionUtil.parseVersion(sourceVersion).compareTo(versionToReset) < 0;
        if (requiresReset) {
            LOGGER.info("Removing EULA agree file");
            final File eulaAgree = new File(eulaAgreementFileDirTxt, eulaAgreementFileTxt);
            if (eulaAgree.exists()) {
                FileUtils.deleteQuietly(eulaAgree);
            }
        }
    }

    //the default import progress handler, simply dumps to stdout
    public static class DefaultImportProgHandler implements SqliteToNeo4jImporter.ImportProgressHandler {
        @Override
        public void handleImportMessage(String message) {
            System.out.println(message);
        }
    }
}
