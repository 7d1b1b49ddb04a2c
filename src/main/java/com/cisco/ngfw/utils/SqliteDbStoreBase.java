/*
 * Keeps rows in a sqlite db file through one lazily opened connection with auto-commit off, so no
 * write is durable until a commit. Subclasses list their tables in getDbTableInfoEntries, and the
 * first getConnection creates them. insertTableRow keeps one prepared insert statement per table
 * and counts the rows queued in its batch, executing the batch when the count reaches the table's
 * batch size. flushAllTableRows executes the remainders and commits. close drops statements,
 * counts and the connection, so the next use opens a fresh connection and re-runs the CREATE
 * statements. Methods that change state synchronize on the store.
 */
package com.cisco.ngfw.utils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sqlite.SQLiteDataSource;

/**
 * A store of rows in a sqlite db file: the subclass names its tables; rows are inserted in
 * batches of each table's batch size and written out by flushAllTableRows. destroy() closes the
 * store and, when asked to at construction, deletes the db file.
 */
public abstract class SqliteDbStoreBase {

    /**
     * One table of the store: how it is created and indexed, and how a row is inserted.
     */
    public static class DbTableInfo {
        private final String tableName;
        private final String createTableSql;
        private final String[] createIndexSqls;
        private final String insertSql;
        private final int batchSize;

        public DbTableInfo(String tableName, String createTableSql, String[] createIndexSqls, String insertSql, int batchSize) {
            this.tableName = tableName;
            this.createTableSql = createTableSql;
            this.createIndexSqls = createIndexSqls;
            this.insertSql = insertSql;
            // A batch size of zero or less becomes 1, so every row executes on its own.
            this.batchSize = (batchSize <= 0) ? 1 : batchSize;
        }

        public String getTableName() {
            return tableName;
        }
    }

    protected final File dbFile;
    protected final boolean deleteOnDestroy;
    protected final SQLiteDataSource sqliteDataSource;

    /**
     * Null until the first getConnection, and null again after close.
     */
    private Connection connection = null;
    /**
     * Keyed by table name; each statement's batch collects that table's queued rows.
     */
    private final Map<String, PreparedStatement> insertStatements = new HashMap<String, PreparedStatement>();
    /**
     * Rows added to each table's batch and not yet executed; set back to 0 whenever that batch is
     * executed.
     */
    private final Map<String, Integer> pendingRows = new HashMap<String, Integer>();

    protected SqliteDbStoreBase(File dbFile, boolean deleteOnDestroy) {
        this.dbFile = dbFile;
        this.deleteOnDestroy = deleteOnDestroy;
        this.sqliteDataSource = new SQLiteDataSource();
        // The URL is fixed here with the file's absolute path; the connection itself is opened
        // only by getConnection.
        this.sqliteDataSource.setUrl("jdbc:sqlite:" + dbFile.getAbsolutePath());
    }

    protected abstract List<DbTableInfo> getDbTableInfoEntries();

    /**
     * The read-write connection; opened on first use, when the tables and indexes are created.
     */
    protected synchronized Connection getConnection() {
        if (this.connection == null) {
            try {
                Connection conn = this.sqliteDataSource.getConnection();
                // The CREATE statements run on every fresh connection, so they must succeed when
                // the table already exists, as CREATE TABLE IF NOT EXISTS does. They run while
                // auto-commit is still on, so they take effect at once.
                try (Statement stmt = conn.createStatement()) {
                    for (DbTableInfo info : getDbTableInfoEntries()) {
                        stmt.execute(info.createTableSql);
                        if (info.createIndexSqls != null) {
                            for (String indexSql : info.createIndexSqls) {
                                stmt.execute(indexSql);
                            }
                        }
                    }
                }
                // From here on, writes stay in an open transaction until commit is called.
                conn.setAutoCommit(false);
                this.connection = conn;
            } catch (SQLException e) {
                // The field stays null, so the next call tries the whole setup again.
                throw new IllegalStateException(e);
            }
        }
        return this.connection;
    }

    private DbTableInfo getTableInfo(String tableName) {
        // Linear search by exact table name; an unknown name throws IllegalArgumentException.
        for (DbTableInfo info : getDbTableInfoEntries()) {
            if (info.tableName.equals(tableName)) {
                return info;
            }
        }
        throw new IllegalArgumentException("Unknown table " + tableName);
    }

