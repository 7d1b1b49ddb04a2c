package com.cisco.ngfw.onbox.deploy.sqlite;

import com.cisco.ngfw.utils.UUIDUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * utility class that can either be standalone or called from another sqlite recycler class
 * to copy intrusion policy and related tables from one db to another.
 */
public class IntrusionPolicyRecycler extends SqliteRecyclerBase {

    private static Logger logger = LoggerFactory.getLogger(IntrusionPolicyRecycler.class);

    /**
     * The first placeholder names the target table, the second the matching table in the attached
     * old db.
     */
    private static final String COPY_TABLE = "INSERT INTO %s SELECT * FROM olddb.%s";
    protected static final String[] TABLES_TO_COPY = { "ips_rule" };

    private static final String CHECK_IPS_UUIDS = "SELECT uuid FROM olddb.policies WHERE olddb.policies.uuid IN ";
    private boolean didWeSuccessfullyRecycle = false;

    /**
     * The literal "false" replaces the up-to-date column on every copied policy; fixPolicyUpToDate
     * changes the JSON data afterwards.
     */
    private static final String COPY_ALL_POLICIES = "INSERT INTO policies SELECT uuid, last_changed, name, description, user, type, data, \"false\", md5sum, authority FROM olddb.policies WHERE type='IntrusionPolicy';";
    private static final String COPY_ALL_OBJECTS_OF_TYPE = "INSERT INTO objects SELECT uuid, last_changed, name, description, user, type, data, \"false\", md5sum, authority from olddb.objects WHERE type IN ";
    public static final String[] OBJECTS_TO_COPY = { "IntrusionLayer", "IntrusionPDL" };
    public static final String INTRUSION_POLICY = "IntrusionPolicy";
    private static final String READ_POLICY_UUID_DATA = "SELECT uuid,data from olddb.policies WHERE type='IntrusionPolicy';";
    private static final String UPDATE_POLICY_DATA = "UPDATE policies set data = ? WHERE uuid = ?";
    private PreparedStatement updatePolicyData;


    public IntrusionPolicyRecycler(String previousDbFilepath, Connection connection) {
        super(previousDbFilepath, connection);
    }

    @Override
    protected void createPreparedStatementsForTransfer() throws SQLException {
        this.updatePolicyData = connection.prepareStatement(UPDATE_POLICY_DATA);

    }

    @Override
    protected void closeAllPreparedStatement() throws SQLException {
        this.updatePolicyData.close();
    }

    /**
     * This copies all IntrusionPolicies, IntrusionLayers and IntrusionPDLs from the old db into the new db
     * it also sets the uptodate flag on the Policies to true.
     * Steps are:
     * copy all policies where policy type is "IntrusionPolicy"
     * set uptodate to true on these policies
     * copy all objects where object type is "IntrusionLayer" or "IntrusionPDL"
     * copy all additional data from tables like ips_rule
     * copy the revisions of the copied policies
     * On failure the connection is rolled back if it is not in auto-commit mode.
     * @return true if nothing bad happened
     */
    public boolean copyAllIntrusionRelatedThings() {
        // The old db must be attached under the name "olddb", because every query here reads from
        // it.
        if (!isAttached()) {
            // the old db must be attached to copy anything from it
            return false;
        }
        boolean success = true;
        try {
            Statement statement = connection.createStatement();
            statement.execute(COPY_ALL_POLICIES);
            int rowsAffected = statement.getUpdateCount();
            logger.info("policies entries copied over : " + rowsAffected);

            // after we insert them lets make them all up-to-date immediately
            List<String> ipsUuids = fixPolicyUpToDate();

            StringBuilder sb = new StringBuilder(COPY_ALL_OBJECTS_OF_TYPE);
            // Example: builds "... WHERE type IN ('IntrusionLayer', 'IntrusionPDL')".
            sb.append("('").append(String.join("', '",OBJECTS_TO_COPY)).append("')");

            logger.debug("executing this : " + sb.toString());

            statement.execute(sb.toString());
            rowsAffected = statement.getUpdateCount();
            logger.info("objects entries copied over : " + rowsAffected);


            for (String tableToCopy : TABLES_TO_COPY) {

                String sqlQuery = String.format(COPY_TABLE, tableToCopy, tableToCopy);
                logger.debug("executing " + sqlQuery);

                statement.execute(sqlQuery);
                rowsAffected = statement.getUpdateCount();
                logger.info(tableToCopy + " entries copied over : " + rowsAffected);
            }

            // Revisions are copied last, only for policy uuids read from the old db.
            copyIntrusionPoliciesRevisions(ipsUuids);

        } catch (SQLException e) {
            success = false;
            logger.error("failed to copy all intrusion related things");
            logger.error(e.getMessage());
            logger.error(ExceptionUtils.getStackTrace(e));
            // roll back
            try {
                // Rolling back is possible only inside a transaction; in auto-commit mode the
                // statements that already ran stay applied.
                if (!connection.getAutoCommit()) {
                    connection.rollback();
                }
            } catch (SQLException ex) {
                logger.error("also failed to rollback. ");
                logger.error(ex.getMessage());
                logger.error(ExceptionUtils.getStackTrace(ex));
            }

        }
        // Records the result of the last copy attempt for isDidWeSuccessfullyRecycle.
        didWeSuccessfullyRecycle = success;
        return success;
    }

