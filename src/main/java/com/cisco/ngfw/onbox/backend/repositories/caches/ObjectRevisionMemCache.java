/*
 * Keeps an in-memory map from object revision id to UUID for SecurityZone, NGFWInterface and
 * FilePolicy entries, mirrored from ObjectRevisionDbCache records stored in the management
 * repository. After a data export, postDataExport queries the exported SQLite file for those
 * revisions and stores the result as a new DEPLOYING record. postDeploymentComplete then reads the
 * records by state. On success it promotes that record to DEPLOYED, demotes the old one to
 * HISTORIC and rebuilds the map; on failure it deletes the record. initMemCache builds the map
 * from whatever records exist at start up, and the map is always replaced whole rather than edited
 * in place.
 */
package com.cisco.ngfw.onbox.backend.repositories.caches;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.deploy.SqliteConnectionHandler;
import com.cisco.ngfw.onbox.models.DbCacheEntityBase.DbCacheState;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.ObjectRevisionDbCache;
import com.cisco.ngfw.utils.UUIDUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Memory cache to map revision id to UUID.
 *
 * Note: The memory cache is a mirror of the current deployment and deployment history.
 */
@Component
public class ObjectRevisionMemCache extends DeployedDataMemCacheBase {

    private final static Logger logger = LoggerFactory.getLogger(ObjectRevisionMemCache.class);

    /**
     * Note: we only query for the types that we care about in this class. Management entity objects
     * of other types are ignored.
     */
    public static final String[] SQLITE_POLICY_OBJECT_TYPES_FOR_REVISION_CACHE = new String[] {
        "SecurityZone",
        "NGFWInterface",
        "FilePolicy"
    };

    /** Query joining revisions with the policies and objects of the given types */
    private static final String SQL_FORMAT_STR = "select"
        + " r.uuid as r_uuid,"
        + " r.revision as r_revision,"
        + " p.type as p_type,"
        + " p.name as p_name,"
        + " o.type as o_type,"
        + " o.name as o_name "
        + " from revisions as r"
        + " left join policies as p on p.uuid = r.uuid"
        + " left join objects as o on o.uuid = r.uuid"
        + " where p.type in (%s) or o.type in (%s)";

    /** Comma separated type string for use in Sqlite query */
    public static String getSqliteQueryStr() {
        // Builds the quoted, comma-separated type list once and puts it into both %s slots, so the
        // policies filter and the objects filter use the same types; with the three types above
        // the clause becomes where p.type in ("SecurityZone", "NGFWInterface", "FilePolicy") or
        // o.type in (the same list).
        final StringBuilder sb = new StringBuilder("");
        for (final String typeName : SQLITE_POLICY_OBJECT_TYPES_FOR_REVISION_CACHE) {
            // A separator is added only after something has been appended, so the list never
            // starts with a comma.
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("\"").append(typeName).append("\"");
        }
        return String.format(ObjectRevisionMemCache.SQL_FORMAT_STR, sb.toString(), sb.toString());
    }

    /**
     * This property defines the number of days that events with historic revision ids will
     * be retained.
     */
    @Value("#{ new Integer(${historicRevisionIdRetentionDays}) }")
    private Integer historicRevisionIdRetentionDays = 10;
    /**
     * Cached retention in milliseconds, null until the first call to
     * getHistoricRevisionIdRetentionMilliseconds; the initializer 10 on the days field only holds
     * until Spring injects the configured value, which happens after construction.
     */
    Long historicRevisionIdRetentionMilliseconds = null;

    /** get the number of milliseconds that events with historic revision ids will be retained. */
    public long getHistoricRevisionIdRetentionMilliseconds() {
        // Computed lazily on first use rather than at construction, so the injected day count is
        // the one converted; once set, later changes to the days field have no effect.
        if (historicRevisionIdRetentionMilliseconds == null) {
            historicRevisionIdRetentionMilliseconds = getMilliSecondsFromDays(
                    historicRevisionIdRetentionDays.longValue());
        }
        return historicRevisionIdRetentionMilliseconds;
    }

