/*
 * Fills the Lina tables of a SQLite deploy database in one transaction. It writes one lina_config
 * row holding a command message that copies the CLI file into running-config, then
 * LINA_FILE_DEPLOYMENT rows, then LINA_DIR_PURGE rows. Each of the last two lists is built from
 * the context lists plus one extra entry placed first. populateLinaTablesInSqliteFile is the entry
 * point and calls the private helpers in that fixed order.
 */
package com.cisco.ngfw.onbox.deploy;

import com.cisco.ngfw.onbox.cli.deltagen.LinaDirPurgeTableEntry;
import com.cisco.ngfw.onbox.cli.deltagen.LinaFileDeploymentTableEntry;
import com.cisco.ngfw.onbox.cli.deployment.common.LinaCliCommandFileWriter;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.LinaMessageFormatter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class LinaDbTablePopulator {
    private static Logger logger = LoggerFactory.getLogger(LinaDbTablePopulator.class);

    /**
     * Each insert uses positional placeholders that the helpers bind in column order.
     */
    private static final String LINA_CONFIG_INSERT_SQL =
            "insert into lina_config (delta_cli, delta_cli_checksum) values(?, ?)";

    private static final String LINA_FILE_DEPLOY_INSERT_SQL =
            "insert into LINA_FILE_DEPLOYMENT (NAME, DEPLOYMENT_FILE_PATH, LINA_FILE_PATH, md5sum) values(?, ?, ?, ?)";

    private static final String LINA_DIR_PURGE_INSERT_SQL =
            "insert into LINA_DIR_PURGE (LINA_DIR_PATH, DELETE_FLAG) values(?, ?)";

    @Autowired
    protected SqliteConnectionHandler sqliteConnectionHandler;

    @Value("${numberOfLinesPerLinaCliChunk}")
    int numberOfLinesPerLinaCliChunk;


    /* Populate Lina tables in sqlite file */
    public void populateLinaTablesInSqliteFile(FTDDeploymentContext context) throws SQLException {
        LinaFileDeploymentTableEntry cliFileDeployEntry = context.getCliFileDeployEntry();
        // A purge entry for the disk0 directory with delete flag 1 is built on every call and
        // becomes the first LINA_DIR_PURGE row.
        LinaDirPurgeTableEntry cliDirPurgeEntry = new LinaDirPurgeTableEntry(LinaCliCommandFileWriter.getDisk0DirPath(), 1);
        Connection connection = null;
        boolean success = false;
        try {
            connection = sqliteConnectionHandler.connect(context.getDeployDbLocation());
            // Turning off auto-commit makes the config row and all file and dir rows commit or
            // roll back together.
            connection.setAutoCommit(false);
            logger.debug("established connection to sqlite database");

            addEntryToLinaConfigTable(connection, context, cliFileDeployEntry);
            dumpFileAndDirToSqliteFile(connection, context, cliFileDeployEntry, cliDirPurgeEntry);
            success = true;
        } finally {
            try {
                if (success) {
                    connection.commit();
                } else if (connection != null) {
                    connection.rollback();
                }
            } finally {
                if (connection != null) {
                    sqliteConnectionHandler.disconnect(connection);
                }
            }
        }
    }

    private void addEntryToLinaConfigTable(Connection connection, boolean isDeltaCli, boolean isHaConfigured,
            String checksumFromConfigDispatcher, LinaFileDeploymentTableEntry cliFileDeployEntry)
            throws SQLException {
        // For example, an entry named a.txt gives "copy /noconfirm disk0:/cd-delta/a.txt
        // running-config".
        String cmd = String.format("copy /noconfirm disk0:/cd-delta/%s running-config",
                cliFileDeployEntry.getName());
        ConfigDispatcherCommunicator.LinaCommandAction commandAction =
                ConfigDispatcherCommunicator.LinaCommandAction.MERGE;
        logger.info("isDelta = {}, isHAConfigured = {}", isDeltaCli, isHaConfigured);
        // Delta deployments always use MERGE. A full deployment uses HA_REPLACE only when HA is
        // configured, and MERGE otherwise.
        if (!isDeltaCli && isHaConfigured) {
            logger.info("Full deployment while in HA.  Action: ha-replace.");
            commandAction = ConfigDispatcherCommunicator.LinaCommandAction.HA_REPLACE;
        }

        // The message carries this single copy command with the STOP error action and becomes the
        // delta_cli column value.
        String cmdXml = LinaMessageFormatter.buildLinaCmdContent(ConfigDispatcherCommunicator.LinaCommandType.CONFIG,
                commandAction,
                ConfigDispatcherCommunicator.LinaCommandErrorAction.STOP,
                Arrays.asList(new String[]{cmd})
        );
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(LINA_CONFIG_INSERT_SQL);
            statement.setString(1, cmdXml);
            statement.setString(2, checksumFromConfigDispatcher);
            statement.executeUpdate();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    private void dumpFileDeployEntriesToSqliteFile(Connection connection,
            List<LinaFileDeploymentTableEntry> entriesOrig,
            LinaFileDeploymentTableEntry cliFileDeployEntry) throws SQLException {
        // The CLI file entry goes first, then the context entries in list order; duplicates are
        // inserted as they come.
        List<LinaFileDeploymentTableEntry> entries = new ArrayList<LinaFileDeploymentTableEntry>();
        if (cliFileDeployEntry != null) {
            entries.add(cliFileDeployEntry);
        }
        if (entriesOrig != null) {
            entries.addAll(entriesOrig);
        }
        // When there is nothing to insert, no statement is prepared.
        if (entries.isEmpty()) {
            return;
        }
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(LINA_FILE_DEPLOY_INSERT_SQL);
            // One prepared statement is rebound and executed once per row, producing one insert
            // per entry.
            for (LinaFileDeploymentTableEntry entry : entries) {
                statement.setString(1, entry.getName());
                statement.setString(2, entry.getDeploymentFilePath());
                statement.setString(3, entry.getLinaFilePath());
                statement.setString(4, entry.getMd5Sum());
                statement.executeUpdate();
            }
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    private void dumpDirPurgeEntriesToSqliteFile(Connection connection, List<LinaDirPurgeTableEntry> entriesOrig,
            LinaDirPurgeTableEntry cliDirPurgeEntry) throws SQLException {
        List<LinaDirPurgeTableEntry> entries = new ArrayList<LinaDirPurgeTableEntry>();
        if (cliDirPurgeEntry != null) {
            entries.add(cliDirPurgeEntry);
        }
        if (entriesOrig != null) {
            entries.addAll(entriesOrig);
        }
        if (entries == null || entries.isEmpty()) {
            return;
        }
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(LINA_DIR_PURGE_INSERT_SQL);
            for (LinaDirPurgeTableEntry entry : entries) {
                statement.setString(1, entry.getLinaDirPath());
                // The delete flag is bound as an int, for example 1 for the disk0 purge entry.
                statement.setInt(2, entry.getDeleteFlag());
                statement.executeUpdate();
            }
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    private void addEntryToLinaConfigTable(Connection connection, FTDDeploymentContext context,
            LinaFileDeploymentTableEntry cliFileDeployEntry) throws SQLException {
        // The context's HA export flag is passed as isHaConfigured, and the checksum taken before
        // deployment becomes the stored checksum.
        addEntryToLinaConfigTable(connection, context.isDeltaDeployment(), context.isHaExportRequired(),
                context.getLinaChecksumBeforeDeployment(), cliFileDeployEntry);

    }

    private void dumpFileAndDirToSqliteFile(Connection connection, FTDDeploymentContext context,
            LinaFileDeploymentTableEntry cliFileDeployEntry, LinaDirPurgeTableEntry cliDirPurgeEntry)
            throws SQLException {
        // dump file deployment entries
        dumpFileDeployEntriesToSqliteFile(connection, context.getLinaFileDeploymentTableEntries(), cliFileDeployEntry);
        // dump dir entries
        dumpDirPurgeEntriesToSqliteFile(connection, context.getLinaDirPurgeTableEntries(), cliDirPurgeEntry);
    }

    /**
     * Injected from the numberOfLinesPerLinaCliChunk property and returned as is.
     */
    public int getNumberOfLinesPerLinaCliChunk() {
        return numberOfLinesPerLinaCliChunk;
    }
}
