/*
 * Builds the policies, objects, raw_data and revisions tables of a Snort SQLite database from the
 * deployment's config entries, all inside one transaction that is committed only if the whole
 * export completes. When a previous deployment database is available, its object and policy rows
 * are first copied in through a PolicyAndObjectRecycler, and only entries that the exporters judge
 * changed are written again. Entries marked deleted are pruned from the copied rows afterwards.
 * Each other entry is sent to an exporter chosen by its entity class, while security zones feed an
 * interface-to-zone map that is written once after the loop. The recycler field carries one run's
 * state from the connection-level method to the outer method, which detaches it before closing.
 */
package com.cisco.ngfw.onbox.deploy.sqlite;

import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntry;
import com.cisco.ngfw.onbox.backend.util.IdEntityClassNameUtil;
import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.deploy.SqliteConnectionHandler;
import com.cisco.ngfw.onbox.deploy.sqlite.exporters.ExporterFactory;
import com.cisco.ngfw.onbox.deploy.sqlite.exporters.ObjectExporterBase;
import com.cisco.ngfw.onbox.deploy.sqlite.exporters.PolicyExporterBase;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.PolicyBase;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.snortdeployutil.GenericSnortTablePopulator;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * populates the policy and object tables in snort sqlite database with all the objects
 * needed by snort, satisfies the interface GenericSnortTablePopulator
 * generic population handles all object types except: sru policy and zones (includes interfaces)
 */
@Component
public class PolicyAndObjectTablesPopulator implements GenericSnortTablePopulator {
    /**
     * Policies and objects share one column layout, and uuid is the primary key, so an INSERT OR
     * REPLACE with an existing uuid overwrites that row; a freshly exported entity therefore
     * supersedes its copy from the previous database.
     */
    protected static final String CREATE_POLICIES_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS policies " +
            "(uuid BINARY PRIMARY KEY, last_changed INTEGER, name TEXT, description TEXT, user BINARY, type TEXT, " +
            "data TEXT," +
            "modified TEXT DEFAULT '', md5sum TEXT DEFAULT '',authority BINARY)";
    protected static final String CREATE_OBJECTS_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS objects " +
            "(uuid BINARY PRIMARY KEY, last_changed INTEGER, name TEXT, description TEXT, user BINARY, type TEXT, " +
            "data TEXT, modified TEXT DEFAULT '', md5sum TEXT DEFAULT '',authority BINARY)";
    /**
     * The user column is not listed, so rows written here leave it null; modified and md5sum are
     * bound explicitly rather than taking their empty-string defaults.
     */
    private static final String POLICY_INSERT_STATEMENT = "INSERT OR REPLACE INTO policies " +
            "(uuid, last_changed, name, description, type, data, modified, md5sum, authority) VALUES(?,?,?,?,?,?,?,?,?)";
    /**
     * raw_data has no key or unique column, so the OR REPLACE clause in its insert never meets a
     * conflict and each execution adds a new row.
     */
    protected static final String CREATE_RAW_DATA_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS raw_data " +
            "(ref_id BINARY, type TEXT, data BLOB DEFAULT '')";
    private static final String OBJECT_INSERT_STATEMENT = "INSERT OR REPLACE INTO objects (uuid, last_changed, " +
            "name, description, type, data, modified, md5sum, authority) VALUES(?,?,?,?,?,?,?,?,?)";
    private static final String RAW_DATA_INSERT_STATEMENT = "INSERT OR REPLACE INTO raw_data ( ref_id, type, data ) VALUES ( ?, ?, ? )";

