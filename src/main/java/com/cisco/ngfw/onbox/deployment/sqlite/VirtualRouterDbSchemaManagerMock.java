/*
 * Under the test profile, creates the table as soon as the bean is built and wipes the whole Snort
 * database when asked to drop.
 */
package com.cisco.ngfw.onbox.deployment.sqlite;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("test")
public class VirtualRouterDbSchemaManagerMock extends VirtualRouterDbSchemaManager {
    public VirtualRouterDbSchemaManagerMock(SnortDbOperations dbOperations) {
        super(dbOperations);
    }

    @Override
    @PostConstruct
    public void initializeTablesAndIndices() {
        super.initializeTablesAndIndices();
    }


    @Override
    public void dropTablesAndIndices() {
        dbOperations.deleteDb(); // This will drop all tables in UT
    }
}
