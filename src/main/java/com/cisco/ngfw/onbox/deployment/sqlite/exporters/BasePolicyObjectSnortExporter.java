/*
 * Writes config entities as JSON rows into SQLite tables and deletes them again. An entity whose
 * class extends PolicyBase goes to the policies table; any other goes to the objects table. On
 * every population pass, policies also get a row in the revisions table holding a fresh time-based
 * revision string. Subclasses supply the EOData class and may override the name, description or
 * authority columns. The URL reputation helpers rewrite matchers in place, using a
 * name-to-reputation map loaded from the context on first use and kept on the exporter instance.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.jdbc.DbOperations;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.BaseDbOperations;
import com.cisco.ngfw.onbox.deploy.sqlite.exporters.PolicyExporterBase;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.Network;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.PolicyBase;
import com.cisco.ngfw.onbox.models.URLCategoryMatcher;
import com.cisco.ngfw.onbox.models.URLReputation;
import com.cisco.ngfw.onbox.ngfw.utils.ConfigEntityReferenceResolver;
import com.cisco.ngfw.onbox.utils.SpringProfilesUtil;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.parboiled.common.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Exports policies and objects into the snort sqlite tables.
 */
public abstract class BasePolicyObjectSnortExporter<T extends ConfigEntity> extends NetworkBasedSnortExporter<T> {
    private static Logger logger = LoggerFactory.getLogger(BasePolicyObjectSnortExporter.class);
    /**
     * Cache of URL reputations keyed by exact name. It is filled from the first context that needs
     * it and not reloaded while non-empty, so later contexts reuse it.
     */
    private Map<String, URLReputation> reputationNameMapping = new HashMap<>();
    private final static String UNKNOWN = "Unknown";
    private final static String ANY_EXCEPT_UNKNOWN = "AnyExceptUnknown";
    /**
     * Suffix added to an existing reputation name, e.g. a reputation named R is looked up as
     * RAndUnknown.
     */
    private final static String AND_UNKNOWN = "AndUnknown";

    // Table names
    public static final String POLICIES_TABLE = "policies";
    public static final String OBJECTS_TABLE = "objects";
    public static final String REVISIONS_TABLE = "revisions";
    public static final String POLICY_OBJECT_MAP = "policy_object_map";
    public static final String POLICY_OBJECT_INFO = "policy_object_info";

    // Statements
    private static final String POLICY_INSERT_STATEMENT = "INSERT OR REPLACE INTO %s (uuid, last_changed, name, description, type, data, modified, md5sum, authority) VALUES(?,?,?,?,?,?,?,?,?)";
    /**
     * Both insert statements are identical; %s is the table name and the nine placeholders are
     * bound in this order by insertEOData. In SQLite, INSERT OR REPLACE overwrites a row that
     * collides on a unique key instead of failing.
     */
    private static final String OBJECT_INSERT_STATEMENT = "INSERT OR REPLACE INTO %s (uuid, last_changed, name, description, type, data, modified, md5sum, authority) VALUES(?,?,?,?,?,?,?,?,?)";
    private static final String INSERT_INTO_REVISIONS_TABLE_STATEMENT = "INSERT OR REPLACE INTO %s (uuid, revision) values (?,?)";
    private static final String DELETE_BY_UUID_STATEMENT = "DELETE FROM %s WHERE uuid = ?";
    /**
     * The left join keeps every map row for the given policies even when no info row matches;
     * java_type, eo_type and data are then null. NamedParameterJdbcTemplate expands the :uuids
     * list into the IN clause.
     */
    private static final String SELECT_OBJECT_INFO_STATEMENT = "SELECT m.object_uuid AS object_uuid, i.java_type AS java_type, i.eo_type AS eo_type, i.data AS data " +
            "FROM %s m LEFT JOIN %s i ON m.object_uuid = i.uuid WHERE m.policy_uuid IN (:uuids)";

