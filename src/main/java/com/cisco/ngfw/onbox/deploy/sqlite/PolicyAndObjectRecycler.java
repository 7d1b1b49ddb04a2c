package com.cisco.ngfw.onbox.deploy.sqlite;

import com.cisco.ngfw.utils.UUIDUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to recycle old versions from a
 * previous sqlite file to a new one being created. Has facilities to find any objects and/or policies that have been marked for deletion
 * by the uuids recorded on a delta_deploy and remove them from the new sqlite db.
 */
public class PolicyAndObjectRecycler extends SqliteRecyclerBase {

    private static Logger logger = LoggerFactory.getLogger(PolicyAndObjectRecycler.class);

    private PreparedStatement selectObjStatement;
    private PreparedStatement selectPolicyStatement;
    /**
     * Page size bounds the number of ? placeholders in one DELETE, e.g. 1200 uuids run as pages of
     * 500, 500 and 200.
     */
    private static final int DELETE_PAGE_NUMBER = 500;

    private int numberRecycled;

    /**
     * Rows copied from olddb get the literal "false" in the eighth column; INSERT OR REPLACE lets
     * a later copy overwrite a row with the same key.
     */
    private static final String SELECT_OBJECT_QUERY = "INSERT OR REPLACE INTO objects " +
            "SELECT uuid, last_changed, name, description, user, type, data, \"false\", md5sum, authority " +
            "FROM olddb.objects AS a " +
            "WHERE a.uuid=?;";

    private static final String SELECT_POLICIES_QUERY = "INSERT OR REPLACE INTO policies " +
            "SELECT uuid, last_changed, name, description, user, type, data, \"false\", md5sum, authority " +
            "FROM olddb.policies AS b " +
            "WHERE b.uuid=?";

    //insert all super policies/objects from old to new
    private static final String DUMP_TABLE_QUERY = "INSERT INTO %s " +
            "SELECT * from olddb.%s;";

    //insert super policies/objects from old to be referenced by new
    private static final String POLICY_OBJECT_DUMPER_QUERY = "INSERT OR REPLACE INTO %s " +
            "SELECT uuid, last_changed, name, description, user, type, data, \"false\", md5sum, authority " +
            "FROM olddb.%s";

    //first part of query to delete entries which have uuid in a given list
    private static final String DELETE_UUID_ENTRIES_QUERY = "DELETE FROM %s WHERE uuid IN (";
    //first part of query to delete entries which have type in a given list
    private static final String DELETE_TYPE_ENTRIES_QUERY = "DELETE FROM %s WHERE type IN (";

    private static final String POLICIES_TABLE = "policies";
    private static final String OBJECTS_TABLE = "objects";
    private static final String RAW_DATA_TABLE = "raw_data";

    /**
     * Order sets the copy order; raw_data is copied verbatim while policies and objects go through
     * the column-listing query.
     */
    private static final String[] TABLES_TO_COPY = {POLICIES_TABLE, OBJECTS_TABLE, RAW_DATA_TABLE};
    private static final String[] TABLES_TO_DELETE = {POLICIES_TABLE, OBJECTS_TABLE};

    public PolicyAndObjectRecycler(String previousDbFilepath, Connection connection) {
        super(previousDbFilepath, connection);
        logger.debug("creating PolicyAndObjectRecycler using previousDbFilepath " + previousDbFilepath);
        this.numberRecycled = 0;
    }

