/*
 * Wraps one lazily opened JDBC connection to a SQLite file holding snapshot entities, their
 * instance order and a meta-info row. Subclasses reach the connection only through getConnection,
 * which opens it on first use with the auto-commit mode chosen by getAutoCommitConnection; close
 * drops it so a later call reopens the same file. Entity reads build a SELECT from the shared
 * column list, an optional WHERE, the ORDER BY and an optional LIMIT, then feed each row to an
 * EntityRowHandlerBase that maps it into an EntityRow. Generic queries hand rows out as Object
 * arrays, either to a callback or gathered into a list, while insertMetaInfo and
 * executeBatchUpdates end with an explicit commit.
 */
package com.cisco.ngfw.onbox.backend.services.configdb;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.sqlite.SQLiteDataSource;

/**
 * Base class for reading/writing a SQLite database that stores a snapshot of configuration entities
 * (snapshot_entities), their instance ordering (instance_order) and export meta information (meta_info).
 */
public abstract class SqliteDbHandlerBase {

    public static final String STATE_DEPLOYING = "DEPLOYING";
    public static final String STATE_DEPLOYED = "DEPLOYED";

    public static final String ACTION_DELETE = "DEL";
    public static final String ACTION_DELETE_CONTAINED = "DEL_CONTAINED";

    /**
     * Used both to split and to join the ref_uuids column, so "a,b" and ["a","b"] map onto each
     * other.
     */
    public static final String REF_UUIDS_SEP = ",";

    /**
     * Charset and delimiters for the params column, which holds URL-encoded key=value pairs joined
     * by '&'.
     */
    private static final String UTF_8 = "UTF-8";
    private static final String AMP = "&";
    private static final String EQ = "=";

    private static final Logger LOGGER = LoggerFactory.getLogger(SqliteDbHandlerBase.class);

    /*
     * Begin "shared" String-based query statement definitions.
     */
    protected static final String META_INFO_INSERT = ("INSERT INTO meta_info (model_schema_version, export_type, "
            + "baseline_full_checksum, result_full_checksum, sys_info) VALUES(?,?,?,?,?)");
    /**
     * Clears every row so that insertMetaInfo leaves only the row it writes.
     */
    protected static final String META_INFO_DELETE = "DELETE FROM meta_info";

    protected static final String QUERY_META_INFO = ("SELECT model_schema_version, export_type, "
            + "baseline_full_checksum, result_full_checksum, sys_info FROM meta_info");
    /**
     * Skips NULL ref_uuids; empty strings still come back and are dropped in
     * getAllRefUuidMappings.
     */
    protected static final String QUERY_ALL_REF_UUIDS = ("SELECT uuid, ref_uuids FROM snapshot_entities "
            + "WHERE ref_uuids IS NOT NULL");

    /**
     * Rows written here supply instance_idx through the LEFT JOIN in SELECT_ENTITIES_COLS.
     */
    protected static final String INSTANCE_ORDER_INSERT = ("INSERT INTO instance_order (uuid, instance_idx) "
            + "VALUES(?,?)");

    // The columns selected here must match those read in EntityRowHandlerBase.processRow
    protected static final String SELECT_ENTITIES_COLS = ("SELECT e.uuid as uuid, type, action, state, "
            + "json_payload, ref_uuids, type_idx, instance_idx, params FROM snapshot_entities e "
            + "LEFT JOIN instance_order o ON e.uuid = o.uuid ");

    // The ORDER BY is separated since it MUST appear after all WHERE clauses
    protected static final String SELECT_ENTITIES_ORDER_BY = "ORDER BY type_idx, instance_idx";

    /**
     * Appended after the ORDER BY, so the single row returned is the first in type/instance order.
     */
    protected static final String SELECT_ENTITIES_LIMIT_1 = "LIMIT 1";

    // End "shared" String-based query statement definitions

