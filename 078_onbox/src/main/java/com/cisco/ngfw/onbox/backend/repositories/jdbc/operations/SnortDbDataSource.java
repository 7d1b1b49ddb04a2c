package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.utils.Util;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Production data source; the test profile swaps in the mock subclass.
 */
@Component
@Profile("!test")
public class SnortDbDataSource extends DeploymentDbDataSource {

    @Value("${snortCrudDb.location:/ngfw/var/lib/db/sqlite/}")
    private String dbLocation;

    @Value("${snortCrudDb.file:snort_crud.db}")
    private String snortCrudDbFileName;

    @Override
    public String getDbFileLocation() {
        // With the defaults this gives /ngfw/var/lib/db/sqlite/snort_crud.db below the box's root
        // (Util.relocate); File joins the parts whether or not the location ends in a separator.
        return new File(Util.relocate(dbLocation), snortCrudDbFileName).getPath();
    }

}