    /**
     * Prefix of the SQL condition for a full export: entries not being deleted and flagged for
     * export, or any entry whose class simple name is appended to the open IN list by
     * getEntriesForExport.
     */
    private static final String CONFIG_ENTRY_QUERY_FILTER = "((action IS NULL OR action NOT IN ('DELETE', 'DELETE_CONTAINED')) AND " +
            "export_sqlite>0) OR (model_class_simple_name IN ('";
    /**
     * Prefix of the SQL condition used after a successful copy of the old tables: flag 1 entries
     * only when a deploying node id is set, every flag 2 entry, plus the always-exported classes
     * appended to the open IN list.
     */
    private static final String CONFIG_REUSE_QUERY_FILTER = "(export_sqlite=1 AND deploying_node_id_str IS NOT NULL) OR (export_sqlite=2) OR (model_class_simple_name IN ('";


    public static final String CREATE_REVISIONS_TABLE_STATEMENT = "CREATE TABLE IF NOT EXISTS revisions (uuid BINARY PRIMARY KEY, revision BINARY)";
    public static final String INSERT_INTO_REVISIONS_TABLE_STATEMENT = "INSERT OR REPLACE INTO revisions(uuid, revision) values (?,?)";

    private static Logger logger = LoggerFactory.getLogger(PolicyAndObjectTablesPopulator.class);

    /**
     * Classes whose entries are selected whatever their action or export flag; with only
     * SecurityZone here, both filters end their SQL condition with IN ('SecurityZone').
     */
    private static Set<Class> CLASSES_FOR_EXPORT = new HashSet<>(1);

    static {
        CLASSES_FOR_EXPORT.add(SecurityZone.class);
    }

    @Override
    public int getOrder() {
        return 20; // should be self managed -- is it even needed ?
    }

    @Override
    public void populateTables(String sqliteFile, DeployRuntime deployRuntime) throws SQLException, JsonProcessingException {
        populatePolicyAndObjectTables(sqliteFile, deployRuntime);
    }

    /**
     * populates the policy, object, raw data and revision tables in a single transaction
     * @param sqliteFile path of the sqlite database
     * @param deployRuntime runtime of the current deployment
     * @return always null
     * @throws SQLException on database errors
     * @throws JsonProcessingException on serialization errors
     */
    public AccessPolicy populatePolicyAndObjectTables(String sqliteFile,
                                                                DeployRuntime deployRuntime) throws SQLException, JsonProcessingException {
        AccessPolicy policy = null;
        Connection connection = sqliteConnectionHandler.connectAndCreate(sqliteFile);
        boolean success = false;
        try {
            // Auto-commit is turned off so table creation, copying, inserts and deletes land in
            // one transaction; if any step throws, success stays false and all of it is rolled
            // back.
            connection.setAutoCommit(false);
            policy = populatePolicyAndObjectTables(connection, deployRuntime);
            success = true;
        } finally {
            try {
                if (success) {
                    connection.commit();

                } else {
                    connection.rollback();
                }
                // The old database is detached after commit or rollback and before close; the
                // inner finally still closes the connection if commit, rollback or detach throws.
                recycler.detach();
            } finally {
                connection.close();
            }
        }
        return policy;
    }

    /**
     * Returns the entries for a full export, used when no old database is being reused: deletions
     * are excluded and the export flag must be non-zero, except for classes in CLASSES_FOR_EXPORT.
     * The same rule is given twice, as a predicate over entries and as an SQL condition, and both
     * are passed to filterEntries.
     */
    private Iterator<ConfigEntityDeployEntry> getEntriesForExport(DeployRuntime deployRuntime) {
        logger.info("getting entries for export");

        Predicate<ConfigEntityDeployEntry> pred = new Predicate<ConfigEntityDeployEntry>() {
            @Override
            public boolean test(ConfigEntityDeployEntry configEntityDeployEntry) {
                Class clz = configEntityDeployEntry.getModelClass();
                if (CLASSES_FOR_EXPORT.contains(clz)) {
                    return true; // we ALWAYS export this class, override all actions, such as DEL_CONTAINED, DEL
                }
                if (ActionType.DEL.equals(configEntityDeployEntry.getAction())
                    || ActionType.DEL_CONTAINED.equals(configEntityDeployEntry.getAction())) {
                    return false;
                }
                if (configEntityDeployEntry.isExportToSqlite() == 0)
                    return false;
                return true;
            }

        };
        StringBuilder sb = new StringBuilder(CONFIG_ENTRY_QUERY_FILTER);
        List<String> classesStrings = CLASSES_FOR_EXPORT.stream().map(x -> x.getSimpleName()).collect(Collectors.toList());
        // Closes the IN list opened at the end of the filter prefix, so a set holding SecurityZone
        // yields "... OR (model_class_simple_name IN ('SecurityZone'))".
        sb.append(String.join("', '", classesStrings)).append("'))");
        String sqliteCondition =  sb.toString();
        logger.debug("sqlite condition -- " + sqliteCondition);

        Iterator<ConfigEntityDeployEntry> sqliteExportEntries =
                deployRuntime.getConfigEntityDeployEntriesProcessor().getConfigEntityDeployEntries().filterEntries(
                        pred, sqliteCondition);

        return sqliteExportEntries;
    }

