package com.cisco.ngfw.onbox.backend.repositories.jdbc.operations;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

/**
 * SQLiteDatasource extension to attach the Snort lsp name database to the Snort CRUD database
 */
public class LspSnortSQLiteDataSource extends SQLiteDataSource {

    private final String lspDatabaseUrl;

    /*
    The lspdb is attached to the main database with this name/alias.
     */
    private static final String ATTACH_LSPDB_SQL_QUERY = "ATTACH DATABASE \"%s\" AS LSPDB";

    public LspSnortSQLiteDataSource(SQLiteConfig config, String lspDatabaseUrl) {
        super(config);
        this.lspDatabaseUrl = lspDatabaseUrl;
    }

    @Override
    public Connection getConnection() throws SQLException {
        // The attach runs on every new connection because an ATTACH lasts only for the connection
        // that issued it, so each pooled or fresh connection needs its own.
        Connection connection = super.getConnection();
        //  To check and attach only when lspdb is present.
        if (new File(lspDatabaseUrl).isFile()) {
            String attachToDbSql = String.format(ATTACH_LSPDB_SQL_QUERY, lspDatabaseUrl);
            // The path is quoted inside the SQL text rather than bound as a parameter, so a path
            // containing a double quote would break the statement.
            connection.prepareStatement(attachToDbSql).execute();
        }
        return connection;
    }
}
