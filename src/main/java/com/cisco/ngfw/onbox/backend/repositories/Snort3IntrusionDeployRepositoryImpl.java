/*
 * Reads every row of the ips_rules table through the JDBC template supplied by the injected
 * database operations bean and returns a map keyed "gid:sid" with each row's id as the value; the
 * template is fetched anew on each call.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.LspDbDataOperations;
import com.cisco.ngfw.onbox.deploy.sqlite.exporters.Snort3IntrusionDeployRepository;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class Snort3IntrusionDeployRepositoryImpl implements Snort3IntrusionDeployRepository {

    private static Logger logger = LoggerFactory.getLogger(Snort3IntrusionDeployRepositoryImpl.class);

    private static final String SELECT_RULES_UUID_SQL = "SELECT id, gid, sid from ips_rules";

    @Autowired
    private LspDbDataOperations dbOperations;

    private JdbcTemplate getTemplate() {
        return dbOperations.getTemplate();
    }

    @Override
    public Map<String, String> getSignaturesUuidHash() throws SQLException {

        logger.info("load all signatures uuid - start");

        // The extractor walks all rows itself, so a repeated gid:sid pair keeps the id of the row
        // read last.
        Map<String, String> rulesMap = getTemplate().query(SELECT_RULES_UUID_SQL, rs -> {
                    Map<String, String> results = new HashMap<>();
                    while (rs.next()) {
                        // Example: gid 1 and sid 2000 give the key "1:2000"; getInt turns an SQL
                        // NULL into 0.
                        results.put(String.format("%s:%s", rs.getInt("gid"),
                                        rs.getInt("sid")),
                                rs.getString("id"));
                    }
                    return results;
                }
        );

        logger.info("load all signatures uuid - end, size: " + rulesMap.size());

        return rulesMap;
    }
}
