/*
 * Attaches an earlier SQLite database file to a live connection under the alias olddb, so
 * subclasses can copy rows from it through prepared statements. Subclasses create those statements
 * right after the attach and close them before the detach. The connection field also serves as the
 * attached flag: it is non-null only after a full successful attach and is cleared on detach or on
 * any attach failure. Autocommit is switched on around the ATTACH and DETACH statements and set
 * back to false afterwards, so callers work in manual-commit mode between them. A missing file or
 * a failed attach leaves the object unattached, and detach then does nothing.
 */
package com.cisco.ngfw.onbox.deploy.sqlite;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SqliteRecyclerBase {

    private static Logger logger = LoggerFactory.getLogger(SqliteRecyclerBase.class);

    /**
     * Non-null only while olddb is attached; isAttached relies on this.
     */
    protected Connection connection;
    /**
     * The %s receives the old database path, and olddb is the schema alias its tables are reached
     * under.
     */
    private static final String ATTACH_DB = "ATTACH DATABASE '%s' AS olddb";
    private static final String DETACH_DB = "DETACH olddb";

    public SqliteRecyclerBase(String previousDbFilepath, Connection connection) {
        // A null or nonexistent path is not an error: the constructor returns with connection
        // still null, so isAttached reports false.
        if (null == previousDbFilepath || !new File(previousDbFilepath).exists()) {
            return;
        }
        // Starts true so that any exception path leaves the field cleared in the finally block.
        boolean unableToAttach = true;
        try {
            if (null == connection) {
                throw new SQLException("connection given is null");
            }
            this.connection = connection;
            // ensure everything is being committed to the connection
            connection.setAutoCommit(true);
            Statement attachStatement = connection.createStatement();
            // single quotes are doubled so the path stays inside the SQL string literal
            attachStatement.execute(String.format(ATTACH_DB, previousDbFilepath.replace("'", "''")));
            attachStatement.close();
            // An SQLException from the subclass hook is treated as an attach failure, just like a
            // failed ATTACH.
            createPreparedStatementsForTransfer();
            unableToAttach = false;
            this.connection = connection;
        } catch (SQLException ex) {
            logger.error("unable to attach old db to connection");
            logger.error(ex.getMessage());
            logger.error(ExceptionUtils.getStackTrace(ex));
        } finally {
            // When the connection was never assigned, as with a null argument, this call returns
            // without doing anything.
            setBackAutoCommit();
            if (unableToAttach) {
                this.connection = null;
            }
        }
    }

    public void detach() {
        if (!isAttached()) {
            return;
        }

        try {
            // Subclass statements are closed first, so no open statement still refers to olddb
            // when DETACH runs.
            closeAllPreparedStatement();
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
            connection.setAutoCommit(true);
            Statement statement = connection.createStatement();
            statement.execute(DETACH_DB);
            statement.close();
        } catch (SQLException e) {
            logger.error("unable to detach old db from connection handler");
            logger.error(e.getMessage());
            logger.error(ExceptionUtils.getStackTrace(e));
        } finally {
            try {
                // Restoring manual-commit mode is skipped on a closed connection, where
                // setAutoCommit would throw.
                if (!connection.isClosed()) {
                    setBackAutoCommit();
                }
            } catch (SQLException e) {
                logger.error("could not reset connection to autocommit false on detach, ignoring");
            }
            // Cleared whatever happened above, so a second detach call returns at once.
            connection = null;
        }
    }

    /**
     * Puts the connection back into manual-commit mode; any failure is only logged.
     */
    private void setBackAutoCommit() {
        if (null == connection) {
            return;
        }
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            logger.error("could not set autocommit back to false. unsure why");
            logger.error(e.getMessage());
            logger.error(ExceptionUtils.getStackTrace(e));
        }
    }

    public boolean isAttached() {
        return null != connection;
    }

    protected abstract void createPreparedStatementsForTransfer() throws SQLException;

    protected abstract void closeAllPreparedStatement() throws SQLException;
}
