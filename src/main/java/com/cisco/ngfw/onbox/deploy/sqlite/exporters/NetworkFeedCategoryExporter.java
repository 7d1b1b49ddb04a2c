/*
 * Exports a network feed category in two steps. The inherited export runs first. Then one extra
 * row is written through the raw data statement, holding the category's UUID, the type label
 * IPListData and a fixed placeholder text instead of the feed contents. The category itself is
 * converted into IPListObjectEOData.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.IPListObjectEOData;
import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.models.securityintelligence.NetworkFeedCategory;
import com.cisco.ngfw.utils.UUIDUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class NetworkFeedCategoryExporter extends ObjectExporterBase<NetworkFeedCategory> {

    @Value("${networkCategory.location}")
    private String categoryFileLocation;

    Logger logger = LoggerFactory.getLogger(NetworkFeedCategoryExporter.class);

    @Override
    protected String getName(NetworkFeedCategory netCategory) {
        return netCategory.getName();
    }

    @Override
    protected Class<?> getEODataClass() {
        return IPListObjectEOData.class;
    }

    @Override
    protected void doExportObject(NetworkFeedCategory configEntity, Connection connection,
            PreparedStatement insertObjectStatement, PreparedStatement insertPolicyStatement,
            PreparedStatement insertRawDataStatement, DeployRuntime deployRuntime) throws SQLException {
        super.doExportObject(configEntity, connection, insertObjectStatement, insertPolicyStatement,
                insertRawDataStatement, deployRuntime);
        // This reuses the raw data statement that was passed to the base export, so the extra row
        // goes through the same statement after the base export finishes.
        exportFeedContents(configEntity, insertRawDataStatement);
    }

    protected void exportFeedContents(NetworkFeedCategory feedCategory, PreparedStatement statement) throws SQLException {
        // Parameters are set by position: 1 is the UUID in SQLite export form, 2 is the data type
        // and 3 is the data. All three are set again before each execute, so no value carries over
        // from an earlier row.
        statement.setString(1, UUIDUtils.toStringForSqliteExport(feedCategory.getUuid()));
        statement.setString(2, "IPListData");

        String feedData = "# FDM Export Placeholder - Actual File Contents aren't exported and read from file system during deployment";
        statement.setString(3, feedData);
        statement.execute();
    }

}