    /**
     * Each column value comes from an overridable getter, so a subclass changes one column by
     * overriding that getter rather than this method.
     */
    protected void insertEOData(T configEntity, String jsonData, BaseDbOperations baseDbOperations) throws DataAccessException {
        Class<?> configEntityClass = configEntity.getClass();
        logger.debug(configEntityClass.getSimpleName() + " exporting json = " + jsonData);
        final JdbcTemplate jdbcTemplate = baseDbOperations.getTemplate();
        jdbcTemplate.update(getStatementToInsert(configEntityClass), ps -> {
            ps.setString(1, getUuidForExport(configEntity));
            ps.setLong(2, getLastChangedTime(configEntity));
            ps.setString(3, getName(configEntity));
            ps.setString(4, getDescription(configEntity));
            ps.setString(5, getEoType(configEntity));
            ps.setString(6, jsonData);
            ps.setString(7, getModified(configEntity));
            ps.setString(8, getMd5Sum(configEntity));
            ps.setString(9, getAuthority());
        });
    }

    /**
     * Defaults to the local authority; subclasses may return a fixed value instead.
     */
    protected String getAuthority() {
        return SpringProfilesUtil.getLocalAuthority();
    }

    /**
     * Policies are removed from both the policies and revisions tables, other entities only from
     * objects.
     */
    protected void removeEOData(String entityUUID, Class configEntityClass, BaseDbOperations baseDbOperations) throws DataAccessException {
        if (isPolicy(configEntityClass)) {
            removePolicyEOData(entityUUID, baseDbOperations);
        } else {
            removeObjectEOData(entityUUID, baseDbOperations);
        }
    }

    /**
     * Returns one ObjectInfo per policy-to-object mapping row whose policy uuid is in rootUuids.
     * Uuids are converted to the SQLite string form for the query and back when read.
     */
    List<PolicyExporterBase.ObjectInfo> queryObjectMapTables(List<String> rootUuids, BaseDbOperations dbOperations) {
        final String sql = String.format(SELECT_OBJECT_INFO_STATEMENT, getDestinationTableNameFor(POLICY_OBJECT_MAP), getDestinationTableNameFor(POLICY_OBJECT_INFO));
        List<String> uuidsParam = rootUuids.stream().map(UUIDUtils::toStringForSqliteExport).collect(Collectors.toList());
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("uuids", uuidsParam);

        NamedParameterJdbcTemplate template = new NamedParameterJdbcTemplate(dbOperations.getTemplate());
        return template.query(sql, parameters, (rs, rowNum) -> {
            try {
                return new PolicyExporterBase.ObjectInfo(
                        UUIDUtils.fromSqliteUuidString(rs.getString("object_uuid")),
                        rs.getString("java_type"),
                        rs.getString("eo_type"),
                        rs.getString("data"));
            } catch (Throwable thrown) {
                // fromSqliteUuidString may throw a checked exception that the row mapper lambda
                // cannot declare; sneakyThrow rethrows it unwrapped.
                throw sneakyThrow(thrown);
            }
        });
    }

    /**
     * Resolve and retain a collection of entities implementing or being of type U.
     *
     * @param referenceType The type of entities we want to keep
     * @param networks      A collection of entities to resolve and map
     * @param context       The current DeltaGenContext
     * @return A {@code<U>} filled SortedSet
     */
    protected <U> SortedSet<U> resolveNetworkReferences(Class<U> referenceType, final Set<? extends Network> networks, final DeltaGenContext context) {
        // The TreeSet has no comparator, so elements must be mutually Comparable or add throws
        // ClassCastException.
        final SortedSet<U> resultNetworks = new TreeSet<>();
        SortedSet<Network> resolvedNetworks = resolveNetworkReferences(networks, context);
        // Resolved entities that are not instances of referenceType are dropped.
        resolvedNetworks.stream()
                .filter(referenceType::isInstance)
                .map(referenceType::cast)
                .forEach(resultNetworks::add);
        return resultNetworks;
    }