    @Autowired
    SqliteConnectionHandler sqliteConnectionHandler;

    /**
     * Revision id to UUID, replaced as a whole by loadFromDbCacheObjects; it starts empty, so
     * lookups before the first load return null.
     */
    Map<String, String> objectRevisionIdToUuidMap = new HashMap<>();

    /**
     * Get UUID by object revision id.
     * @param revisionId
     * @return null when no object exists in the cache
     */
    public String getObjectUuidFromRevisionId(final String revisionId) {
        // Returns null both for an unknown revision id and for any revision id not present in the
        // latest rebuild.
        return objectRevisionIdToUuidMap.get(revisionId);
    }

    /** called once after bean construction on start up */
    @Override
    public void initMemCache(
            final RepositoryParam<?> repositoryParam) {
        // Start-up loading only reads existing records and creates none.
        logger.info("initMemCache() - Starts");
        loadFromDbCache(repositoryParam);
        logger.info("initMemCache() - Ends");
    }

    /**
     * Load from db cache
     *
     * @param repositoryParam repository parameters
     */
    protected void loadFromDbCache(
            final RepositoryParam<?> repositoryParam) {
        logger.info("loadFromDbCache() - starts");
        // Capacities of 1 reflect one expected DEPLOYING and one expected DEPLOYED record; the
        // lists still grow if more come back.
        final List<ObjectRevisionDbCache> deployingCaches = new ArrayList<>(1);
        final List<ObjectRevisionDbCache> deployedCaches = new ArrayList<>(1);
        final List<ObjectRevisionDbCache> historicCaches = new ArrayList<>();

        // Sorts the stored records into the three lists by state; the null list and -1 cutoff go
        // with the note that nothing is purged here, unlike postDeploymentComplete, which passes a
        // real cutoff and a list.
        readAndPurgeDbCaches(
                ObjectRevisionDbCache.class,
                deployingCaches,
                deployedCaches,
                historicCaches,
                null,      // do not purge old historic caches here
                -1L,
                repositoryParam);

        loadFromDbCacheObjects(deployingCaches, deployedCaches, historicCaches);
        logger.info("loadFromDbCache() - ends");
    }

    /** Load from db caches into mem cache. */
    private void loadFromDbCacheObjects(
            final List<ObjectRevisionDbCache> deployingCaches,
            final List<ObjectRevisionDbCache> deployedCaches,
            final List<ObjectRevisionDbCache> historicCaches) {
        logger.info("loadFromDbCacheObjects() - starts");

        // Built in a local map and assigned to the field only when complete, so the field always
        // points at a fully built map rather than one still being filled.
        final Map<String, String> revisionMap = new HashMap<>();

        // Order matters: each later put overwrites an earlier one for the same revision id, so
        // DEPLOYED wins over DEPLOYING, which wins over HISTORIC; if revision 7 maps to UUID A in
        // a historic record and to B in the deployed record, the map ends with 7 -> B.
        final List<ObjectRevisionDbCache>[] cacheLists = new List[] {
                historicCaches, deployingCaches, deployedCaches };

        for (final List<ObjectRevisionDbCache> caches : cacheLists) {
            for (final ObjectRevisionDbCache dbCache : caches) {
                final Map<String, String> map = dbCache.getRevisionToUuidMap();
                for (final String key : map.keySet()) {
                    revisionMap.put(key, map.get(key));
                }
            }
        }

        // update mem cache
        objectRevisionIdToUuidMap = revisionMap;

        logger.info("loadFromDbCacheObjects() - ends");
    }

