/*
 * Reads one SSP config row back from a SQLite file by its dn and returns the payload, merge level
 * and extra keys as strings in a map.
 */
package com.cisco.ngfw.onbox.ssp.deploy;

import com.cisco.ngfw.onbox.deploy.SqliteConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SSPPlatformDeployer {
    private static Logger logger = LoggerFactory.getLogger(SSPPlatformDeployer.class);

    @Autowired
    SqliteConnectionHandler sqliteConnectionHandler;

    /**
     * The exporter creates the dnorclass column as the table's primary key, so at most one row
     * matches.
     */
    private static final String QUERY_SQL = "select dnorclass, jsonpayload, level, otherkeysjson from ssp_config where dnorclass = ?";
    private static final String JSON_PAYLOAD = "json";
    private static final String LEVEL = "level";
    private static final String OTHER_KEYS = "otherKeys";

    protected Map<String, String> getSSPConfigByDn(String sqliteFile, String dn) throws SQLException {
        logger.info("reading data from ssp_config table");
        Map<String, String> config = new HashMap<>();
        Connection connection = sqliteConnectionHandler.connect(sqliteFile);
        try (PreparedStatement statement = connection.prepareStatement(QUERY_SQL)) {
            statement.setString(1, dn);
            ResultSet resultSet = statement.executeQuery();

            // Only the first row is read; when nothing matches, the map comes back empty rather
            // than null.
            if (resultSet.next()) {
                config.put(JSON_PAYLOAD, resultSet.getString("jsonpayload"));
                // getInt yields 0 for a SQL NULL, so a missing level comes back as the string "0".
                config.put(LEVEL, Integer.toString(resultSet.getInt("level")));
                config.put(OTHER_KEYS, resultSet.getString("otherkeysjson"));
            }
        }
        logger.info("successfully read ssp config from sqlite file");
        return config;
    }

}