    /**
     * Copy all the entries from the objects, policies and raw_data tables
     * from the attached olddb into the default schema of the new connection.
     *
     * Not considering the removal of entities marked for deletion for this case.
     *
     * @return number of items recycled, -1 if not attached or the copy failed
     */
    public int copyObjectAndPolicyTables() {
        // Attachment of olddb is required because every query reads from the olddb schema.
        if (!this.isAttached()) {
            return -1;
        }
        int totalRowsAffected = 0;
        try {
            Statement statement = connection.createStatement();
            for (String tableToCopy : TABLES_TO_COPY) {
                logger.info("copying " + tableToCopy + " from previous deploy db");
                if(tableToCopy.equals(RAW_DATA_TABLE)) {
                    // A plain INSERT is used for raw_data, so a key already present in the new db
                    // makes the whole copy fail and return -1.
                    statement.execute(String.format(DUMP_TABLE_QUERY, tableToCopy, tableToCopy));
                } else {
                    statement.execute(String.format(POLICY_OBJECT_DUMPER_QUERY,
                            tableToCopy, tableToCopy));
                }
                // The update count is the number of rows inserted by the statement just run and
                // adds to the running total.
                int rowsAffected = statement.getUpdateCount();

                logger.info("rows affected - " + rowsAffected);
                totalRowsAffected += rowsAffected;
            }
        } catch (SQLException e) {
            logger.error("failed to copy tables");
            logger.error(e.getMessage());
            logger.error(ExceptionUtils.getStackTrace(e));
            return -1;
        }
        this.numberRecycled = totalRowsAffected;
        return totalRowsAffected;
    }

