/*
 * Binds the inherited database operations to the snort data source, so calls from the schema
 * manager and deployment handler run against that file; under the test profile that bean is the
 * mock.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.onbox.backend.jdbc.DbDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SnortDbOperations extends DeploymentDbOperations {

    private final SnortDbDataSource snortDbDataSource;

    @Autowired
    public SnortDbOperations(SnortDbDataSource snortDbDataSource) {
        this.snortDbDataSource = snortDbDataSource;
    }

    @Override
    protected DbDataSource getDbDataSource() {
        return snortDbDataSource;
    }

}