    public static class ExportMetaInfo {
        /**
         * Only an exact "DELTA" makes isDeltaExport true; null or any other value reads as
         * non-delta.
         */
        public static final String EXPORT_TYPE_DELTA = "DELTA";
        public static final String EXPORT_TYPE_FULL = "FULL";

        public String modelSchemaVersion;
        public String exportType;
        public String baselineFullChecksum;
        public String resultFullChecksum;
        public String systemInformation;

        public boolean isDeltaExport() {
            return EXPORT_TYPE_DELTA.equals(exportType);
        }
    }

    /**
     * One snapshot_entities row joined with its instance order; processRow sets typeIndex and
     * instanceIndex to -1 when the column is NULL.
     */
    public static class EntityRow {
        public String uuid;
        public String type;
        public String action;
        public String state;
        public String jsonPayload;
        public String refUuids;  // UUIDs separated by comma, may be null or empty
        public int typeIndex;
        public int instanceIndex;
        public String params;

        /**
         * Gives null rather than an empty array for a null or "" value; String.split also drops
         * trailing empties, so "a," gives ["a"].
         */
        public String[] getRefUuidsArray() {
            return (StringUtils.isEmpty(refUuids) ? null : refUuids.split(REF_UUIDS_SEP));
        }

        public void setRefUuidsArray(String[] refUuidArr) {
            refUuids = toRefUuidsStr(refUuidArr);
        }

        public boolean isDeleteAction() {
            return isDeleteAction(action);
        }

        // Handle case variants of the "DELETE" string as well
        public static boolean isDeleteAction(String action) {
            // Case-insensitive against three spellings, so "del", "Delete" and "del_contained" all
            // count, while a null action gives false.
            return ("DELETE".equalsIgnoreCase(action)
                    || ACTION_DELETE.equalsIgnoreCase(action)
                    || ACTION_DELETE_CONTAINED.equalsIgnoreCase(action));
        }

        /**
         * Splits on '&', then cuts each pair at its first '=' and URL-decodes both sides;
         * "a=1&b=x%20y" gives {a=1, b=x y} in input order, a repeated key keeps its last value,
         * and null or "" input gives null rather than an empty map.
         */
        public static Map<String, String> parseQueryString(String paramsStr) {
            if (StringUtils.isEmpty(paramsStr)) {
                return null;
            }
            Map<String, String> map = new LinkedHashMap<>();
            String[] pairs = paramsStr.split(AMP);
            try {
                int idx;
                for (String pair : pairs) {
                    idx = pair.indexOf(EQ);
                    map.put(URLDecoder.decode(pair.substring(0, idx), UTF_8),
                            URLDecoder.decode(pair.substring(idx + 1), UTF_8));
                }
            } catch (UnsupportedEncodingException e) {
                // Should never occur since UTF-8 is always available.
                throw new IllegalArgumentException(e);
            }
            return map;
        }

        /**
         * Inverse of getRefUuidsArray: a null or empty array becomes null so the column stays
         * NULL, and ["a","b"] becomes "a,b".
         */
        public static String toRefUuidsStr(String[] refUuidArr) {
            if (refUuidArr == null || refUuidArr.length == 0) {
                return null;
            }
            return Joiner.on(REF_UUIDS_SEP).join(refUuidArr);
        }

        /**
         * Entries with null or empty values are dropped, so {a=1, b=""} gives "a=1" and b does not
         * survive a round trip; a null or empty map gives null, but a map whose values are all
         * empty gives "". Encoding keeps '&' or '=' inside keys and values from breaking the
         * format.
         */
        public static String toQueryString(Map<String, String> map) {
            if (map == null || map.isEmpty()) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            try {
                String val;
                for (String key : map.keySet()) {
                    val = map.get(key);
                    if (StringUtils.isEmpty(val)) {
                        continue;
                    }
                    // The separator goes in only before a second or later emitted pair, so skipped
                    // entries leave no stray '&'.
                    if (sb.length() > 0) {
                        sb.append(AMP);
                    }
                    sb.append(URLEncoder.encode(key, UTF_8)).append(EQ).append(URLEncoder.encode(map.get(key), UTF_8));
                }
            } catch (UnsupportedEncodingException e) {
                // Should never occur since UTF-8 is always available.
                throw new IllegalArgumentException(e);
            }
            return sb.toString();
        }