    /**
     * Returns the entries to consider when the old tables were copied: flag 2 entries always, flag
     * 1 entries only with a deploying node id, and always-exported classes. Unlike the full filter
     * it does not exclude DEL or DEL_CONTAINED actions, so deleted entries reach the main loop,
     * which collects their uuids for pruning.
     */
    private Iterator<ConfigEntityDeployEntry> getEntriesForReuseExport(DeployRuntime deployRuntime) {
        logger.info("getting entries for export with object reuse");

        Predicate<ConfigEntityDeployEntry> pred = new Predicate<ConfigEntityDeployEntry>() {
            @Override
            public boolean test(ConfigEntityDeployEntry configEntityDeployEntry) {
                Class clz = configEntityDeployEntry.getModelClass();
                if (CLASSES_FOR_EXPORT.contains(clz)) {
                    return true;
                }
                // Example: flag 0 is rejected, flag 1 without a deploying node id is rejected,
                // flag 1 with one is kept, and flag 2 is kept either way.
                if (configEntityDeployEntry.isExportToSqlite() > 0
                        && (null != configEntityDeployEntry.getDeployingNodeId() || configEntityDeployEntry.isExportToSqlite() == 2)) {
                    return true;
                }
                return false;
            }

        };
        StringBuilder sb = new StringBuilder(CONFIG_REUSE_QUERY_FILTER);
        List<String> classesStrings = CLASSES_FOR_EXPORT.stream().map(x -> x.getSimpleName()).collect(Collectors.toList());
        sb.append(String.join("', '", classesStrings)).append("'))");
        String sqliteCondition =  sb.toString();
        logger.debug("sqlite condition -- " + sqliteCondition);

        Iterator<ConfigEntityDeployEntry> sqliteExportEntries =
                deployRuntime.getConfigEntityDeployEntriesProcessor().getConfigEntityDeployEntries().filterEntries(
                        pred, sqliteCondition);

        return sqliteExportEntries;
    }

