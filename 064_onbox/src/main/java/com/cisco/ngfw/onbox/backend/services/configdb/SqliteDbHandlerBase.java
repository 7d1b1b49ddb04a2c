/*
 * Wraps one lazily opened JDBC connection to an SQLite file and offers helpers over the
 * snapshot_entities, instance_order and meta_info tables. Entity rows are read joined with
 * instance_order, sorted by type_idx then instance_idx, and passed one at a time to an
 * EntityRowHandlerBase, which copies the columns into an EntityRow and hands it to a subclass
 * hook. Generic queries pass each row as an Object[] to a QueryResultRowReceiver or collect them
 * into a list. Auto-commit mode comes from getAutoCommitConnection, and insertMetaInfo and
 * executeBatchUpdates call commit themselves. Ref UUID lists are stored as comma-joined strings
 * and params as URL-encoded query strings, and EntityRow converts both ways.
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
 * It consists of a set of methods that are useful for working with Sqlite DB
 *
 */
public abstract class SqliteDbHandlerBase {

    public static final String STATE_DEPLOYING = "DEPLOYING";
    public static final String STATE_DEPLOYED = "DEPLOYED";

    /**
     * Together with "DELETE", these are the action values that isDeleteAction treats as deletes,
     * compared case-insensitively.
     */
    public static final String ACTION_DELETE = "DEL";
    public static final String ACTION_DELETE_CONTAINED = "DEL_CONTAINED";

    /**
     * Splitting on this separator does no trimming, so "a, b" yields "a" and " b".
     */
    public static final String REF_UUIDS_SEP = ",";

    /**
     * Charset name for URLEncoder and URLDecoder; their UnsupportedEncodingException is rethrown
     * as IllegalArgumentException.
     */
    private static final String UTF_8 = "UTF-8";
    private static final String AMP = "&";
    private static final String EQ = "=";

    private static final Logger LOGGER = LoggerFactory.getLogger(SqliteDbHandlerBase.class);

    /**
     * A structure to hold meta info about the export set 'snapshot_entities'
     * DB. It is recorded in 'meta_info' table.
     */
    public static class ExportMetaInfo {

        public static final String EXPORT_TYPE_DELTA = "DELTA";
        public static final String EXPORT_TYPE_FULL = "FULL";

        /**
         * A representative string of the model schema version.
         */
        public String modelSchemaVersion;

        /**
         * DELTA or FULL.
         */
        public String exportType;

        /**
         * Full checksum of the starting config snapshot that was used as
         * baseline for DELTA export
         */
        public String baselineFullChecksum;

        /**
         * Full checksum of the result config snapshot achieved through DELTA
         * export baseline + delta changes.
         */
        public String resultFullChecksum;

        /**
         * System information recorded along with the export.
         */
        public String systemInformation;

        /**
         * Case-sensitive, so a null exportType or "delta" gives false.
         */
        public boolean isDeltaExport() {
            return EXPORT_TYPE_DELTA.equals(exportType);
        }
    }

    /**
     * insertMetaInfo runs META_INFO_DELETE before this insert, so after a successful call the
     * table holds only the row just written.
     */
    protected static final String META_INFO_INSERT = "INSERT INTO meta_info (model_schema_version, export_type, baseline_full_checksum, result_full_checksum, sys_info) VALUES(?,?,?,?,?)";
    protected static final String META_INFO_DELETE = "DELETE FROM meta_info";
    protected static final String QUERY_META_INFO = "SELECT model_schema_version, export_type, baseline_full_checksum, result_full_checksum, sys_info FROM meta_info";
    /**
     * Rows with NULL ref_uuids are dropped by the query; empty strings are dropped later in Java.
     */
    protected static final String QUERY_ALL_REF_UUIDS = "SELECT uuid, ref_uuids FROM snapshot_entities WHERE ref_uuids IS NOT NULL";

    protected static final String INSTANCE_ORDER_INSERT = "INSERT INTO instance_order (uuid, instance_idx) VALUES(?,?)";

