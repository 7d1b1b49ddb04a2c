/*
 * Stores a block of Lina CLI text for standby interfaces as a single row in the
 * lina_standby_config table of a SQLite file. The connection handler comes in through the
 * constructor rather than by injection. exportToSqlite creates the table if needed and commits,
 * then inserts the text and commits again, so a failed insert still leaves the table in place. Any
 * failure is logged, rolled back and rethrown as a SQLException, and the connection is closed in
 * every case.
 */
package com.cisco.ngfw.onbox.deploy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles exporting the Lina CLI entry to a SQLite table location for standby interfaces.
 */
public class StandbyInterfacesExporter
{
    private static final Logger LOGGER = LoggerFactory.getLogger(StandbyInterfacesExporter.class);

    // Table definition
    // +-----------+
    // | lina_cli  |
    // +-----------+

    private final static String TABLE_NAME = "lina_standby_config";
    private final static String COLUMN_NAME = "lina_cli";
    /**
     * Built once from the table and column names, giving INSERT INTO lina_standby_config
     * (lina_cli) VALUES (?).
     */
    private final static String INSERT_SQL = String.format("INSERT INTO %s (%s) VALUES (?)", TABLE_NAME, COLUMN_NAME);
    private final static String CREATE_SQL = String.format("CREATE TABLE IF NOT EXISTS %s (%s TEXT)", TABLE_NAME, COLUMN_NAME);
    private SqliteConnectionHandler sqliteConnectionHandler;

    public StandbyInterfacesExporter(SqliteConnectionHandler sqliteConnectionHandler)
    {
        this.sqliteConnectionHandler = sqliteConnectionHandler;
    }

    public void exportToSqlite(String linaCommands, String pathToSQLite) throws SQLException
    {
        Connection connection = this.sqliteConnectionHandler.connectAndCreate(pathToSQLite);
        try
        {
            connection.setAutoCommit(false);
            connection.prepareStatement(CREATE_SQL).execute();
            // This commit makes the table creation permanent before the insert, so a later
            // rollback only undoes the insert.
            connection.commit();
            PreparedStatement cmd_statement = connection.prepareStatement(INSERT_SQL);
            cmd_statement.setString(1, linaCommands);
            cmd_statement.execute();
            connection.commit();
        }
        catch (Exception e)
        // on failing to create or populate table, we do rollback
        {
            LOGGER.error("Encountered exception when exporting standby interfaces to SQLite; executing a rollback.", e);
            connection.rollback();
            if (e instanceof SQLException)
            {
                throw (SQLException) e;
            }
            // Exceptions of other types are wrapped, so callers only have to handle SQLException.
            throw new SQLException("Failed to export standby interfaces to SQLite", e);
        }
        finally
        {
            connection.close();
            LOGGER.debug("Connection Closed");
        }
    }
}
