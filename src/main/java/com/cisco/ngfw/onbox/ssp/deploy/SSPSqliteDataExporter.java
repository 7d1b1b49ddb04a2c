/*
 * Writes generated SSP configs into an ssp_config table inside a SQLite file in a single
 * transaction. Configs that share a dn are merged into one row whose payload is their JSON
 * fragments joined by commas, and the table is created when needed before the insert.
 */
package com.cisco.ngfw.onbox.ssp.deploy;

import com.cisco.ngfw.onbox.deploy.SqliteConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SSPSqliteDataExporter {

    private static Logger logger = LoggerFactory.getLogger(SSPSqliteDataExporter.class);

    @Autowired
    SqliteConnectionHandler sqliteConnectionHandler;

    private static final String SSP_CONFIG_CREATE_TABLE_SQL;
    private static final String SSP_CONFIG_INSERT_SQL;

    static  {

        SSP_CONFIG_CREATE_TABLE_SQL =
            "CREATE TABLE IF NOT EXISTS ssp_config (" +
                "dnorclass TEXT, " +
                "jsonpayload TEXT, " +
                "level INTEGER, " +
                "otherkeysjson TEXT, " +
                "PRIMARY KEY (dnorclass)" +
                ")";

        SSP_CONFIG_INSERT_SQL =
            "INSERT INTO ssp_config (dnorclass, jsonpayload, level, otherkeysjson) " +
                "VALUES (?, ?, ?, ?)";
    }

    public void exportSSPConfigToSqliteFile(String sqliteFile, List<SSPDeployConfig> entities) throws SQLException {

        Connection connection = sqliteConnectionHandler.connectAndCreate(sqliteFile);

        boolean success = false;
        try {
            // Auto-commit being false means that if any exception interrupts the flow then the transaction being executed
            // gets completely rolled back in the 'finally' block preventing partial data from being added.
            connection.setAutoCommit(false);
            // The table must exist before insertData runs, so this order is required.
            createTable(connection);

            insertData(connection, entities);
            success = true;
        } finally {
            try {
                if (success) {
                    connection.commit();
                } else {
                    connection.rollback();
                }
            }
            finally {
                // Close runs even if commit or rollback throws.
                connection.close();
            }
        }
    }

    private void insertData(Connection connection, List<SSPDeployConfig> entities) throws SQLException {
        Map<String, StringBuilder> jsonMap = new HashMap<>();
        Map<String, Integer> dnToLevel = new HashMap<>();

        for (SSPDeployConfig entity : entities) {
            // Example: configs A (dn x, json "{a}", level 2) and B (dn x, json "{b}", level 5)
            // build "{a},{b}," for x, and x keeps level 2 because only the first level seen is
            // stored.
            if (!jsonMap.containsKey(entity.getDn())) {
                jsonMap.put(entity.getDn(), new StringBuilder());
            }
            jsonMap.get(entity.getDn()).append(entity.getJson()).append(",");
            if (!dnToLevel.containsKey(entity.getDn())) {
                dnToLevel.put(entity.getDn(), entity.getLevel());
            }
        }
        StringBuilder objectData = null;

        try (PreparedStatement statement = connection.prepareStatement(SSP_CONFIG_INSERT_SQL)) {
            // HashMap order is unspecified, so rows go in with no fixed dn order; a dn already in
            // the table breaks the primary key, the insert throws and the whole batch is rolled
            // back.
            for (String dn : jsonMap.keySet()) {
                objectData = jsonMap.get(dn);
                statement.setString(1, dn);
                // Drops the trailing comma left by the loop above, giving "{a},{b}"; every builder
                // holds at least one entry and its comma, so the string is never empty here.
                statement.setString(2, objectData.toString().substring(0, objectData.toString().length() -1)) ;
                statement.setInt(3, dnToLevel.get(dn));
                // The otherkeysjson column is written as null for every row.
                statement.setString(4, null);
                statement.execute();
            }
        }
    }

    private void createTable(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(SSP_CONFIG_CREATE_TABLE_SQL)) {
            statement.execute();
            logger.info("Created table ssp_config");
        }
    }
}
