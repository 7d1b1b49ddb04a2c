/*
 * Read-side handler over the snapshot database that turns on auto-commit, so single statements
 * take effect without an explicit commit. It fetches all entities in type-then-instance order, one
 * entity by uuid, or the type index of an entity class by matching its simple name against the
 * type column, and it rewrites that type index for all rows of a class.
 */
package com.cisco.ngfw.onbox.backend.services.configdb;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class SqliteDbReader extends SqliteDbHandlerBase {
    /**
     * Sets type_idx on every row whose type equals the bound class simple name.
     */
    private final String UPDATE_RULE_TYPE_IDX = "UPDATE snapshot_entities SET type_idx=? WHERE type=?";
    public SqliteDbReader(File sqliteDbFile) throws SQLException {
        super(sqliteDbFile);
    }

    @Override
    protected boolean getAutoCommitConnection() {
        // This class is mostly used for reading, so statements are committed automatically.
        return true;
    }

    /**
     * No filter, so every entity is delivered in type_idx, instance_idx order.
     */
    public void getAllEntitiesInDependencyOrder(EntityRowHandlerBase entityRowHandler) throws SQLException, NGFWApplicationException {
        super.readAllEntitiesWithFilterCondition(null, entityRowHandler);
    }

    public EntityRow getEntityRowByUuid(String uuid) throws SQLException, NGFWApplicationException {
        final List<EntityRow> rows = new ArrayList<>(1);
        EntityRowHandlerBase handler = new EntityRowHandlerBase() {
            @Override
            protected void processEntityRow(EntityRow entityRow) throws SQLException, NGFWApplicationException {
                rows.add(entityRow);
            }
        };
        // The uuid is bound as a parameter; if several rows match, the first in index order is
        // returned, and null when none match.
        super.readAllEntitiesWithFilterCondition("e.uuid=?", handler, uuid);
        if (rows.size() > 0) {
            return rows.get(0);
        }
        return null;
    }

    /**
     * Reads at most one row of the class's simple name and returns its typeIndex, which is already
     * -1 for a NULL type_idx; -1 also means no row matched.
     */
    public int getEntityTypeIdxByType(Class<?> clazz) throws NGFWApplicationException, SQLException {
        final List<EntityRow> rows = new ArrayList<>();
        EntityRowHandlerBase handler = new EntityRowHandlerBase() {
            @Override
            protected void processEntityRow(EntityRow entityRow) {
                rows.add(entityRow);
            }
        };
        StringBuilder sb = new StringBuilder();
        sb.append("type=\"");
        sb.append(clazz.getSimpleName());
        sb.append('"');
        super.readAllEntitiesWithFilterConditionWithLimitClause(sb.toString(), handler, true);
        if (CollectionUtils.isNotEmpty(rows)) {
            EntityRow row = rows.iterator().next();
            if (null != row) {
                return row.typeIndex;
            }
        }
        return -1;
    }

    /**
     * Runs without commit, relying on the auto-commit set by getAutoCommitConnection to persist
     * it.
     */
    public void updateTypeIdxForClass(int updatedIndex, Class<? extends IdEntity> clazz) throws SQLException {
        PreparedStatement updateRuleTypeIdxStatement = super.getConnection().prepareStatement(UPDATE_RULE_TYPE_IDX);
        try {
            updateRuleTypeIdxStatement.setObject(1, updatedIndex);
            updateRuleTypeIdxStatement.setObject(2, clazz.getSimpleName());
            updateRuleTypeIdxStatement.executeUpdate();
        } finally {
            updateRuleTypeIdxStatement.close();
        }
    }
}
