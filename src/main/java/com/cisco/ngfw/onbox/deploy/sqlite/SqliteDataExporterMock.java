/*
 * Builds a SQLite export file by deleting any file already at the given path and then having two
 * injected populators fill it in turn: the map tables first, then the policy and object tables. A
 * JSON or SQL failure from either populator is rethrown as a DeploymentException that carries only
 * a message key.
 */
package com.cisco.ngfw.onbox.deploy.sqlite;

import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.snortdeployutil.SqliteDataExporter;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

// This is used in dev mode in place of the real exporter

public class SqliteDataExporterMock extends SqliteDataExporter {

    private static Logger logger = LoggerFactory.getLogger(SqliteDataExporterMock.class);

    @Autowired
    MapTablePopulator mapTablePopulator;

    @Autowired
    PolicyAndObjectTablesPopulator policyAndObjectTablesPopulator;

    @Override
    public void exportToFile(String sqliteFile, DeployRuntime deployRuntime) {

        File file = new File(sqliteFile);
        // Removing a leftover file lets the populators write into a fresh database instead of one
        // still holding an earlier export's tables.
        if (file.exists()) {
            logger.info("Deleting file before exporting data: {}", file.getAbsolutePath());
            file.delete();
        }

        try {
            mapTablePopulator.populateTables(sqliteFile, deployRuntime);
            policyAndObjectTablesPopulator.populateTables(sqliteFile, deployRuntime);
        } catch (JsonProcessingException | SQLException e) {
            // Both checked exception types map to the same message key, and the caught exception
            // is not attached as the cause.
            throw new DeploymentException("DEPLOY.sensorExportFailedMessage");
        }
    }
}
