package com.cisco.ngfw.onbox.deploy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Purpose:     This class provides a mocking capability for the 
 *              LinaDbTablePopulator utility class.
 *              
 *              The test database does not contain Lina tables, so
 *              populateLinaTablesInSqliteFile() is overridden to first
 *              create the Lina tables. After that, it calls super's
 *              populateLinaTablesInSqliteFile() implementation, which
 *              populates the tables just like in production.
 */ 
// Not annotated with @Component.


public class LinaDbTablePopulatorMock extends LinaDbTablePopulator
{
    private static Logger logger = LoggerFactory.getLogger(LinaDbTablePopulatorMock.class);

    private static final String LINA_CONFIG_TABLE_CREATE = 
        "CREATE TABLE IF NOT EXISTS lina_config" + 
        "(delta_cli TEXT, full_cli TEXT, delta_cli_checksum TEXT)";

    private static final String LINA_DIR_PURGE_TABLE_CREATE = 
        "CREATE TABLE IF NOT EXISTS LINA_DIR_PURGE " + 
        "(LINA_DIR_PATH TEXT, DELETE_FLAG INTEGER(0,1))";

    private static final String LINA_FILE_DEPLOY_TABLE_CREATE = 
        "CREATE TABLE IF NOT EXISTS LINA_FILE_DEPLOYMENT " + 
        "(NAME TEXT, DEPLOYMENT_FILE_PATH TEXT, LINA_FILE_PATH TEXT, md5sum TEXT)";
    
    // hard coded checksum constant for tests
    protected static final String LINA_CONFIG_CHECKSUM_HARD_CODED = 
        "bde04d8119dc7c2698afedaae7878f8c";

    /**
     * Creates the Lina tables on a connection of its own and closes it before delegating, so the
     * parent class opens its own connection on a file that already holds the tables.
     */
    @Override
    public void populateLinaTablesInSqliteFile(FTDDeploymentContext deployContext) throws SQLException 
    {
        logger.info("creating tables in mock SQLite DB");

        Connection connection = null;

        try
        {
            // connect() is used rather than connectAndCreate(), so the deploy database file at
            // this location is expected to exist already.
            connection = sqliteConnectionHandler.connect(deployContext.getDeployDbLocation());
            String[] sqls = new String[] { 
                    LINA_CONFIG_TABLE_CREATE, LINA_DIR_PURGE_TABLE_CREATE,
                    LINA_FILE_DEPLOY_TABLE_CREATE};
            // Each statement uses CREATE TABLE IF NOT EXISTS, so running this more than once
            // against the same file leaves existing tables and rows untouched.
            for (String sql   : sqls) {
                createTable(connection, sql);
            }
        }
        finally
        {
            if(connection != null)
            {
                connection.close();
            }
        }
        // Runs only after the tables exist and the connection is closed; if any create fails, the
        // SQLException propagates and the parent is never called.
        super.populateLinaTablesInSqliteFile(deployContext);
    }

    /**
     * Executes one DDL statement and always closes the statement, even when execute throws.
     */
    private void createTable(Connection connection, String sql) throws SQLException 
    {
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(sql);
            statement.execute();
        } finally {
            if(statement != null) {
                statement.close();
            }
        }
    }

}
