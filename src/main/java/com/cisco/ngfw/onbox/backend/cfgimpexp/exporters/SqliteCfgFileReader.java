/*
 * Opens an SQLite config file and negates instance_idx in instance_order for each row whose uuid
 * belongs to a snapshot entity whose type is the simple name of a contained object class. One
 * placeholder is generated per class and bound in the same order, so two classes give "type in
 * (?,?))". SQL errors are logged and rethrown as IllegalStateException. The statement is closed in
 * finally, while the connection stays with the base reader.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exporters;

import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigImpExpModelClassInfo;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbReader;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqliteCfgFileReader extends SqliteDbReader {
    private static final Logger LOGGER = LoggerFactory.getLogger(SqliteCfgFileReader.class);

    /**
     * Incomplete on purpose: the placeholders and both closing parentheses are appended at
     * runtime.
     */
    private static final String UPDATE_INSTANCE_ORDER_SQL =
            "UPDATE instance_order SET instance_idx = 0 - instance_idx WHERE uuid IN " +
                    "(SELECT uuid FROM snapshot_entities WHERE type in (";

    public SqliteCfgFileReader(File dbFile) throws SQLException {
        super(dbFile);
    }

    /**
     * Subtracting from 0 flips the sign, so an index of 3 becomes -3.
     */
    public void setNegateInstanceIdxForContainedObjects() {
        List<Class> containedClasses = ConfigImpExpModelClassInfo.getAllContainedObjectClasses();
        StringBuilder qs = new StringBuilder();
        for (Class cls : containedClasses) {
            if (qs.length() > 0) {
                qs.append(',');
            }
            qs.append('?');
        }
        String sql = UPDATE_INSTANCE_ORDER_SQL + qs.toString() + "))";

        PreparedStatement stmt = null;
        try {
            Connection conn = getConnection();
            stmt = conn.prepareStatement(sql);

            int count = 0;
            for (Class cls : containedClasses) {
                ++count;
                stmt.setString(count, cls.getSimpleName());
            }

            stmt.executeUpdate();
        } catch (SQLException e) {
            LOGGER.error("Error updating Sqlite DB", e);
            throw new IllegalStateException(e);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    LOGGER.error("Failed to close PreparedStatement", e);
                }
            }
        }
    }
}
