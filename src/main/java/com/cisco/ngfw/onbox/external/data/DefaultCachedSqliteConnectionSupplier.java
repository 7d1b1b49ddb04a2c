/*
 * Hands out one shared in-memory SQLite connection and opens a new one only when none exists or
 * the cached one is closed. Checking before and again inside a static lock keeps concurrent first
 * callers from opening two connections. Every call logs a warning, including calls that reuse the
 * cached connection.
 */
package com.cisco.ngfw.onbox.external.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Default implementation of {@link SqlConnectionSupplier} that provides a cached
 * connection to an in-memory SQLite database.
 * @see SqlConnectionSupplier
 *
 */
@Component
public class DefaultCachedSqliteConnectionSupplier implements SqlConnectionSupplier {

    private static final Logger LOGGER = Logger.getLogger(DefaultCachedSqliteConnectionSupplier.class);
    private static final Object LOCK = new Object();

    /**
     * Static, so all instances share it. An in-memory SQLite database lasts only as long as its
     * connection, so reopening after a close starts from an empty database.
     */
    private static Connection cachedConnection;

    @Override
    public Connection getConnection() throws SQLException {
        LOGGER.warn("Using temporary or in-memory SQL connection supplier. Unless it is okay to not have a"
                + " connection supplier for this environment, this message should NOT be ignored");

        if (cachedConnection == null || cachedConnection.isClosed()) {
            synchronized (LOCK) {
                // Rechecked inside the lock because another thread may have opened the connection
                // while this one waited.
                if (cachedConnection == null || cachedConnection.isClosed()) {
                    try {
                        cachedConnection = DriverManager.getConnection("jdbc:sqlite::memory:");
                        return cachedConnection;
                    } catch (SQLException e) {
                        LOGGER.error("Failed to open connection to in-memory sqlite database", e);
                        // A failed open is logged and returns null instead of throwing, so callers
                        // can receive null despite the SQLException clause.
                        return null;
                    }
                }
            }
        }

        return cachedConnection;
    }

}
