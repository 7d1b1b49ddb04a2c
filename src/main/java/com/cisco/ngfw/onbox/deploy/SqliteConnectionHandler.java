/*
 * Opens and closes JDBC connections to SQLite database files, loading the SQLite driver class in
 * the constructor so DriverManager can resolve "jdbc:sqlite:" URLs. Callers own the returned
 * Connection and hand it back to disconnect; failures to open become DeploymentException.
 */
package com.cisco.ngfw.onbox.deploy;

import com.cisco.ngfw.onbox.exceptions.DeploymentException;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SqliteConnectionHandler {

    private final static Logger logger = LoggerFactory.getLogger(SqliteConnectionHandler.class);
    protected static final String JDBC_SQLITE = "jdbc:sqlite";


    /**
     * A missing driver class is rethrown as RuntimeException, so this component cannot be
     * constructed without the SQLite driver on the classpath.
     */
    public SqliteConnectionHandler() {
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            logger.error("Could not load sqlite JDBC driver", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Rejects paths that do not exist or are folders before connecting, because SQLite would
     * otherwise create a new empty database there. The URL takes the form
     * "jdbc:sqlite:/path/a.db".
     */
    public Connection connect(String dbFile) {

        // only connect if file exists
        File file = new File(dbFile);
        if (!file.exists() || file.isDirectory()) {
            logger.error("Sqlite database file does not exist: {}", dbFile);
            throw new DeploymentException("DEPLOY.ASAConfigExportFailedMessage");
        }

        Connection connection = null;

        try {

            connection = DriverManager.getConnection(String.format("%s:%s", JDBC_SQLITE, dbFile));

        } catch (SQLException e) {
            logger.error("Could not connect to  sqlite database {}", dbFile, e);
            throw new DeploymentException("DEPLOY.ASAConfigExportFailedMessage");
        }

        return connection;
    }

    public Connection connectAndCreate(String dbFile) {

        // creates the file if does not exist
        Connection connection = null;

        try {

            connection = DriverManager.getConnection(String.format("%s:%s", JDBC_SQLITE, dbFile));

        } catch (SQLException e) {
            logger.error("Could not connect to  sqlite database {}", dbFile, e);
            throw new DeploymentException("DEPLOY.ASAConfigExportFailedMessage");
        }

        return connection;
    }

    /**
     * Accepts null or already-closed connections without error; a failure while closing is only
     * logged, never thrown.
     */
    public void disconnect(Connection connection) {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            logger.error("Unable to close connection", e);
        }
    }

}
