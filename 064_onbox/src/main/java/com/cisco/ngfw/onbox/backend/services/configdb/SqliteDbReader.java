/*
 * Opens its SQLite connection at construction with auto-commit on, and reads entity rows through
 * readAllEntitiesWithFilterCondition, either all rows in type_idx and instance_idx order or a
 * single row by uuid.
 */
package com.cisco.ngfw.onbox.backend.services.configdb;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * It provides the utility methods for working with the Sqlite DB instance.
 */
public class SqliteDbReader extends SqliteDbHandlerBase {

    public SqliteDbReader(File dbFile) throws SQLException {
        super(dbFile);
    }

    @Override
    protected boolean getAutoCommitConnection() {
        return true;
    }

    public void getAllEntitiesInDependencyOrder(EntityRowHandlerBase entityRowHandler) throws SQLException, NGFWApplicationException {
        readAllEntitiesWithFilterCondition(null, entityRowHandler);
    }

    public EntityRow getEntityRowByUuid(String uuid) throws SQLException, NGFWApplicationException {
        final List<EntityRow> rows = new ArrayList<EntityRow>(1);
        EntityRowHandlerBase handler = new EntityRowHandlerBase() {

            @Override
            protected void processEntityRow(EntityRow entityRow) throws SQLException, NGFWApplicationException {
                rows.add(entityRow);
            }

        };
        // The uuid is bound as a parameter; if several rows match, the first in sort order is
        // returned, and null if none match.
        readAllEntitiesWithFilterCondition("e.uuid=?", handler, uuid);

        if (rows.size() > 0) {
            return rows.get(0);
        } else {
            return null;
        }

    }

}
