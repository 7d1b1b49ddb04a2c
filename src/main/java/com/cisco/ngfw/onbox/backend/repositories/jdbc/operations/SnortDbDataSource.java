package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import com.cisco.ngfw.utils.Util;

import java.io.File;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

@Component
@Profile("!test")
public class SnortDbDataSource extends DeploymentDbDataSource {

    @Value("${snortCrudDb.location:/ngfw/var/lib/db/sqlite/}")
    private String dbLocation;

    @Value("${snortCrudDb.file:snort_crud.db}")
    private String snortCrudDbFileName;

    /**
     * These two have no defaults, so startup fails if either property is missing.
     */
    @Value("${snort3.signatures.db.destination}")
    private String lspDBLocation;

    @Value("${snort3.signatures.db.file}")
    private String lspDBFileName;

    @Override
    public String getDbFileLocation() {
        // File joins the directory and name, so with the defaults this yields
        // /ngfw/var/lib/db/sqlite/snort_crud.db below the box's root (Util.relocate) whether or not
        // the location ends with a slash.
        return (new File(Util.relocate(dbLocation), snortCrudDbFileName)).getPath();
    }

    /**
     * Overridden so every connection from this data source tries to attach the lsp database as
     * LSPDB.
     */
    protected SQLiteDataSource getSQLiteDataSourceInstance(SQLiteConfig sqLiteConfig) {
        return new LspSnortSQLiteDataSource(sqLiteConfig, getLspDbFileLocation());
    }

    public String getLspDbFileLocation() {
        return new File(lspDBLocation, lspDBFileName).getPath();
    }
}
