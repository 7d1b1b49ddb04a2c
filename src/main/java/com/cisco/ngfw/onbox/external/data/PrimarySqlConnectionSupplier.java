/*
 * Adapts an ISQLConnectionProvider to the SqlConnectionSupplier interface by passing every
 * connection request straight to the wrapped provider. The provider is required at construction
 * and is logged by its class name.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.smx.common.sql.ISQLConnectionProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * Primary implementation of SqlConnectionSupplier, wrapping an
 * ISQLConnectionProvider.
 */
public class PrimarySqlConnectionSupplier implements SqlConnectionSupplier {
    private static final Logger LOGGER = Logger.getLogger(PrimarySqlConnectionSupplier.class);
    private ISQLConnectionProvider connectionProvider;

    /**
     * Constructor
     * @param connectionProvider {@link ISQLConnectionProvider} instance
     */
    public PrimarySqlConnectionSupplier(ISQLConnectionProvider connectionProvider) {
        // Fails fast with a NullPointerException at construction, rather than on the first
        // getConnection call.
        Objects.requireNonNull(connectionProvider);
        // The log records only the provider's simple class name, which shows which implementation
        // was wired in.
        LOGGER.info("Primary SQL Connection Supplier is using the " + connectionProvider.getClass().getSimpleName());
        this.connectionProvider = connectionProvider;
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Each call goes straight to the provider, and any SQLException it throws propagates
        // unchanged.
        return connectionProvider.getConnection();
    }
}
