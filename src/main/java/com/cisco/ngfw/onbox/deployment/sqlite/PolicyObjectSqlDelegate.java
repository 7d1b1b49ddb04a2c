/*
 * Static SQL helpers for the policy_object_map and policy_object_info tables, each using a
 * JdbcTemplate supplied by the caller. Every UUID is passed through
 * UUIDUtils.toStringForSqliteExport before binding, so callers pass UUIDs in their usual form. The
 * list variants split their input into chunks of at most 500 and issue one statement per chunk,
 * with one placeholder per bound value. Inserts use REPLACE INTO, so a row that clashes with a
 * unique key replaces the old row instead of raising an error.
 */
package com.cisco.ngfw.onbox.deployment.sqlite;

import com.cisco.ngfw.onbox.deployment.sqlite.policyobjectmap.PolicyObjectSnortDataConverter;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.utils.UUIDUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class PolicyObjectSqlDelegate {
    private static final Logger LOGGER = LoggerFactory.getLogger(PolicyObjectSqlDelegate.class);

    /**
     * Caps the values per statement; the batch insert binds two parameters per row, so one chunk
     * there binds up to 1000 parameters.
     */
    private static final int MAX_NUMBER_OF_MAPPINGS_TO_QUERY_SIMULTANEOUSLY = 500;

    private static final String INSERT_INTO_POLICY_OBJECT_INFO = "REPLACE INTO policy_object_info (uuid, java_type, eo_type, data) VALUES (?, ?, ?, ?)";
    private static final String REPLACE_INTO_POLICY_OBJECT_MAP = "REPLACE INTO policy_object_map (policy_uuid, object_uuid) VALUES (?,?)";
    private static final String REPLACE_INTO_POLICY_OBJECT_MAP_BATCH = "REPLACE INTO policy_object_map (policy_uuid, object_uuid) VALUES %s";
    private static final String REMOVE_FROM_POLICY_OBJECT_INFO = "DELETE FROM policy_object_info WHERE uuid = ?";
    private static final String REMOVE_FROM_POLICY_OBJECT_MAP = "DELETE FROM policy_object_map WHERE policy_uuid = ?";
    private static final String REMOVE_FROM_POLICY_OBJECT_MAP_BATCH = "DELETE FROM policy_object_map WHERE policy_uuid IN (%s)";
    private static final String SELECT_POLICY_OBJECT_MAP = "SELECT object_uuid from policy_object_map WHERE policy_uuid IN (%s)";

    /**
     * Returns the distinct object_uuid values across all chunks, as stored in the table. An empty
     * input produces no chunks, no query and an empty set. Example: 1200 UUIDs run three queries
     * of 500, 500 and 200.
     */
    public static Set<String> selectObjectUuids(List<String> policyUuids,
                                                JdbcTemplate template) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        List<List<String>> partitionedList = Lists.partition(policyUuids, MAX_NUMBER_OF_MAPPINGS_TO_QUERY_SIMULTANEOUSLY);
        Set<String> objectUuids = new HashSet<>();
        partitionedList.forEach(uuidsToSelect -> {
            // Example: a chunk of three UUIDs gives "?, ?, ?", which makes the query end in IN (?,
            // ?, ?).
            String inClauseSql = Joiner.on(", ").join(Collections.nCopies(uuidsToSelect.size(), "?"));
            String selectQuerySql = String.format(SELECT_POLICY_OBJECT_MAP, inClauseSql);
            Object[] queryParams = uuidsToSelect.stream()
                    .map(UUIDUtils::toStringForSqliteExport)
                    .toArray();

            objectUuids.addAll(template.queryForList(selectQuerySql, queryParams, String.class));
        });
        LOGGER.info("Selection of {} object UUIDs took {} ms", objectUuids.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        return objectUuids;
    }

    /**
     * Deletes every mapping row of a single policy UUID through a PreparedStatement callback.
     */
    public static void removeFromPolicyObjectMap(String policyUuid, JdbcTemplate template) {
        template.execute(REMOVE_FROM_POLICY_OBJECT_MAP, (PreparedStatement ps) -> {
            ps.setString(1, UUIDUtils.toStringForSqliteExport(policyUuid));
            return ps.execute();
        });
    }

    /**
     * The logged count is the number of input UUIDs, not the number of rows deleted.
     */
    public static void removeFromPolicyObjectMap(List<String> policyUuids, JdbcTemplate template) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        List<List<String>> partitionedList = Lists.partition(policyUuids, MAX_NUMBER_OF_MAPPINGS_TO_QUERY_SIMULTANEOUSLY);
        partitionedList.forEach(uuidsToRemove -> {
            String inClauseSql = Joiner.on(", ").join(Collections.nCopies(uuidsToRemove.size(), "?"));
            String updateQuerySql = String.format(REMOVE_FROM_POLICY_OBJECT_MAP_BATCH, inClauseSql);
            Object[] queryParams = uuidsToRemove.stream()
                    .map(UUIDUtils::toStringForSqliteExport)
                    .toArray();

            template.update(updateQuerySql, queryParams);
        });
        LOGGER.info("Batch remove of {} records took {} ms", policyUuids.size(),
                stopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * Inserts or replaces a single (policy, object) pair.
     */
    public static void insertToPolicyObjectMap(String policyUuid, String objectUuid, JdbcTemplate template) {
        template.update(REPLACE_INTO_POLICY_OBJECT_MAP, (PreparedStatement ps) -> {
            ps.setString(1, UUIDUtils.toStringForSqliteExport(policyUuid));
            ps.setString(2, UUIDUtils.toStringForSqliteExport(objectUuid));
        });
    }

    /**
     * All rows in a call share the same policy UUID. Example: objects [O1, O2] give "(?, ?), (?,
     * ?)" bound to [P, O1, P, O2]. An empty list issues no statement.
     */
    public static void insertToPolicyObjectMap(String policyUuid, List<String> objectUuids, JdbcTemplate template) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        List<List<String>> partitionedList = Lists.partition(objectUuids, MAX_NUMBER_OF_MAPPINGS_TO_QUERY_SIMULTANEOUSLY);
        partitionedList.forEach(uuidsToInsert -> {
            String valuesClauseSql = Joiner.on(", ").join(Collections.nCopies(uuidsToInsert.size(), "(?, ?)"));
            String replaceQuerySql = String.format(REPLACE_INTO_POLICY_OBJECT_MAP_BATCH, valuesClauseSql);
            Object[] queryParams = uuidsToInsert.stream()
                    .flatMap(uuid -> Stream.of(UUIDUtils.toStringForSqliteExport(policyUuid), UUIDUtils.toStringForSqliteExport(uuid)))
                    .toArray();

            template.update(replaceQuerySql, queryParams);
        });
        LOGGER.info("Batch insert of {} records took {} ms", objectUuids.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * Deletes the info row keyed by the given UUID.
     */
    public static void removeFromPolicyObjectInfo(String entityUuid, JdbcTemplate jdbcTemplate) {
        jdbcTemplate.execute(REMOVE_FROM_POLICY_OBJECT_INFO,
                (PreparedStatement ps) -> {
                    ps.setString(1, UUIDUtils.toStringForSqliteExport(entityUuid));
                    return ps.execute();
                });
    }

    /**
     * The row is keyed by the objectUuid argument, not by the entity's own UUID. It stores the
     * entity's simple class name, its EO type and the data produced by
     * PolicyObjectSnortDataConverter.
     */
    public static <T extends ConfigEntity> void insertToPolicyObjectInfo(T entity, String objectUuid,
                                                                         JdbcTemplate jdbcTemplate) {
        jdbcTemplate.update(INSERT_INTO_POLICY_OBJECT_INFO,
                (PreparedStatement ps) -> {
                    ps.setString(1, UUIDUtils.toStringForSqliteExport(objectUuid));
                    ps.setString(2, entity.getClass().getSimpleName());
                    ps.setString(3, entity.getEoType());
                    ps.setString(4, PolicyObjectSnortDataConverter.convert(entity));
                });
    }
}