    private void copyIntrusionPoliciesRevisions(List<String> ipsUuids) throws  SQLException{

        // With no uuids the IN list would be empty, so nothing is copied.
        if (ipsUuids == null || ipsUuids.size() == 0) {
            return;
        }

        StringBuilder sql = new StringBuilder(String.format(COPY_TABLE, "revisions", "revisions"));
        // Example: three uuids give "WHERE uuid in (?, ?, ?)"; the uuids are bound as read,
        // without conversion.
        sql.append(String.format(" WHERE uuid in (%s)", String.join(", ", Collections.nCopies(ipsUuids.size(), "?"))));
        logger.debug("sql query is: " + sql.toString());
        PreparedStatement statement = connection.prepareStatement(sql.toString());
        for (int i = 0; i < ipsUuids.size(); i++) {
            statement.setString(i + 1, ipsUuids.get(i));
        }
        statement.execute();

    }

    /**
     * in order to make sure that we dont get policy out of date on recycle ....
     * we need to go and take every policy and set its up to date flag.
     * up to date is a flag inside of a json file in data, so we need to need to load it and munge it and then
     * reinsert it.
     * @return a list of all Policy uuid that we touched.
     */
    private List<String> fixPolicyUpToDate() {
        List<String> ipsUuids = new ArrayList<>();
        try {
            Statement statement = connection.createStatement();
            statement.execute(READ_POLICY_UUID_DATA);
            ResultSet rs = statement.getResultSet();
            String uuid;
            String data;
            while (rs.next()) {
                uuid = rs.getString(1);
                data = rs.getString(2);
                ipsUuids.add(uuid);
                try {
                    JsonNode json = new ObjectMapper().readTree(data);
                    ((ObjectNode)json).put("uptodate", "true");
                    data = json.toString();
                } catch (IOException e) {
                    logger.error("failed to read data as json");
                    // Data that is not valid JSON is written back unchanged, so that policy keeps
                    // its old flag.
                    logger.error("putting string back to no changes");
                    logger.error(e.getMessage());
                }
                updatePolicyData.setString(1, data);
                updatePolicyData.setString(2, uuid);
                updatePolicyData.addBatch();
            }
            updatePolicyData.executeBatch();
        } catch (SQLException e) {
            logger.error("failed to update policies to say they are up to date");
            logger.error(e.getMessage());
            logger.error(ExceptionUtils.getStackTrace(e));
            throw new IllegalStateException("failed to update policies with up-to-date flag", e);
        }
        return ipsUuids;
    }

    /**
     * Builds one placeholder per uuid; an empty list would produce "()", so callers must pass at
     * least one uuid.
     */
    private PreparedStatement formQueryForIPSCheck(String baseQuery, List<String> intrusionPolicyUuids)
            throws SQLException{
        StringBuilder sb = new StringBuilder(baseQuery);
        sb.append('(');
        for (int i = 0; i < intrusionPolicyUuids.size(); i++) {
            if (i != (intrusionPolicyUuids.size() - 1)) {
                sb.append("?, ");
            } else {
                sb.append('?');
            }
        }
        sb.append(')');
        String query = sb.toString();
        logger.debug("going to execute this thing over and over : " + query);
        PreparedStatement statement = connection.prepareStatement(query);

        for (int i = 0; i < intrusionPolicyUuids.size(); i++) {
            // Uuids are converted to the sqlite string form for binding and converted back when
            // read from the results.
            statement.setString(i + 1, UUIDUtils.toStringForSqliteExport(intrusionPolicyUuids.get(i)));
        }
        return statement;
    }

    private Set<String> getUuidsFromResultSet(ResultSet rs) throws SQLException{
        Set<String> uuids = new HashSet<>(4);
        boolean status = rs.next();
        while (status) {
            uuids.add(UUIDUtils.fromSqliteUuidString(rs.getString(1)));
            status = rs.next();
        }
        return uuids;
    }

    /**
     * checks the policies table of the old db to see if all uuids from list are there.
     * @param intrusionPolicyUuids the uuids to check
     * @return true if all are in the old db, false otherwise.
     */
    public boolean areAllIntrusionPolicyUuidsInOldDb(List<String> intrusionPolicyUuids) {
        // An empty or null list returns false, not true, so callers cannot treat "nothing to
        // check" as success.
        if (! isAttached() || null == intrusionPolicyUuids || intrusionPolicyUuids.isEmpty()) {
            return false;
        }
        Set<String> uuidsFound = new HashSet<>(intrusionPolicyUuids.size());
        try {
            logger.debug("checking policies table for IPS");
            PreparedStatement policiesStatement = formQueryForIPSCheck(CHECK_IPS_UUIDS, intrusionPolicyUuids);

            policiesStatement.execute();

            ResultSet rs = policiesStatement.getResultSet();

            uuidsFound.addAll(getUuidsFromResultSet(rs));
            // finally close everything
            rs.close();
            policiesStatement.close();

        } catch (SQLException e) {
            logger.error("failed to check if all intrusion policy uuids are in old db");
            logger.error(e.getMessage());
            logger.error(ExceptionUtils.getStackTrace(e));
            return false;
        }


        // Duplicates in the input are harmless; only presence of each uuid is checked.
        if (! uuidsFound.containsAll(intrusionPolicyUuids)) {
            return false;
        }
        return true;
    }


    /**
     * if everything went successfully then the recycler has determined to be able to do its job from old db
     * to new db.
     * @return true or false
     */
    public boolean isDidWeSuccessfullyRecycle() {
        return didWeSuccessfullyRecycle;
    }

}