    @Override
    public void postDataExport(
            final String sqliteFile,
            final RepositoryParam<?> repositoryParam) {
        logger.info("postDataExport() - starts");

        Map<String, String> entries;

        try {
            // If the SQLite query fails, the method logs and returns before touching any record,
            // so this export gets no DEPLOYING record and a later successful
            // postDeploymentComplete logs that none was found.
            entries = querySqliteFile(sqliteFile);
        } catch (final SQLException e) {
            logger.error("Got exception: ", e);
            return;
        }

        // match old cache states: Any DEPLOYING cache should be HISTORIC at this point before
        // creating a new one.
        final Collection<ObjectRevisionDbCache> deployingCaches = managementEntityRepository.
                getAllByPropertyValues(
                        ObjectRevisionDbCache.class,
                        "state",
                        new DbCacheState[] { DbCacheState.DEPLOYING },
                        repositoryParam);
        // Any leftover DEPLOYING records are demoted to HISTORIC and stamped with the current
        // time, so the record created below is the only DEPLOYING one this method leaves behind; a
        // null or empty result skips this step.
        if (deployingCaches != null && deployingCaches.size() > 0) {
            logger.warn(
                    "Number of ObjectRevisionDbCache in DEPLOYING state before creating a new DEPLOYING cache: "
                        + deployingCaches.size());

            for (final ObjectRevisionDbCache deployingCache : deployingCaches) {
                deployingCache.setState(DbCacheState.HISTORIC);
                deployingCache.setTimestamp(new Date().getTime());
                managementEntityRepository.update(
                        ObjectRevisionDbCache.class, deployingCache, repositoryParam);
            }
        }

        // create a new cache in DEPLOYING state
        final ObjectRevisionDbCache newCache = new ObjectRevisionDbCache();
        // The new record holds the full revision to UUID map from the export, possibly empty;
        // postDeploymentSuccess deletes it instead of promoting it when isEmpty reports true.
        newCache.setState(DbCacheState.DEPLOYING);
        newCache.setTimestamp(new Date().getTime());
        newCache.setRevisionToUuidMap(entries);

        // Only the stored record changes here; the in-memory map is not rebuilt until the
        // deployment completes.
        managementEntityRepository.create(
                ObjectRevisionDbCache.class, newCache, repositoryParam);
        logger.info("postDataExport() - ends");
    }

    /** produce revision ID -> UUID map */
    private Map<String, String> querySqliteFile(
            final String sqliteFile)
            throws SQLException {
        logger.info("QuerySqliteFile() - starts, sqliteFile=" + sqliteFile);

        // The connection is opened before the try, so a failure in connect propagates without
        // running the finally block.
        final Connection connection = sqliteConnectionHandler.connect(sqliteFile);
        Statement statement = null;

        final Map<String, String> entries = new HashMap<>();
        try {
            connection.setAutoCommit(true);

            final String sql = getSqliteQueryStr();
            statement = connection.createStatement();
            final ResultSet rs = statement.executeQuery(sql);

            // Only the revision and uuid columns are read; if two rows share a revision id, the
            // later row's UUID wins.
            while (rs.next()) {
                final String uuid = rs.getString("r_uuid");
                final String revisionId = rs.getString("r_revision");
                final String formalizedUuid = UUIDUtils.fromSqliteUuidString(uuid);
                entries.put(revisionId, formalizedUuid);
            }

        } finally {
            // The nested finally closes the connection even when closing the statement throws;
            // under JDBC, closing the statement also closes its ResultSet.
            try {
                if (statement != null) {
                    statement.close();
                }
            } finally {
                connection.close();
            }
        }

        logger.info("QuerySqliteFile() - ends, number of entries found: " + entries.size());
        return entries;
    }

