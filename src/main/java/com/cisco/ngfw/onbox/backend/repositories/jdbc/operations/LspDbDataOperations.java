/*
 * Binds the query helpers inherited from BaseDbOperations to the database given by
 * LspDbDataSource, which getDbDataSource hands back whenever a helper needs a connection.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.onbox.backend.jdbc.DbDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LspDbDataOperations extends BaseDbOperations {

    private final LspDbDataSource lspDbDataSource;

    @Autowired
    public LspDbDataOperations(LspDbDataSource dataSource) {
        lspDbDataSource = dataSource;
    }

    @Override
    protected DbDataSource getDbDataSource() {
        return lspDbDataSource;
    }
}
