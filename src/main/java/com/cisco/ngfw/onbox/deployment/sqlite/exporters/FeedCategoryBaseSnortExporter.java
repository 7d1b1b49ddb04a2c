/*
 * Base class for feed-category exporters. Each exported entity first gets a raw_data row holding
 * placeholder text under a type chosen by the subclass, and then goes through the parent's normal
 * policy-object export.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.BaseDbOperations;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedCategoryBase;
import com.cisco.ngfw.utils.UUIDUtils;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public abstract class FeedCategoryBaseSnortExporter<T extends FeedCategoryBase> extends BasePolicyObjectSnortExporter<T> {
    /**
     * Calls the subclass hook while the object is being constructed, so type is set before any
     * export. The hook runs before the subclass's own field initializers, so it should only assign
     * constants.
     */
    public FeedCategoryBaseSnortExporter() {
        initializeType();
    }

    public abstract void initializeType();

    protected String type;

    /**
     * The type field fills the second placeholder. The entity UUID, formatted for the SQLite
     * export, fills the first.
     */
    private static final String INSERT_RAW_DATA_SQL = "INSERT INTO raw_data (ref_id, type, data) VALUES (?, ?, ?)";
    // placeholder stored instead of the file contents, which are read from the file system during deployment
    private static final String DATA =
            "# FDM Export Placeholder - Actual File Contents aren't exported and read from file system during deployment";

    @Override
    protected void insertEOData(T configEntity, String jsonData, BaseDbOperations dbOperations) throws DataAccessException {
        JdbcTemplate template = dbOperations.getTemplate();
        template.update(INSERT_RAW_DATA_SQL, ps -> {
            ps.setString(1, UUIDUtils.toStringForSqliteExport(configEntity.getUuid()));
            ps.setString(2, type);
            ps.setString(3, DATA);
        });

        super.insertEOData(configEntity, jsonData, dbOperations);
    }
}