        public Map<String, String> getParamMap() {
            return parseQueryString(params);
        }

        public void setParamMap(Map<String, String> map) {
            this.params = toQueryString(map);
        }
    }

    /**
     * Receives each result row as an array with one element per selected column, in select order.
     */
    public static interface QueryResultRowReceiver {
        void receiveRow(Object[] row);
    }

    /**
     * Maps a row of SELECT_ENTITIES_COLS into an EntityRow and passes it to processEntityRow;
     * count rises only after that call returns without throwing.
     */
    public static abstract class EntityRowHandlerBase {
        public int count = 0;

        public void processRow(ResultSet rs) throws SQLException, NGFWApplicationException {
            EntityRow entityRow = new EntityRow();
            entityRow.uuid = rs.getString("uuid");
            entityRow.type = rs.getString("type");
            entityRow.action = rs.getString("action");
            entityRow.state = rs.getString("state");

            entityRow.jsonPayload = rs.getString("json_payload");
            entityRow.refUuids = rs.getString("ref_uuids");
            entityRow.params = rs.getString("params");

            // Reading as Object and parsing its text works for both integer and textual storage; a
            // NULL index, as for an entity without an instance_order row under the LEFT JOIN,
            // becomes -1.
            Object typeIdx = rs.getObject("type_idx");
            entityRow.typeIndex = (typeIdx == null ? -1 : Integer.parseInt(typeIdx.toString()));
            Object instIdx = rs.getObject("instance_idx");
            entityRow.instanceIndex = (instIdx == null ? -1 : Integer.parseInt(instIdx.toString()));

            processEntityRow(entityRow);

            ++count;
        }

        protected abstract void processEntityRow(EntityRow entityRow) throws SQLException, NGFWApplicationException;
    }

    // Class "State"
    protected File dbFile = null;
    private SQLiteDataSource sqliteDataSource = null;
    /**
     * The single connection shared by every method; null before the first open and after close.
     */
    private Connection connection = null;

    protected SqliteDbHandlerBase(File dbFile) throws SQLException {
        this(dbFile, true);
    }

    /**
     * Parent directories are created first, and a failure there becomes IllegalStateException;
     * with doInitConnection false the connection opens on the first getConnection call instead.
     */
    protected SqliteDbHandlerBase(File dbFile, boolean doInitConnection) throws SQLException {
        this.dbFile = dbFile;

        // Make sure the parent directories of the database file exist.
        try {
            Files.createDirectories(dbFile.getParentFile().toPath());
        } catch (IOException e) {
            LOGGER.error("Failed to create directories for the database.", e);
            throw new IllegalStateException(e);
        }

        if (doInitConnection) {
            initConnection();
        }
    }

    /**
     * Subclasses override this to pick auto-commit; with the base value false, writes become
     * visible only after commit.
     */
    protected boolean getAutoCommitConnection() {
        return false;
    }

    /**
     * A no-op when already open; otherwise opens jdbc:sqlite: plus the file's absolute path.
     */
    protected void initConnection() throws SQLException {
        // Already initialized?
        if (connection != null) {
            return;
        }

        String dbURL = "jdbc:sqlite:" + dbFile.getAbsolutePath();
        sqliteDataSource = new SQLiteDataSource();
        sqliteDataSource.setUrl(dbURL);
        connection = sqliteDataSource.getConnection();
        connection.setAutoCommit(getAutoCommitConnection());
    }

