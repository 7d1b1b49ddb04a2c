/*
 * Runs a prepared query in the constructor and hands out one deserialized row per next call.
 * hasNextRow caches whether the cursor sits on an unread row, so hasNext advances the result set
 * at most once per row and next clears the cache after reading. When no row is left, close
 * releases the statement.
 */
package com.cisco.ngfw.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the rows of a query on a sqlite connection, turning each row into an object with the
 * given deserializer; the statement is closed when the last row has been read.
 */
public class SqliteBackedIterator<T> implements Iterator<T> {

    /**
     * Builds one object from the current row of a result set.
     */
    public interface ObjectDeserializer<T> {
        T getObjectFromRow(ResultSet resultSet) throws SQLException;
    }

    private final ObjectDeserializer<T> deserializer;
    private PreparedStatement statement;
    private ResultSet resultSet;
    /**
     * null means the cursor has not yet been advanced to the next row; true means it sits on an
     * unread row; false means the rows are used up.
     */
    private Boolean hasNextRow = null;

    public SqliteBackedIterator(ObjectDeserializer<T> deserializer, Connection connection, String query, Object[] queryParams) {
        this.deserializer = deserializer;
        try {
            this.statement = connection.prepareStatement(query);
            if (queryParams != null) {
                for (int i = 0; i < queryParams.length; i++) {
                    // JDBC parameter indices start at 1.
                    this.statement.setObject(i + 1, queryParams[i]);
                }
            }
            this.resultSet = this.statement.executeQuery();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean hasNext() {
        if (this.hasNextRow == null) {
            try {
                this.hasNextRow = this.resultSet != null && this.resultSet.next();
                // Once false, hasNextRow stays false, so the closed result set is never touched
                // again.
                if (!this.hasNextRow) {
                    close();
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return this.hasNextRow;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Clearing the cache before reading makes the next hasNext call advance to the following
        // row.
        this.hasNextRow = null;
        try {
            return this.deserializer.getObjectFromRow(this.resultSet);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private void close() throws SQLException {
        if (this.statement != null) {
            this.statement.close();
            this.statement = null;
            this.resultSet = null;
        }
    }
}