    /**
     * The LEFT JOIN keeps entities with no instance_order row; their instance_idx comes back NULL
     * and becomes -1 in EntityRow. The trailing space lets a WHERE or ORDER BY clause be appended
     * directly.
     */
    protected static final String SELECT_ENTITIES_COLS = "SELECT e.uuid as uuid, type, action, state, json_payload, ref_uuids, type_idx, instance_idx, params "
            + "FROM snapshot_entities e LEFT JOIN instance_order o ON e.uuid = o.uuid ";
    /**
     * SQLite sorts NULLs first in ascending order, so within one type_idx, entities without an
     * instance_order row come before ordered ones.
     */
    protected static final String SELECT_ENTITIES_ORDER_BY = "ORDER BY type_idx, instance_idx";

    /**
     * SQLite DB file
     */
    protected File dbFile = null;

    /**
     * Shared by every query method; close() sets it back to null so the next getConnection opens a
     * fresh one.
     */
    private SQLiteDataSource sqliteDataSource = null;
    private Connection connection = null;

    protected SqliteDbHandlerBase(File dbFile) throws SQLException {
        // Opens the connection right away.
        this(dbFile, true);
    }

    protected SqliteDbHandlerBase(File dbFile, boolean doInitConnection) throws SQLException {
        this.dbFile = dbFile;

        // In case this was created dynamically, make sure the parent dir
        // exists...
        try {
            // createDirectories does nothing if the directories already exist; an IOException
            // becomes IllegalStateException, so the constructor declares only SQLException.
            Files.createDirectories(dbFile.getParentFile().toPath());
        } catch (IOException e) {
            LOGGER.error("Failed to create directories for the database.", e);
            throw new IllegalStateException(e);
        }
        if (doInitConnection) {
            // When false, the connection is opened on the first getConnection call instead.
            initConnection();
        }
    }

    /**
     * With false, writes stay in an open transaction until commit is called; subclasses may return
     * true.
     */
    protected boolean getAutoCommitConnection() {
        return false;
    }

    protected void initConnection() throws SQLException {
        // Makes repeated calls a no-op once a connection exists.
        if (connection != null) {
            return;
        }
        String dbURL = "jdbc:sqlite:" + dbFile.getAbsolutePath();
        sqliteDataSource = new SQLiteDataSource();
        sqliteDataSource.setUrl(dbURL);
        connection = sqliteDataSource.getConnection();
        // The mode is read only when the connection opens, so it applies until the connection is
        // closed and reopened.
        connection.setAutoCommit(getAutoCommitConnection());
    }

    protected Connection getConnection() {
        if (connection == null) {
            // initConnection checks for null again inside the lock, so a thread that waited here
            // returns without opening a second connection.
            synchronized (this) {
                try {
                    initConnection();
                } catch (SQLException e) {
                    // Wrapped as unchecked because getConnection declares no checked exceptions.
                    throw new IllegalStateException(e);
                }
            }
        }
        return connection;
    }

    public void close() throws SQLException {
        if (connection != null) {
            connection.close();
            // Clearing the field makes a later getConnection reopen rather than use the closed
            // connection.
            connection = null;
        }
    }

    /**
     * This fetches all uuid entries and the parent uuids (if any) to a map.
     *
     * @return
     * @throws SQLException
     */
    public Map<String, Collection<String>> getAllRefUuidMappings() throws SQLException {
        // Example: a row with uuid "A" and ref_uuids "B,C" gives A -> [B, C]; rows with empty
        // ref_uuids get no entry, so a missing key means no references.
        Map<String, Collection<String>> map = new HashMap<>();

        Statement statement = getConnection().createStatement();
        ResultSet rs = statement.executeQuery(QUERY_ALL_REF_UUIDS);
        try {
            while (rs.next()) {
                String uuid = rs.getString("uuid");
                String refUuids = rs.getString("ref_uuids");
                String[] arr = StringUtils.isEmpty(refUuids) ? null : refUuids.split(REF_UUIDS_SEP);
                if (arr != null) {
                    // Arrays.asList gives a fixed-size list; a repeated uuid overwrites the
                    // earlier entry.
                    map.put(uuid, Arrays.asList(arr));
                }
            }
        } finally {
            // The nested finally closes the statement even if closing the result set throws.
            try {
                rs.close();
            } finally {
                statement.close();
            }
        }

        return map;
    }