    /**
     * Resolve and retain a collection of entities implementing or being of type U.
     *
     * @param referenceType The type of entities we want to keep
     * @param networkObjectGroup The networkObjectGroup to be resolved
     * @param context       The current DeltaGenContext
     * @return A {@code<U>} filled SortedSet
     */
    protected <U> SortedSet<U> resolveNetworkReferences(Class<U> referenceType, final NetworkObjectGroup networkObjectGroup, final DeltaGenContext context) {
        SortedSet<U> resolvedNetworks = new TreeSet<>();
        ConfigEntityReferenceResolver referenceResolver = getReferenceResolver(context);
        // The group itself is resolved first through the reference resolver, then expanded like
        // any other network set.
        NetworkObjectGroup resolvedGroup = referenceResolver.resolveReferencedEntity(networkObjectGroup);
        resolveNetworkReferences(Collections.singleton(resolvedGroup), context).stream()
                .filter(referenceType::isInstance)
                .map(referenceType::cast)
                .forEach(resolvedNetworks::add);
        return resolvedNetworks;
    }


    /**
     * Rewrites the matcher's reputation in place; a matcher with no URL category is left alone. A
     * null reputation becomes Unknown when unknown URLs are included and AnyExceptUnknown
     * otherwise. An existing reputation named R becomes RAndUnknown only when unknown URLs are
     * included, and is kept otherwise.
     */
    protected void updateURLReputation(URLCategoryMatcher urlCategoryMatcher,
                                       DeltaGenContext context) {
        Optional.of(urlCategoryMatcher)
                .filter(urlCatMatcher -> urlCategoryMatcher.getUrlCategory() != null)
                .ifPresent(matcher -> {
                    if (matcher.getUrlReputation() == null) {
                        if (matcher.getIncludeUnknownUrlReputation()) {
                            matcher.setUrlReputation(getEquivalentReputation(context, UNKNOWN));
                            // Returning here stops the AndUnknown branch below from renaming the
                            // reputation just set.
                            return;
                        }
                        matcher.setUrlReputation(getEquivalentReputation(context, ANY_EXCEPT_UNKNOWN));
                        return;
                    }
                    if (matcher.getIncludeUnknownUrlReputation()) {
                        final String name = matcher.getUrlReputation().getName();
                        matcher.setUrlReputation(getEquivalentReputation(context, name + AND_UNKNOWN));
                    }

                });
    }

    /**
     * Collectors.toMap throws IllegalStateException if two reputations share a name; the new map
     * replaces the field as a whole.
     */
    private void populateURLReputationMaps(DeltaGenContext context) {
        EntityList<URLReputation> entityList = context.fetchAllEntitiesOfType(URLReputation.class);
        reputationNameMapping = entityList.getEntities()
                .stream()
                .collect(Collectors.toMap(URLReputation::getName, urlReputation -> urlReputation));
    }

    private Map<String, URLReputation> getNameReputationMap(DeltaGenContext context) {
        // An empty map, including one built from an empty entity list, triggers a reload, so the
        // fetch repeats on each lookup while no reputations exist.
        if (reputationNameMapping.isEmpty()) {
            logger.info("Name Reputation Map is empty. Populating it for the first time.");
            populateURLReputationMaps(context);
        }
        return reputationNameMapping;
    }

    /**
     * Looks up the reputation by exact name in the cached map.
     */
    private URLReputation getEquivalentReputation(DeltaGenContext context, String name) {
        return getNameReputationMap(context).get(name);
    }

    /**
     * Only policy classes get a revision row here; other entities are skipped.
     */
    @Override
    public void alwaysExecuteWhenPopulating(T entity, BaseDbOperations baseDbOperations,
                                            DeltaGenContext context) throws DataAccessException {
        if (isPolicy(entity.getClass())) {
            exportPolicyRevision(entity, baseDbOperations, context);
        }
    }