    /**
     * Opens on first use and wraps SQLException in IllegalStateException so callers need not
     * declare it.
     */
    protected Connection getConnection() {
        if (connection == null) {
            synchronized (this) {
                try {
                    initConnection();
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        return connection;
    }

    /**
     * Nulling the field lets a later getConnection reopen the same file.
     */
    public void close() throws SQLException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * Builds uuid to referenced-uuid list for rows with a non-empty ref_uuids, e.g. "a,b" gives
     * [a, b]; the nested finally closes the statement even if closing the result set throws.
     */
    public Map<String, Collection<String>> getAllRefUuidMappings() throws SQLException {
        Map<String, Collection<String>> map = new HashMap<>();
        Statement statement = getConnection().createStatement();
        ResultSet rs = statement.executeQuery(QUERY_ALL_REF_UUIDS);
        String uuid, refUuids;
        String[] arr;
        try {
            while (rs.next()) {
                uuid = rs.getString("uuid");
                refUuids = rs.getString("ref_uuids");
                arr = (StringUtils.isEmpty(refUuids) ? null : refUuids.split(REF_UUIDS_SEP));
                if (arr != null) {
                    map.put(uuid, Arrays.asList(arr));
                }
            }
        } finally {
            try {
                rs.close();
            } finally {
                statement.close();
            }
        }

        return map;
    }

    // Replaces any existing meta-info row with the given one and commits.
    public void insertMetaInfo(ExportMetaInfo exportMetaInfo) throws SQLException {
        LOGGER.info("Recording ExportMetaInfo - modelSchemaVersion={}, exportType={}, baselineFullChecksum={}, "
                + "resultFullChecksum={}", exportMetaInfo.modelSchemaVersion, exportMetaInfo.exportType,
                exportMetaInfo.baselineFullChecksum, exportMetaInfo.resultFullChecksum);

        Connection conn = getConnection();
        Statement statement = conn.createStatement();
        PreparedStatement prepStatement = conn.prepareStatement(META_INFO_INSERT);
        try {
            statement.executeUpdate(META_INFO_DELETE);
            prepStatement.setString(1, exportMetaInfo.modelSchemaVersion);
            prepStatement.setString(2, exportMetaInfo.exportType);
            // Null checksums and system information are stored as "", while schema version and
            // export type are written as given, possibly null.
            prepStatement.setString(3, ((exportMetaInfo.baselineFullChecksum == null)
                    ? "" : exportMetaInfo.baselineFullChecksum));
            prepStatement.setString(4, ((exportMetaInfo.resultFullChecksum == null)
                    ? "" : exportMetaInfo.resultFullChecksum));
            prepStatement.setString(5, ((exportMetaInfo.systemInformation == null) ? "" : exportMetaInfo
                    .systemInformation));

            prepStatement.executeUpdate();
            // The delete and the insert become visible together here, since the base connection
            // does not auto-commit.
            conn.commit();
        } finally {
            statement.close();
            prepStatement.close();
        }
    }

    /**
     * Reads only the first meta_info row, taking columns by position in QUERY_META_INFO order; an
     * empty table gives null.
     */
    public ExportMetaInfo getExportMetaInfo() throws SQLException {
        ExportMetaInfo exportMetaInfo = null;
        Statement statement = getConnection().createStatement();
        ResultSet rs = statement.executeQuery(QUERY_META_INFO);
        try {
            if (rs.next()) {
                exportMetaInfo = new ExportMetaInfo();
                exportMetaInfo.modelSchemaVersion = rs.getString(1);
                exportMetaInfo.exportType = rs.getString(2);
                exportMetaInfo.baselineFullChecksum = rs.getString(3);
                exportMetaInfo.resultFullChecksum = rs.getString(4);
                exportMetaInfo.systemInformation = rs.getString(5);
            }
        } finally {
            try {
                rs.close();
            } finally {
                statement.close();
            }
        }

        return exportMetaInfo;
    }

    // Returns the update counts of executing this batch of updates.
    protected int[] executeBatchUpdates(PreparedStatement preparedStatement,
            List<Object[]> batchValues) throws SQLException {
        // Each array binds its elements to placeholders 1..n in order; all arrays go out as one
        // batch and are committed together.
        for (Object[] values : batchValues) {
            for (int i = 0; i < values.length; i++) {
                preparedStatement.setObject(i + 1, values[i]);
            }
            preparedStatement.addBatch();
        }
        int[] ints = preparedStatement.executeBatch();
        getConnection().commit();
        return ints;
    }

    public void readAllEntitiesWithFilterCondition(String filterCondition, EntityRowHandlerBase entityRowHandler,
            Object ... params) throws SQLException, NGFWApplicationException {
        // false means no LIMIT clause, so every matching row reaches the handler.
        readAllEntitiesWithFilterConditionWithLimitClause(filterCondition, entityRowHandler, false, params);
    }

    /**
     * Used by row query queries and the all-entity query.
     */
    public void readAllEntitiesWithFilterConditionWithLimitClause(String filterCondition,
            EntityRowHandlerBase entityRowHandler, boolean getSingleRow, Object ... params)
                    throws SQLException, NGFWApplicationException {
        // The ORDER BY must appear after the WHERE clause.
        StringBuilder sb = new StringBuilder();

        // Built as columns, optional "WHERE <filterCondition> ", ORDER BY, then optional " LIMIT
        // 1"; "e.uuid=?" gives "... WHERE e.uuid=? ORDER BY type_idx, instance_idx". The filter is
        // inserted as text, so values belong in params.
        sb.append(SELECT_ENTITIES_COLS);
        if (filterCondition != null) {
            sb.append("WHERE ").append(filterCondition).append(' ');
        }
        sb.append(SELECT_ENTITIES_ORDER_BY);
        if (getSingleRow) {
            sb.append(' ').append(SELECT_ENTITIES_LIMIT_1);
        }

        PreparedStatement statement = getConnection().prepareStatement(sb.toString());
        // Params are bound only when a filter exists, since only the filter can hold placeholders;
        // with a null filter any params are ignored.
        if (filterCondition != null && params != null && params.length > 0) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
        }

        ResultSet rs = statement.executeQuery();
        try {
            while (rs.next()) {
                entityRowHandler.processRow(rs);
            }
        } finally {
            try {
                rs.close();
            } finally {
                statement.close();
            }
        }
    }

    /**
     * Rejects a null or empty statement, binds params to placeholders 1..n, reads the column count
     * once from metadata and passes each row as a new array.
     */
    public void executeQuery(QueryResultRowReceiver tableRowReceiver, String queryStatement, Object ... params)
            throws SQLException {
        if (StringUtils.isEmpty(queryStatement)) {
            throw new IllegalArgumentException("Table row query cannot be null or empty!");
        }

        ResultSet rs = null;
        PreparedStatement st = null;
        try {
            st = getConnection().prepareStatement(queryStatement);
            if (params != null && params.length > 0) {
                for (int i = 0; i < params.length; i++) {
                    st.setObject(i + 1, params[i]);
                }
            }

            rs = st.executeQuery();
            final int thisColCount = rs.getMetaData().getColumnCount();

            while (rs.next()) {
                Object[] row = new Object[thisColCount];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject((i + 1));
                }

                tableRowReceiver.receiveRow(row);
            }
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } finally {
                if (st != null) {
                    st.close();
                }
            }
        }
    }

    /**
     * Rows are collected in result order; an empty result gives an empty list, not null.
     */
    public List<Object[]> executeQuery(String queryStatement, Object ... params) throws SQLException {
        final List<Object[]> entries = new ArrayList<>();
        QueryResultRowReceiver rowReceiver = new QueryResultRowReceiver() {
            @Override
            public void receiveRow(Object[] columnValues) {
                entries.add(columnValues);
            }
        };

        executeQuery(rowReceiver, queryStatement, params);
        return entries;
    }
}