    public void insertMetaInfo(ExportMetaInfo exportMetaInfo) throws SQLException {
        LOGGER.info("Recording ExportMetaInfo - modelSchemaVersion={}, exportType={}, baselineFullChecksum={}, resultFullChecksum={}",
                exportMetaInfo.modelSchemaVersion, exportMetaInfo.exportType,
                exportMetaInfo.baselineFullChecksum, exportMetaInfo.resultFullChecksum);
        Connection conn = getConnection();
        Statement statement = conn.createStatement();
        PreparedStatement prepStatement = conn.prepareStatement(META_INFO_INSERT);
        try {
            statement.executeUpdate(META_INFO_DELETE);

            prepStatement.setString(1, exportMetaInfo.modelSchemaVersion);
            prepStatement.setString(2, exportMetaInfo.exportType);
            // Null checksums and system information are stored as empty strings; schema version
            // and export type are bound as given.
            prepStatement.setString(3, exportMetaInfo.baselineFullChecksum == null ? "" : exportMetaInfo.baselineFullChecksum);
            prepStatement.setString(4, exportMetaInfo.resultFullChecksum == null ? "" : exportMetaInfo.resultFullChecksum);
            prepStatement.setString(5, exportMetaInfo.systemInformation == null ? "" : exportMetaInfo.systemInformation);
            prepStatement.executeUpdate();
            // One commit covers both the delete and the insert when auto-commit is off.
            conn.commit();
        } finally {
            statement.close();
            prepStatement.close();
        }
    }