    /**
     * Write the policy-specific revision number for a given policy.
     */
    public void exportPolicyRevision(@NotNull T policy, BaseDbOperations dbOperations, DeltaGenContext context) throws DataAccessException {
        final JdbcTemplate jdbcTemplate = dbOperations.getTemplate();
        // The revision row is written before updateSnortDeploymentFlags is called with true; if
        // the update throws DataAccessException, that call is never reached.
        jdbcTemplate.update(
                resolveTableName(INSERT_INTO_REVISIONS_TABLE_STATEMENT, REVISIONS_TABLE),
                new Object[]{UUIDUtils.toStringForSqliteExport(policy.getUuid()), generateRevisionString()});
        updateSnortDeploymentFlags(policy, true, context);
    }

    /**
     * Builds a revision ID of 24 reserved zero characters followed by 8 hex characters
     * taken from the lower 32 bits of the current time.
     */
    protected String generateRevisionString() {
        // Example: if the low 32 bits of now are 0x12AB34CD, the result is 24 zeros followed by
        // 12ab34cd, 32 characters in all. Since only 32 bits of milliseconds are kept, values
        // repeat about every 49.7 days.
        long now = System.currentTimeMillis();

        byte[] bytes = new byte[4];
        // The masks take bits 24-31, 16-23, 8-15 and 0-7, high byte first.
        bytes[0] = (byte) ((now & 0x000000FF000000L) >> 24);
        bytes[1] = (byte) ((now & 0x0000000000FF0000L) >> 16);
        bytes[2] = (byte) ((now & 0x0000000000000FF00L) >> 8);
        bytes[3] = (byte) (now & 0x0000000000000000FFL);

        StringBuilder result = new StringBuilder();

        result.append(StringUtils.repeat('0', 24));

        for (byte b : bytes) {
            // %02x prints a negative byte as its unsigned value, so 0xAB appears as ab.
            result.append(String.format("%02x", b));
        }

        return result.toString();
    }


    /**
     * Remove the data associated to a policy.
     *
     * @param entityUUID    the uuid of the invalidated Policy
     * @param dbOperations  the dbOperation
     */
    private void removePolicyEOData(final String entityUUID, DbOperations dbOperations) {
        // entityUUID is bound unchanged, so it must match the string stored at insert time for a
        // row to be deleted.
        final JdbcTemplate jdbcTemplate = dbOperations.getTemplate();
        String deleteFromPoliciesQuery = resolveTableName(DELETE_BY_UUID_STATEMENT, POLICIES_TABLE);
        jdbcTemplate.update(
                deleteFromPoliciesQuery,
                new Object[]{entityUUID});
        // The revision row written by exportPolicyRevision goes together with the policy row.
        String deleteFromRevisionsQuery = resolveTableName(DELETE_BY_UUID_STATEMENT, REVISIONS_TABLE);
        jdbcTemplate.update(
                deleteFromRevisionsQuery,
                new Object[]{entityUUID});

    }

    private void removeObjectEOData(final String entityUUID,
                                          DbOperations dbOperations) {
        final JdbcTemplate jdbcTemplate = dbOperations.getTemplate();
        String deleteFromObjectsQuery = resolveTableName(DELETE_BY_UUID_STATEMENT, OBJECTS_TABLE);
        jdbcTemplate.update(
                deleteFromObjectsQuery,
                new Object[]{entityUUID});
    }

    /**
     * Uses the same split as removeEOData: PolicyBase subclasses go to policies, everything else
     * to objects.
     */
    private String getStatementToInsert(Class<?> configEntityClass) {
        return isPolicy(configEntityClass) ?
                resolveTableName(POLICY_INSERT_STATEMENT, POLICIES_TABLE)
                : resolveTableName(OBJECT_INSERT_STATEMENT, OBJECTS_TABLE);
    }

    protected boolean isPolicy(Class configEntityClass) {
        return PolicyBase.class.isAssignableFrom(configEntityClass);
    }

    /**
     * Fills the single %s in statement with the destination name for tableName.
     */
    protected String resolveTableName(String statement, String tableName) {
        return String.format(statement, getDestinationTableNameFor(tableName));
    }

    // Rethrows any throwable unchecked, keeping its original type
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast to E is erased at runtime, so nothing is checked. The declared RuntimeException
        // is never returned; it only lets callers write throw sneakyThrow(x).
        throw (E) thrown;
    }
}
