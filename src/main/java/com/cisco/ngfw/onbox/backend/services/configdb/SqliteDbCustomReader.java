package com.cisco.ngfw.onbox.backend.services.configdb;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reader offering custom read queries only; write and bulk read operations are not supported.
 */
public class SqliteDbCustomReader extends SqliteDbHandlerBase {
    // Operation is not supported in custom reader.
    private static final String NOT_SUPPORTED_ERROR = "Operation not supported";

    /**
     * Passes false so the connection is opened lazily, on the first call to getConnection.
     */
    public SqliteDbCustomReader(File dbFile) throws SQLException {
        // The connection is initialized lazily on first use
        super(dbFile, false);
    }

    @Override
    protected boolean getAutoCommitConnection() {
        // Only reads are done here, so no explicit commit is needed.
        return true;
    }

    @Override
    public Map<String, Collection<String>> getAllRefUuidMappings() throws SQLException {
        throw new IllegalStateException(NOT_SUPPORTED_ERROR);
    }

    @Override
    public void insertMetaInfo(ExportMetaInfo exportMetaInfo) throws SQLException {
        throw new IllegalStateException(NOT_SUPPORTED_ERROR);
    }

    @Override
    protected int[] executeBatchUpdates(PreparedStatement preparedStatement, List<Object[]> batchValues)
            throws SQLException {
        throw new IllegalStateException(NOT_SUPPORTED_ERROR);
    }

    /**
     * Get a single row from database by its uuid, or null if there is none.
     */
    public SqliteDbHandlerBase.EntityRow getEntityRowByUuid(String uuid) throws SQLException, NGFWApplicationException {
        // Any rows after the first are ignored; when the uuid repeats, the first row in type_idx
        // and instance_idx order is returned.
        final List<EntityRow> rows = new ArrayList<EntityRow>(1);
        SqliteDbHandlerBase.EntityRowHandlerBase handler = new SqliteDbHandlerBase.EntityRowHandlerBase() {

            @Override
            protected void processEntityRow(EntityRow entityRow)
                    throws SQLException, NGFWApplicationException {
                rows.add(entityRow);
            }
        };
        String filterCondition = "e.uuid=?";
        readAllEntitiesWithFilterCondition(filterCondition, handler, uuid);

        if (rows.size() > 0) {
            return rows.get(0);
        }
        return null;
    }
}