    /**
     * Adds one row with the given column values to the table's batch; a full batch is executed.
     */
    protected synchronized void insertTableRow(String tableName, Object[] colValues) throws SQLException {
        DbTableInfo info = getTableInfo(tableName);
        PreparedStatement stmt = this.insertStatements.get(tableName);
        if (stmt == null) {
            // The prepared statement is reused for every later row of this table until close.
            stmt = getConnection().prepareStatement(info.insertSql);
            this.insertStatements.put(tableName, stmt);
        }
        for (int i = 0; i < colValues.length; i++) {
            // Values bind to parameters 1..n in array order and must match the ? placeholders of
            // the table's insertSql.
            stmt.setObject(i + 1, colValues[i]);
        }
        stmt.addBatch();
        Integer pending = this.pendingRows.get(tableName);
        // Example with batch size 100: rows 1 to 99 are only queued. The 100th row executes the
        // batch and the count returns to 0. Executed rows are still uncommitted.
        int count = (pending == null ? 0 : pending) + 1;
        if (count >= info.batchSize) {
            stmt.executeBatch();
            count = 0;
        }
        this.pendingRows.put(tableName, count);
    }

    /**
     * Executes the batches not yet executed and commits, so every inserted row is in the db file.
     */
    protected synchronized void flushAllTableRows() throws SQLException {
        // Only tables with queued rows are executed; a table whose count is 0 is skipped.
        for (Map.Entry<String, PreparedStatement> entry : this.insertStatements.entrySet()) {
            Integer pending = this.pendingRows.get(entry.getKey());
            if (pending != null && pending > 0) {
                entry.getValue().executeBatch();
                this.pendingRows.put(entry.getKey(), 0);
            }
        }
        // The commit also covers rows from earlier full batches, which were executed but not
        // committed. Without a connection nothing was ever inserted, so there is nothing to
        // commit.
        if (this.connection != null) {
            this.connection.commit();
        }
    }

    /**
     * Runs one parameterized update once for each row of values and commits.
     */
    protected synchronized void batchUpdateRows(String updateSql, List<Object[]> rowsValues) {
        // The update statement is prepared for each call and closed afterwards, unlike the cached
        // insert statements.
        try (PreparedStatement stmt = getConnection().prepareStatement(updateSql)) {
            executeBatchUpdates(stmt, rowsValues);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the statement once for each row of values, as one batch, and commits.
     */
    protected synchronized void executeBatchUpdates(PreparedStatement statement, List<Object[]> batchValues)
            throws SQLException {
        for (Object[] values : batchValues) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.addBatch();
        }
        // All rows go into one executeBatch; an empty list executes an empty batch.
        statement.executeBatch();
        Connection conn = getConnection();
        // This commit also makes durable any insert batches already executed on the same
        // connection. Rows still queued in an insert batch are not included.
        if (!conn.getAutoCommit()) {
            conn.commit();
        }
    }

    /**
     * Runs a query with the given parameters and returns the column values of each row.
     */
    protected List<Object[]> queryTableRows(String sql, Object... params) throws SQLException {
        // Returns one Object[] per row with one slot per result column, filled from getObject; an
        // empty result gives an empty list. A null params array binds nothing.
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement stmt = getConnection().prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                int numCols = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[numCols];
                    for (int i = 0; i < numCols; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    public synchronized void close() throws SQLException {
        // Closing the statements discards rows still queued in their batches; call
        // flushAllTableRows first to keep them.
        for (PreparedStatement stmt : this.insertStatements.values()) {
            stmt.close();
        }
        this.insertStatements.clear();
        this.pendingRows.clear();
        if (this.connection != null) {
            this.connection.close();
            this.connection = null;
        }
    }

    /**
     * Closes the store; the db file is deleted when the store was built with deleteOnDestroy.
     */
    public void destroy() throws SQLException {
        // The finally block deletes the file even when close throws, and the exception still
        // propagates afterwards.
        try {
            close();
        } finally {
            if (this.deleteOnDestroy) {
                this.dbFile.delete();
            }
        }
    }
}