    /**
     * Runs after each deployment: it re-reads the records by state, passing a cutoff for historic
     * records, then hands the lists and one shared timestamp to the success or failure path.
     */
    @Override
    public void postDeploymentComplete(
            final DeploymentInfo deploymentInfo,
            final boolean isSuccess,
            final RepositoryParam<?> repositoryParam) {
        logger.info("postDeploymentComplete() - starts, isSuccess=" + isSuccess);

        final Date now = new Date();
        // The cutoff is the current time minus the retention window; it goes to
        // readAndPurgeDbCaches together with deletedHistoricCaches, the pair that start-up loading
        // passes as null and -1.
        final long cutOffTime = now.getTime() - getHistoricRevisionIdRetentionMilliseconds();

        final List<ObjectRevisionDbCache> deployingCaches = new ArrayList<>(1);
        final List<ObjectRevisionDbCache> deployedCaches = new ArrayList<>(1);
        final List<ObjectRevisionDbCache> historicCaches = new ArrayList<>();
        final List<ObjectRevisionDbCache> deletedHistoricCaches = new ArrayList<>();

        readAndPurgeDbCaches(
                ObjectRevisionDbCache.class,
                deployingCaches,
                deployedCaches,
                historicCaches,
                deletedHistoricCaches,
                cutOffTime,
                repositoryParam);

        if (isSuccess) {
            postDeploymentSuccess(
                    repositoryParam, deployingCaches, deployedCaches, historicCaches, now);
        } else {
            postDeploymentFailure(
                    repositoryParam, deployingCaches, deployedCaches, historicCaches, now);
        }

        logger.info("postDeploymentComplete() - ends, isSuccess=" + isSuccess);
    }

    /**
     * Change states of all caches using the deployment success result.
     *
     * @param repositoryParam
     * @param deployingCaches
     * @param deployedCaches
     * @param historicCaches
     * @param now
     */
    private void postDeploymentSuccess(
            final RepositoryParam<?> repositoryParam,
            final List<ObjectRevisionDbCache> deployingCaches,
            final List<ObjectRevisionDbCache> deployedCaches,
            final List<ObjectRevisionDbCache> historicCaches,
            final Date now) {
        logger.info("postDeploymentSuccess() - starts");

        // change all DEPLOYED caches to HISTORIC
        for (final ObjectRevisionDbCache deployedCache : deployedCaches) {
            // Runs first: the record that was live until now becomes HISTORIC, timestamped now,
            // before a newer one is promoted.
            logger.info("Setting current DEPLOYED ObjectRevisionDbCache to HISTORIC state, uuid={}",
                    deployedCache.getUuid());

            deployedCache.setState(DbCacheState.HISTORIC);
            deployedCache.setTimestamp(now.getTime());

            managementEntityRepository.update(ObjectRevisionDbCache.class,
                    deployedCache, repositoryParam);
        }

        // Find the youngest DEPLOYING cache and set it to DEPLOYED
        ObjectRevisionDbCache youngestDeployingCache =
                removeYougestDbCache(deployingCaches);
        // Three outcomes: with no DEPLOYING record there is only a log entry and the map is still
        // rebuilt from the rest; an empty record is deleted and nulled so it is not added to the
        // new DEPLOYED list; a non-empty record is promoted to DEPLOYED.
        if (youngestDeployingCache == null) {
            // unexpected
            logger.error("Failed to find any ObjectRevisionDbCache in DEPLOYING state");
        } else if (youngestDeployingCache.isEmpty()) {
            logger.info("The current DEPLOYING ObjectRevisionDbCache is empty, deleting it, uuid={}",
                    youngestDeployingCache.getUuid());
            managementEntityRepository.delete(
                    ObjectRevisionDbCache.class, youngestDeployingCache.getUuid(), repositoryParam);
            youngestDeployingCache = null;
        } else {
            logger.info("Changing the current DEPLOYING ObjectRevisionDbCache to DEPLOYED state, uuid={}",
                    youngestDeployingCache.getUuid());

            youngestDeployingCache.setState(DbCacheState.DEPLOYED);
            youngestDeployingCache.setTimestamp(now.getTime());
            managementEntityRepository.update(
                    ObjectRevisionDbCache.class, youngestDeployingCache, repositoryParam);
        }

        // change remaining DEPLOYING caches to HISTORIC or delete them if they are empty
        for (final ObjectRevisionDbCache otherDeployingCache : deployingCaches) {
            // Leftover older DEPLOYING records are deleted when empty and otherwise kept as
            // HISTORIC.
            if (otherDeployingCache.isEmpty()) {
                logger.info("Remaining older DEPLOYING ObjectRevisionDbCache is empty, deleting it, uuid={}",
                        otherDeployingCache.getUuid());
                managementEntityRepository.delete(
                        ObjectRevisionDbCache.class, otherDeployingCache.getUuid(), repositoryParam);
            } else {
                logger.warn("Setting remaining older DEPLOYING ObjectRevisionDbCache to HISTORIC state, uuid={}",
                        otherDeployingCache.getUuid());

                otherDeployingCache.setState(DbCacheState.HISTORIC);
                otherDeployingCache.setTimestamp(now.getTime());
                managementEntityRepository.update(
                        ObjectRevisionDbCache.class, otherDeployingCache, repositoryParam);
            }
        }

        // sync mem cache:
        final List<ObjectRevisionDbCache> newDeployingCaches = new ArrayList<>(0);
        // The map is rebuilt from the states after the updates: nothing in DEPLOYING, the promoted
        // record as DEPLOYED, and both the earlier HISTORIC records and the records just demoted
        // from DEPLOYED as HISTORIC.
        final List<ObjectRevisionDbCache> newDeployedCaches = new ArrayList<>(1);
        if (youngestDeployingCache != null) {
            newDeployedCaches.add(youngestDeployingCache);
        }
        final List<ObjectRevisionDbCache> newHistoricCaches =
                new ArrayList<>(historicCaches.size() + deployingCaches.size());
        newHistoricCaches.addAll(historicCaches);
        newHistoricCaches.addAll(deployedCaches);

        loadFromDbCacheObjects(newDeployingCaches, newDeployedCaches, newHistoricCaches);
        logger.info("postDeploymentSuccess() - ends");
    }