    /**
     * Builds one placeholder per value, e.g. three values give "... IN (?,?,?)"; an empty list
     * would produce "IN ()".
     */
    private String formDeleteQuery(String baseQuery, List<String> uuidsToDelete,
                                   String tableToDeleteFrom) {
        StringBuilder sb = new StringBuilder(String.format(baseQuery, tableToDeleteFrom));

        //build out the string length equal to the uuids we are trying to remove
        for(int i = 0 ; i < uuidsToDelete.size() ; i++) {
            if(i == uuidsToDelete.size() - 1) {
                sb.append('?');
            } else {
                sb.append("?,");
            }
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Given a list of uuids which have been marked for deletion on the sqlite, iterates
     * through all the tables we need to alter (policies and objects) and
     * deletes all entries with a uuid that is present in the uuidsToDelete list
     *
     * @param uuidsToDelete List of uuids marked for deletion
     * @return total rows affected
     */
    public int deleteEntriesByUuids(List<String> uuidsToDelete) {
        // Returns -1, not 0, for an empty or null list, so callers cannot tell it apart from a
        // failure by value alone.
        if(!this.isAttached() || null == uuidsToDelete || uuidsToDelete.isEmpty()) {
            return -1;
        }
        int totalRowsAffected = 0;
        try {
            for (String tableToCopy : TABLES_TO_DELETE) {
                //process in pages according to the constant specified above
                for(int pageCount = 0; (pageCount * DELETE_PAGE_NUMBER) < uuidsToDelete.size(); pageCount++) {
                    List<String> uuidSubset;
                    // The last page is cut at the list end so subList never goes past size.
                    if((pageCount + 1) * DELETE_PAGE_NUMBER > uuidsToDelete.size()) {
                        uuidSubset = uuidsToDelete.subList(pageCount * DELETE_PAGE_NUMBER, uuidsToDelete.size());
                    } else {
                        uuidSubset = uuidsToDelete.subList(pageCount * DELETE_PAGE_NUMBER, (pageCount + 1) * DELETE_PAGE_NUMBER);
                    }
                int rowsAffected = 0;
                // A new statement is prepared for every page and table.
                PreparedStatement statement = connection.prepareStatement(formDeleteQuery(DELETE_UUID_ENTRIES_QUERY,
                        uuidSubset, tableToCopy));
                for(int i = 0; i < uuidSubset.size(); i++) {
                    //uuids are matched in their sqlite export form
                    statement.setString(i + 1, UUIDUtils.toStringForSqliteExport(uuidSubset.get(i)));
                }
                statement.execute();
                rowsAffected = statement.getUpdateCount();
                logger.info("deleted " + rowsAffected + " from " + tableToCopy);
                totalRowsAffected += rowsAffected;
            }
            }
        } catch (SQLException e) {
            logger.error("failed to copy tables");
            logger.error(e.getMessage());
            logger.error(ExceptionUtils.getStackTrace(e));
            return -1;
        }
        // Deleted rows are taken off the recycled count, which assumes the deleted rows were
        // earlier counted as recycled.
        this.numberRecycled -= totalRowsAffected;
        return totalRowsAffected;
    }

    /**
     * Given a list of policy object types which has been marked for deletion on the
     * sqlite, iterates through all the tables we need to alter (policies and objects) and
     * deletes all entries with type that is present in the typesToDelete list
     *
     * @param typesToDelete List of types marked for deletion
     * @return total rows affected
     */
    public int deleteEntriesByType(List<String> typesToDelete) {
        if(!this.isAttached() || null == typesToDelete || typesToDelete.isEmpty()) {
            return -1;
        }
        int totalRowsAffected = 0;
        try {
            for (String tableToCopy : TABLES_TO_DELETE) {
            int rowsAffected = 0;
            // Types are bound as given, unlike uuids, which are converted to their sqlite export
            // form first.
            PreparedStatement statement = connection.prepareStatement(formDeleteQuery(DELETE_TYPE_ENTRIES_QUERY,
                    typesToDelete, tableToCopy));
            for(int i = 0; i < typesToDelete.size(); i++) {
                statement.setString(i + 1, typesToDelete.get(i));
            }
            statement.execute();
            rowsAffected = statement.getUpdateCount();
            logger.info("deleted " + rowsAffected + " from " + tableToCopy);
            totalRowsAffected += rowsAffected;
            }
        } catch (SQLException e) {
            logger.error("failed to copy tables");
            logger.error(e.getMessage());
            logger.error(ExceptionUtils.getStackTrace(e));
            return -1;
        }
        // On failure the count is left unchanged even if an earlier table's delete already ran.
        this.numberRecycled -= totalRowsAffected;
        return totalRowsAffected;
    }

    /**
     * Given an object or policy guid (doesn't matter which), get the specific last known version of it
     * from the previously existing sqlite db and copy it into the new db as whatever it was.
     * If we don't have anything, return false
     */
    public boolean copyObjectOrPolicyIntoNewDb(String uuid) {
        if (!this.isAttached()) {
            return false;
        }
        // Objects are tried before policies; a uuid found in objects is never looked up in
        // policies.
        boolean weDidIt = true;
        try {
            String uuidStr = UUIDUtils.toStringForSqliteExport(uuid);
            selectObjStatement.setString(1, uuidStr);
            selectObjStatement.execute();
            int updateCount = selectObjStatement.getUpdateCount();
            // An update count below 1 means no row with that uuid existed in the old table.
            if (updateCount < 1) {
                logger.debug("did not find " + uuid + " in objects, checking policies");
                selectPolicyStatement.setString(1, uuidStr);
                selectPolicyStatement.execute();
                updateCount = selectPolicyStatement.getUpdateCount();
                if (updateCount < 1) {
                    logger.warn("did not find " + uuid + " in objects or policies. need to re-export");
                    weDidIt = false;
                }
            }
        } catch (SQLException e) {
            logger.warn("could not get old " + uuid + " for delta, skipping along.");
            logger.error(e.getMessage());
            logger.error(ExceptionUtils.getStackTrace(e));
            weDidIt = false;
        }
        if (weDidIt) {
            // Only a successful copy adds one to the recycled count.
            this.numberRecycled += 1;
        }
        return weDidIt;
    }

    @Override
    protected void createPreparedStatementsForTransfer() throws SQLException {
        // These statements must exist before copyObjectOrPolicyIntoNewDb runs, since it uses them
        // without a null check.
        selectObjStatement = connection.prepareStatement(SELECT_OBJECT_QUERY);
        selectPolicyStatement = connection.prepareStatement(SELECT_POLICIES_QUERY);
    }

    @Override
    protected void closeAllPreparedStatement() throws SQLException {
        selectObjStatement.close();
        selectPolicyStatement.close();
    }

    public int getNumberRecycled() {
        return numberRecycled;
    }

    /**
     * No lower bound is enforced; the count can go negative.
     */
    public void subtractFromNumberRecycled(int howMuchToSubtract) {
        this.numberRecycled -= howMuchToSubtract;
    }
}