    public ExportMetaInfo getExportMetaInfo() throws SQLException {
        ExportMetaInfo exportMetaInfo = null;
        Statement statement = getConnection().createStatement();
        ResultSet rs = statement.executeQuery(QUERY_META_INFO);
        try {
            // Only the first row is read; an empty table yields null.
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

    /**
     * Each Object[] is bound by position, element 0 to parameter 1; all rows go in one batch, then
     * commit, and the per-row update counts from executeBatch are returned.
     */
    protected int[] executeBatchUpdates(PreparedStatement preparedStatement, List<Object[]> batchValues) throws SQLException {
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

    /**
     * filterCondition is raw SQL placed after WHERE, and its ? placeholders receive params in
     * order; a null filter reads every row.
     */
    public void readAllEntitiesWithFilterCondition(String filterCondition, EntityRowHandlerBase entityRowHandler, Object... params) throws SQLException, NGFWApplicationException {
        // Sort entities based on (type_idx, instance_order)
        // so that they are processed in dependency order
        StringBuilder sb = new StringBuilder();
        sb.append(SELECT_ENTITIES_COLS);
        if (filterCondition != null) {
            sb.append("WHERE ").append(filterCondition).append(' ');
        }
        sb.append(SELECT_ENTITIES_ORDER_BY);

        PreparedStatement statement = getConnection().prepareStatement(sb.toString());
        // Params are ignored when there is no filter, since the query then has no placeholders.
        if (filterCondition != null && params != null && params.length > 0) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
        }

        ResultSet rs = statement.executeQuery();

        try {
            while (rs.next()) {
                // The handler runs while the result set is open; any exception it throws
                // propagates after both resources are closed.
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

    public void executeQuery(QueryResultRowReceiver tableRowReceiver, String queryStatement, Object... params) throws SQLException {
        // A null or empty query is rejected before any connection is opened.
        if (StringUtils.isEmpty(queryStatement)) {
            throw new IllegalArgumentException("Table row query cannot be null or empty!");
        }

        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = getConnection().prepareStatement(queryStatement);
            if (params != null && params.length > 0) {
                for (int i = 0; i < params.length; i++) {
                    st.setObject(i + 1, params[i]);
                }
            }
            rs = st.executeQuery();
            // num of columns in the response does not change across the
            // resultset, no need to ask each time
            int thisColCount = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                // A fresh array per row lets receivers keep it, as the list-collecting overload
                // does.
                Object[] row = new Object[thisColCount];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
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
     * Holds every row in memory, so it suits small result sets.
     */
    public List<Object[]> executeQuery(String queryStatement, Object... params) throws SQLException {
        List<Object[]> entries = new ArrayList<Object[]>();
        QueryResultRowReceiver rowReceiver = new QueryResultRowReceiver() {
            @Override
            public void receiveRow(Object[] columnValues) {
                entries.add(columnValues);
            }
        };
        executeQuery(rowReceiver, queryStatement, params);
        return entries;
    }

    /**
     * An interface for a receiver that can be called back for each row fetched
     * from the database.
     */
    public static interface QueryResultRowReceiver {

        public void receiveRow(Object[] columnValues);
    }

    /**
     * count tracks rows whose processEntityRow returned without throwing.
     */
    public static abstract class EntityRowHandlerBase {

        public int count = 0;

        public void processRow(final ResultSet rs) throws SQLException, NGFWApplicationException {
            EntityRow entityRow = new EntityRow();
            entityRow.uuid = rs.getString("uuid");
            entityRow.type = rs.getString("type");
            entityRow.action = rs.getString("action");
            entityRow.state = rs.getString("state");
            entityRow.jsonPayload = rs.getString("json_payload");
            entityRow.refUuids = rs.getString("ref_uuids");
            entityRow.params = rs.getString("params");
            Object typeIdx = rs.getObject("type_idx");
            // A NULL index becomes -1; other values are parsed from their string form, so a
            // non-integer string throws NumberFormatException.
            entityRow.typeIndex = typeIdx == null ? -1 : Integer.parseInt(typeIdx.toString());
            Object instIdx = rs.getObject("instance_idx");
            entityRow.instanceIndex = instIdx == null ? -1 : Integer.parseInt(instIdx.toString());

            // count is incremented only after the hook returns normally.
            processEntityRow(entityRow);
            ++count;
        }

        protected abstract void processEntityRow(EntityRow entityRow) throws SQLException, NGFWApplicationException;
    }

    public static class EntityRow {

        public String uuid;
        public String type;
        public String action;
        public String state;
        public String jsonPayload;
        public String refUuids;
        public int typeIndex;
        public int instanceIndex;
        public String params;

        /**
         * Returns null, not an empty array, for a null or empty refUuids.
         */
        public String[] getRefUuidsArray() {
            return StringUtils.isEmpty(this.refUuids) ? null : this.refUuids.split(REF_UUIDS_SEP);
        }

        public void setRefUuidsArray(String[] arr) {
            this.refUuids = toRefUuidsStr(arr);
        }

        public boolean isDeleteAction() {
            // Example: "del", "Delete" and "del_contained" match; "DELETED" does not.
            return "DELETE".equalsIgnoreCase(this.action) || ACTION_DELETE.equalsIgnoreCase(this.action) || ACTION_DELETE_CONTAINED.equalsIgnoreCase(this.action);
        }

        /**
         * Example: "a=1&b=x%20y" gives {a=1, b=x y} in input order; a repeated key keeps the last
         * value, and a pair with no '=' makes substring throw.
         */
        public static Map<String, String> parseQueryString(String queryString) {
            if (StringUtils.isEmpty(queryString)) {
                return null;
            }
            Map<String, String> map = new LinkedHashMap<String, String>();
            String[] pairs = queryString.split(AMP);
            try {
                for (String pair : pairs) {
                    int idx = pair.indexOf(EQ);
                    map.put(URLDecoder.decode(pair.substring(0, idx), UTF_8), URLDecoder.decode(pair.substring(idx + 1), UTF_8));
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException(e);
            }
            return map;
        }

        public static String toRefUuidsStr(String[] refUuidArr) {
            // A null or empty array maps to null, not "", matching getRefUuidsArray in the other
            // direction.
            if (refUuidArr == null || refUuidArr.length == 0) {
                return null;
            }
            return Joiner.on(REF_UUIDS_SEP).join(refUuidArr);
        }

        /**
         * Entries with null or empty values are skipped; example {a=1, b=""} gives "a=1", and if
         * every entry is skipped the result is "" rather than null.
         */
        public static String toQueryString(Map<String, String> map) {
            if (map == null || map.isEmpty()) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            try {
                for (String key : map.keySet()) {
                    String val = map.get(key);
                    if (StringUtils.isEmpty(val)) {
                        continue;
                    }
                    if (sb.length() > 0) {
                        sb.append(AMP);
                    }
                    sb.append(URLEncoder.encode(key, UTF_8)).append(EQ).append(URLEncoder.encode(map.get(key), UTF_8));
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException(e);
            }
            return sb.toString();
        }

        /**
         * Null when params is null or empty; otherwise a new insertion-ordered map.
         */
        public Map<String, String> getParamMap() {
            return parseQueryString(this.params);
        }

        /**
         * An empty map stores null, and a map whose values are all empty stores "".
         */
        public void setParamMap(Map<String, String> map) {
            this.params = toQueryString(map);
        }
    }

}