    /**
     * Does the export on an already open connection with auto-commit off; the caller owns commit,
     * rollback and closing, and must detach the recycler this method creates.
     */
    protected AccessPolicy populatePolicyAndObjectTables(Connection connection,
                                                                   DeployRuntime deployRuntime) throws SQLException, JsonProcessingException {
        AccessPolicy policy = null;
        // Tables are created first so the copy from the old database and the prepared inserts
        // below have targets; CREATE TABLE IF NOT EXISTS makes this harmless on a file that
        // already has them.
        prepareTables(connection);

        // Try deploy object reuse
        recycler = new PolicyAndObjectRecycler(deployRuntime.getPreviousDbLocation(), connection);
        boolean didRecycleSucceed = false;
        if (recycler.isAttached()) {
            // After copying, rows of the types in IntrusionPolicyRecycler.OBJECTS_TO_COPY and of
            // IntrusionPolicy are deleted from the copied tables; intrusion policies are also
            // skipped by the loop below.
            recycler.copyObjectAndPolicyTables();
            List<String> whatToDropFirst = new ArrayList<>(3);
            whatToDropFirst.addAll(Arrays.asList(IntrusionPolicyRecycler.OBJECTS_TO_COPY));
            whatToDropFirst.add("IntrusionPolicy");
            recycler.deleteEntriesByType(whatToDropFirst);
            int rowsCopied = recycler.getNumberRecycled();
            // A negative count marks a failed copy: the old database is detached and
            // didRecycleSucceed stays false, so the full export filter is used and every selected
            // entry is written anew.
            if (rowsCopied < 0) { // the recyler sets this to -1 when it nukes the tables, ie copying failed
                logger.error("failed to reuse old objects and policy tables, detaching old db");
                recycler.detach();
            } else {
                logger.info("successfully copied " + rowsCopied + " old objects and policy tables");
                didRecycleSucceed = true;
            }
        }

        logger.debug("preparing statements");
        final PreparedStatement insertPolicyStatement = connection.prepareStatement(POLICY_INSERT_STATEMENT);
        final PreparedStatement insertObjectStatement = connection.prepareStatement(OBJECT_INSERT_STATEMENT);
        final PreparedStatement insertRawDataStatement = connection.prepareStatement(RAW_DATA_INSERT_STATEMENT);

        logger.debug("initializing exporter");
        // Set up before the loop because zones met in the loop are added to this exporter's map,
        // which reaches the database only after the loop ends.
        interfaceZoneUUIDMapInfoExporter.setup();

        logger.debug("sqlite export entries start");
        Iterator<ConfigEntityDeployEntry> sqliteExportEntries = didRecycleSucceed ? getEntriesForReuseExport(deployRuntime) :
                getEntriesForExport(deployRuntime);
        logger.debug("sqlite export entries finish, main loop start");
        int objectsExported=0;
        List<String> uuidsToDelete =new ArrayList<>();
        while (sqliteExportEntries.hasNext()) {
            ConfigEntityDeployEntry configEntityDeployEntry = sqliteExportEntries.next();
            logger.debug("working on " + configEntityDeployEntry.getModelClassSimpleName()
                    + " uuid " + configEntityDeployEntry.getUuid());
            final ConfigEntity entity = configEntityDeployEntry.getDeployingOrDeployedEntity();

            // Zones are handled here, with their action, before the deletion check, so a deleted
            // zone still updates the interface-to-zone map instead of being queued for pruning.
            if (entity instanceof SecurityZone) {
                // TODO : have an exporter for securityzones
                ActionType action = configEntityDeployEntry.getAction();
                interfaceZoneUUIDMapInfoExporter.updateInterfaceToZoneMap((SecurityZone) entity, deployRuntime, action);
                continue;
            }

            // check if this is an object that was recycled from the prior db, indicated by the old db attached,
            // and the new object has an action of delete.  If so, queue for deletion from previous db.
            if (recycler.isAttached() && ActionType.DEL.equals(configEntityDeployEntry.getAction())
                    || ActionType.DEL_CONTAINED.equals(configEntityDeployEntry.getAction())) {
                        logger.debug("object " + configEntityDeployEntry.getModelClass().getSimpleName() + " uuid " + configEntityDeployEntry.getUuid() +
                                " is marked as deleted, will prune from reused objects in db");
                        // Deleted uuids are gathered and removed together after the loop; nothing
                        // is exported for them.
                        uuidsToDelete.add(configEntityDeployEntry.getUuid());
                        continue;
            }

            if (entity instanceof IntrusionPolicy) {
                // intrusion policies are not exported here
                continue;
            }

            logger.debug("exporting entity " + entity.toString());

            // The exporter is looked up by the entity's runtime class, so subclasses need their
            // own registration in the factory.
            final ObjectExporterBase<?> exporter = exporterFactory.get(entity.getClass());
            boolean shouldExport = true;
            // With an old database attached, entities not in DEPLOYING state let the exporter
            // decide whether their copied row can stay; DEPLOYING entities, and runs without an
            // old database, are always exported.
            if (recycler.isAttached() && !ObjectState.DEPLOYING.equals(entity.getObjectState())) {
                shouldExport = exporter.shouldWeExportEntity(configEntityDeployEntry, deployRuntime);
            }
            if (shouldExport) {
                exporter.exportObject(entity, connection, insertObjectStatement, insertPolicyStatement, insertRawDataStatement, deployRuntime);
                objectsExported++;
                // Example: with 120 rows copied and 15 entities exported, the reuse count logged
                // at the end is 105.
                recycler.subtractFromNumberRecycled(1); // if we export an object, count it against the
                // recycled count, meaning if after object reuse, the new db has the same number of objects as the old,
                // all were recycled
            } else {
                // reused object. however, if it's part of the deploy, we must update the db value for deploy_time
                // which is last_modified.  there is a chance that old db in the future will be recycled, and past chancking
                // of deploy time will be used
                if (recycler.isAttached() && configEntityDeployEntry.isAffected()) {
                    // Kept rows of entities affected by this deploy still get their modified
                    // column refreshed through the exporter.
                    exporter.updateDbColModifiedForEntity(entity, connection, true);
                }
            }
            // Revisions are written for access and SSL policies whether or not their row was
            // re-exported; the cast relies on the factory returning a PolicyExporterBase for these
            // classes.
            if (entity instanceof AccessPolicy || entity instanceof SSLPolicy) {
                PolicyExporterBase e = (PolicyExporterBase)exporter;

                e.exportPolicyRevision(connection, (PolicyBase) entity);

            }
        }
        // Pruning runs only with the old database attached and at least one deleted uuid; a
        // negative result is logged as an error, but the run goes on and the transaction can still
        // commit.
        if (recycler.isAttached() && !uuidsToDelete.isEmpty()) {
            // delete objects from the old db that have been deleted and thus are in the recycle list
            logger.debug("deleting objects that were marked deleted from last deployment");
            int rowsDeleted = recycler.deleteEntriesByUuids(uuidsToDelete);
            if (rowsDeleted < 0) {
                logger.error("failed to delete entries marked for deletion from deploy db. deploy db will carry extraneous " +
                        "entries.");
            } else {
                logger.info("deleted " + rowsDeleted + " objects marked for deletion");
            }
        }
        logger.info("Exported {} objects to Sqlite-db for Snort deployment", objectsExported);
        if (recycler.isAttached()) {
            logger.info("Reused {} objects to Sqlite-db for Snort deployment", recycler.getNumberRecycled());
        }
        // The accumulated interface-to-zone map is written last, after every zone entry has been
        // seen.
        interfaceZoneUUIDMapInfoExporter.populateInterfaceZoneMappingInfo(connection);


        return policy;
    }



    /**
     * Creates the four tables in a fixed order on the given connection; createTable closes each
     * statement even when execution fails.
     */
    private void prepareTables(Connection connection) throws SQLException {
        createTable(connection, CREATE_POLICIES_TABLE_STATEMENT);
        createTable(connection, CREATE_OBJECTS_TABLE_STATEMENT);
        createTable(connection, CREATE_RAW_DATA_TABLE_STATEMENT);
        createTable(connection, CREATE_REVISIONS_TABLE_STATEMENT);
    }

    private void createTable(Connection connection, String sql) throws SQLException {
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement(sql);
            statement.execute();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }


    /**
     * Chooses an ObjectExporterBase per entity class for the main loop.
     */
    @Autowired
    ExporterFactory exporterFactory;

    @Autowired
    SqliteConnectionHandler sqliteConnectionHandler;

    @Autowired
    private InterfaceZoneUUIDMapInfoExporter interfaceZoneUUIDMapInfoExporter;

    @Autowired
    private IdEntityClassNameUtil idEntityClassNameUtil;

    /**
     * Replaced on every connection-level run and read again by the outer method's finally block to
     * detach the old database; it stays null until a run reaches its construction.
     */
    protected PolicyAndObjectRecycler recycler = null;

}
