/*
 * Rebuilds the sqlite file for the sensor by deleting any existing copy and then running each
 * populator from the factory, in ascending order, against the same file path. Any failure is
 * logged with its cause and reported as a DeploymentException.
 */
package com.cisco.ngfw.onbox.snortdeployutil;

import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Main utility to populate the sqlite tables.
 */
public class SqliteDataExporter {

    private static Logger logger = LoggerFactory.getLogger(SqliteDataExporter.class);

    @Autowired
    SnortTablePopulatorFactory populatorFactory;

    /**
     * Main method to populate the sqlite tables. Any existing file is deleted first.
     */
    public void exportToFile(String sqliteFile, DeployRuntime deployRuntime) {
        File file = new File(sqliteFile);
        if (file.exists()) {
            logger.info("Deleting file before exporting data: {}", file.getAbsolutePath());
            // Deleting first makes the populators start from an empty database instead of adding
            // rows to tables from an earlier export.
            file.delete();
        }

        try {
            List<GenericSnortTablePopulator> populators = populatorFactory.getSqliteTablePopulators();
            for (GenericSnortTablePopulator pop: populators) {
                pop.populateTables(sqliteFile, deployRuntime);
            }
        } catch (Exception e) {
            logger.error("Error populating DB tables in sqlite database - " + sqliteFile, e);
            throw new DeploymentException("DEPLOY.sensorExportFailedMessage", new String[] {});
        }
    }
}
