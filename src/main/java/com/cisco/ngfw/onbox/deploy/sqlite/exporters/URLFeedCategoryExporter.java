/*
 * Exports URL feed categories through ObjectExporterBase, using URLListObjectEOData as the export
 * data class and the entity's name. After the base export, doExportObject writes one extra
 * raw-data row for each category. That row holds fixed placeholder text instead of the feed file
 * contents.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.URLListObjectEOData;
import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.models.securityintelligence.URLFeedCategory;
import com.cisco.ngfw.utils.UUIDUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Exports URL feed categories.
 */
@Component
public class URLFeedCategoryExporter extends ObjectExporterBase<URLFeedCategory> {

    /**
     * Injected from the urlCategory.location property.
     */
    @Value("${urlCategory.location}")
    private String categoryFileLocation;
    
    Logger logger = LoggerFactory.getLogger(URLFeedCategoryExporter.class);
    
    @Override
    protected String getName(URLFeedCategory urlCategory) {
        return urlCategory.getName();
    }

    @Override
    protected Class<?> getEODataClass() {
        return URLListObjectEOData.class;
    }
    

    @Override
    protected void doExportObject(URLFeedCategory configEntity, Connection connection,
            PreparedStatement insertObjectStatement,
            PreparedStatement insertPolicyStatement,
            PreparedStatement insertRawDataStatement, DeployRuntime deployRuntime) throws SQLException {
        // The base export runs first, and the raw-data row is written only if it returns without
        // throwing.
        super.doExportObject(configEntity, connection, insertObjectStatement, insertPolicyStatement, insertRawDataStatement, deployRuntime);
        // also need to export a placeholder for contents of the file
        exportFeedContents(configEntity, insertRawDataStatement);
    }
    
    /**
     * Fills the three raw-data parameters in order: the category UUID in SQLite export form, the
     * type tag URLListData and the placeholder text. Each call executes the statement at once
     * rather than batching. The same placeholder row is written for every category, whatever its
     * feed holds.
     */
    protected void exportFeedContents(URLFeedCategory feedCategory, PreparedStatement statement) throws SQLException {
        statement.setString(1, UUIDUtils.toStringForSqliteExport(feedCategory.getUuid()));
        statement.setString(2, "URLListData");
        String feedData = "# FDM Export Placeholder - Actual File Contents aren't exported and read from file system during deployment";
        statement.setString(3, feedData);
        statement.execute();
    }
    

}
