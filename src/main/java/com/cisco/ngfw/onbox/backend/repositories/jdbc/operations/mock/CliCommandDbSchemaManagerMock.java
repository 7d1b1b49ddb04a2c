/*
 * Test-profile schema manager for the CLI command database that builds its tables and indices as
 * soon as Spring has created the bean.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.mock;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.CliCommandDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.CliCommandDbSchemaManager;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("test")
public class CliCommandDbSchemaManagerMock extends CliCommandDbSchemaManager {

    public CliCommandDbSchemaManagerMock(CliCommandDbOperations cliCommandDbOperations) {
        super(cliCommandDbOperations);
    }

    @Override
    @PostConstruct
    public void initializeTablesAndIndices() {
        super.initializeTablesAndIndices();
    }

}