    /**
     * Change states of all caches using the deployment failure result.
     *
     * @param repositoryParam
     * @param deployingCaches
     * @param deployedCaches
     * @param historicCaches
     * @param now
     */
    private void postDeploymentFailure(
            final RepositoryParam<?> repositoryParam,
            final List<ObjectRevisionDbCache> deployingCaches,
            final List<ObjectRevisionDbCache> deployedCaches,
            final List<ObjectRevisionDbCache> historicCaches,
            final Date now) {
        logger.info("postDeploymentFailure() - starts");

        // Find the youngest DEPLOYING cache delete it
        final ObjectRevisionDbCache youngestDeployingCache =
                removeYougestDbCache(deployingCaches);
        // On failure the youngest DEPLOYING record is deleted whether or not it is empty, and the
        // existing DEPLOYED record is left as it is.
        if (youngestDeployingCache == null) {
            // unexpected
            logger.error("Failed to find any ObjectRevisionDbCache in DEPLOYING state");
        } else {
            // delete the youngest DEPLOYING cache
            logger.info("Deleting most recent DEPLOYING ObjectRevisionDbCache, uuid={}",
                    youngestDeployingCache.getUuid());
            managementEntityRepository.delete(
                    ObjectRevisionDbCache.class, youngestDeployingCache.getUuid(), repositoryParam);
        }

        // change remaining DEPLOYING caches to HISTORIC or delete them if they are empty
        for (final ObjectRevisionDbCache otherDeployingCache : deployingCaches) {
            // Leftovers are handled as in the success path, except that each one gets its own new
            // timestamp instead of the shared one.
            if (otherDeployingCache.isEmpty()) {
                logger.info("Remaining older DEPLOYING ObjectRevisionDbCache is empty, deleting it, uuid={}",
                        otherDeployingCache.getUuid());
                managementEntityRepository.delete(
                        ObjectRevisionDbCache.class, otherDeployingCache.getUuid(), repositoryParam);
            } else {
                logger.warn("Setting remaining older DEPLOYING ObjectRevisionDbCache to HISTORIC state");
                otherDeployingCache.setState(DbCacheState.HISTORIC);
                otherDeployingCache.setTimestamp(new Date().getTime());
                managementEntityRepository.update(
                        ObjectRevisionDbCache.class, otherDeployingCache, repositoryParam);
            }
        }

        // The in-memory map is not rebuilt on failure, so it keeps what the last load or
        // successful deployment produced.
        logger.info("postDeploymentFailure() - ends");
    }
}
