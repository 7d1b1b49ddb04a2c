/*
 * Reads ISE-sourced security group tag rows from the security_group table over JDBC connections
 * taken from the injected supplier. The paged lookup builds a SELECT from the filter criteria or a
 * single ISE uuid, an optional sort, and LIMIT/OFFSET. It maps the rows to SecurityGroupTag
 * objects and then runs a COUNT query that uses the same filters. Three set-based methods check
 * caller-supplied SecurityGroupTagEntry sets against non-deleted or deleted rows. They build one
 * placeholder group per entry, bind the entries in iteration order and map the rows back into
 * SecurityGroupTagEntry sets.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterUtils;
import com.cisco.ngfw.onbox.external.data.SqlConnectionSupplier;
import com.cisco.ngfw.onbox.models.OperationalEntity;
import com.cisco.ngfw.onbox.models.SecurityGroupTag;
import com.cisco.ngfw.onbox.models.SecurityGroupTagEntry;
import com.cisco.ngfw.utils.UUIDUtils;
import com.hazelcast.util.CollectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class is responsible for retrieval of data related to SecurityGroupTag(SGT)s.
 */
@Service
public class SecurityGroupTagEntityService {

    /**
     * Source of every connection used here; each public method opens its own connection and closes
     * it when its try block ends.
     */
    @Autowired
    private SqlConnectionSupplier sqlConnProvider;

    private Logger logger = LoggerFactory.getLogger(SecurityGroupTagEntityService.class);

    /**
     * Page size used when the caller passes no limit; a limit of 0 instead means no limit (see
     * prepareAndExecuteSGTQuery).
     */
    private static final Long DEFAULT_LIMIT = 10L; /* default to number of rows returned */;
    private static final Long DEFAULT_OFFSET = 0L; /* default to start of returning data. */

    // Select query constants.
    private static final String GET_QUERY = "SELECT id, ise_uuid, name, description, tag, deleted, tag_type " ;
    // Total sgt's count query.
    private static final String GET_TOTAL_USERS_COUNT = "SELECT COUNT(id) as total ";
    // from clause
    private static final String FROM_CLAUSE = "FROM security_group WHERE tag_type='ise'"; /* Get only ISE source tag information*/

    // Query for getting non-deleted security group tag(sgt) details of ISE source.
    private static final String GET_NOT_DELETED_ISE_TAGS = "SELECT ise_uuid, tag, name FROM security_group WHERE deleted=0 AND tag_type='ise'";
     // Query for getting deleted security group tag details of ISE source.
    private static final String GET_DELETED_ISE_TAGS = "SELECT ise_uuid, tag, name FROM security_group WHERE deleted=1 AND tag_type='ise'";

    /**
     * Fetch all security group tags based on the criteria {@link FilterCriteria}
     * 
     * @param sortBy
     * @param skip
     * @param limit
     * @param filterCriteria
     * @return
     */
    @Transactional(readOnly = true)
    public <T extends OperationalEntity> EntityList<T> getAll(Collection<String> sortBy, Long skip, Long limit,
            List<FilterCriteria> filterCriteria) {
        // Passes no uuid, so only the filter criteria, sort and paging shape the query.
        return getSGTEntities(limit, skip, sortBy, filterCriteria, null);
    }

    /**
     * Fetch security group tag based on ISE uuid.
     * 
     * @param uuid - ISE uuid
     * @return entity list
     */
    @Transactional(readOnly = true)
    public <T extends OperationalEntity> EntityList<T> getInstance(String uuid) {
         // No limit is given, so the lookup still gets LIMIT 10 OFFSET 0 appended; filterCriteria
         // is null so the uuid branch is taken.
         return getSGTEntities(null, null, null, null, uuid);
    }

    /**
     * Runs the row query and then the count query on one connection and packs both into an
     * EntityList.
     */
    private <T extends OperationalEntity> EntityList<T> getSGTEntities(Long limit, Long skip, Collection<String> sortBy,
            List<FilterCriteria> filterCriteria, String uuid) {
        EntityList<T> entities = new EntityList<>();
        // The statement and rs resources are declared null, and try-with-resources skips null
        // resources on close, so only the connection is closed by this block.
        try (Connection connection = sqlConnProvider.getConnection();
                PreparedStatement statement = null;
                ResultSet rs = null;) {
            entities.setEntities(prepareAndExecuteSGTQuery(connection, rs, statement, limit, skip, sortBy,
                filterCriteria, uuid));
            // The count applies only the filter criteria, not the uuid, so a uuid lookup is
            // counted against all ISE rows matching no extra condition.
            entities.setCount(prepareAndExecuteSGTCount(connection, rs, statement, filterCriteria));
        } catch (SQLException sqlException) {
            // Return whatever has been fetched so far.
            logger.error("Error fetching SecurityGroupTags from mariadb: ", sqlException);
        }

        // After an SQLException the list holds whatever was set before the failure, for example
        // the entities without a count if only the count query failed.
        return entities;
    }

    /**
     * Placeholder positions are assigned as clauses are appended: first the filters or the uuid,
     * then limit, then offset. For example, two filters give filters at 1 and 2, limit at 3 and
     * offset at 4, while a uuid lookup gives uuid 1, limit 2, offset 3.
     */
    private <T> List<T> prepareAndExecuteSGTQuery(Connection connection, ResultSet rs, PreparedStatement statement,
            Long limit, Long offset, Collection<String> sortBy, List<FilterCriteria> filterCriteria, String uuid)
            throws SQLException {
        String constructedQuery = GET_QUERY + FROM_CLAUSE;
        // Next free JDBC parameter position; it starts at 1 because JDBC parameters are 1-based.
        Integer indexCounter = 1;
        Map<Object, Integer> index = new HashMap<>();

        if (filterCriteria != null) {
            for (FilterCriteria filterCriterion : filterCriteria) {

                // The operator string from FilterUtils is appended straight after the quoted
                // column name and supplies the placeholder that the criterion value binds to.
                String operator = FilterUtils.convertNeo4jOperatorToSQL(filterCriterion);
                // Append  conditions for the query.
                constructedQuery = constructedQuery.concat(" AND " + quoteIdentifier(filterCriterion.getKey()) + operator);

                // Criteria sharing a key overwrite each other here; the binding below walks the
                // criteria list by position rather than reading this map.
                index.put(filterCriterion.getKey(), indexCounter);

                indexCounter++;
            }
        } else if(uuid != null) {
            // Reached only when filterCriteria is null, so a uuid given together with filters is
            // ignored.
            constructedQuery = constructedQuery.concat(" AND ise_uuid= ?");
            index.put("ise_uuid", indexCounter);
            indexCounter++;
        }

        // sorting query.
        if (sortBy != null && sortBy.size() == 1) {
            // Only a single sort key is honoured; an empty collection or two or more keys leave
            // the result unordered.
            String sort = sortBy.iterator().next();

            // Matching ignores case, and the lowercased value is appended, so "Name" yields "
            // ORDER BY name"; any other key is dropped, which keeps raw caller text out of the
            // SQL.
            if (sort.toLowerCase().equals("name") || (sort.toLowerCase().equals("tag"))) {
                constructedQuery = constructedQuery.concat(" ORDER BY " + sort.toLowerCase());
            }
        }

        // limit query result till limit value.
        if (limit == null) {
            limit = DEFAULT_LIMIT;
        } else if (limit == 0L) {
            // A limit of 0 asks for every row, expressed as the largest LIMIT value.
            limit = Long.MAX_VALUE;
        }

        // LIMIT and OFFSET are always appended, so the index map is never empty by the time
        // binding starts.
        constructedQuery = constructedQuery.concat(" LIMIT ?");
        index.put("limit", indexCounter);
        indexCounter++;

        if (offset == null) {
            offset = DEFAULT_OFFSET;
        }

        constructedQuery = constructedQuery.concat(" OFFSET ?");
        index.put("offset", indexCounter);
        indexCounter++;

        // The statement is assigned to the parameter, not to the try-with-resources variable of
        // the caller.
        statement = connection.prepareStatement(constructedQuery);

        if (!index.isEmpty()) {
            // Filter values take positions 1..n, matching the order in which their conditions were
            // appended above.
            if (filterCriteria != null) {
                int filterSlot = 1;
                for (FilterCriteria filterCriterion : filterCriteria) {
                    String criterionValue = FilterUtils.convertCriterionValue(filterCriterion);
                    // Each criterion is bound at its own position, in the order the conditions
                    // were appended, so criteria sharing a key each get their own placeholder.
                    statement.setString(filterSlot++, criterionValue);
                }
            }

            if (index.containsKey("limit")) {
                statement.setLong(index.get("limit"), limit);
            }

            if (index.containsKey("offset")) {
                statement.setLong(index.get("offset"), offset);
            }
            // The uuid text is converted to bytes because the ise_uuid column is read back with
            // getBytes and decoded by UUIDUtils.toUuid.
            if (index.containsKey("ise_uuid")) {
                statement.setBytes(index.get("ise_uuid"), UUIDUtils.toUuidBytes(uuid));
             }
        }
        return executeAndGetSecurityGroupTags(rs, statement);
    }

    /**
     * Wraps a column name in backticks and doubles any backtick inside it, so a`b becomes `a``b`;
     * a null key becomes `null` through String.valueOf.
     */
    private static String quoteIdentifier(String identifier) {
        return "`" + String.valueOf(identifier).replace("`", "``") + "`";
    }

    /**
     * The unchecked cast lets callers choose T, although every element is a SecurityGroupTag; the
     * tag_type column is selected but not read.
     */
    private <T> List<T> executeAndGetSecurityGroupTags(ResultSet rs, PreparedStatement statement) throws SQLException {
        List<T> securityGroupTags = new ArrayList<>();

        rs = statement.executeQuery();
        while (rs.next()) {
            Integer tag = rs.getInt("tag");
            String name = rs.getString("name");
            String description = rs.getString("description");
            // Converts the binary uuid column into its canonical string form.
            String iseUuid = UUIDUtils.toUuid(rs.getBytes("ise_uuid")).toString();
            Boolean deleted = rs.getBoolean("deleted");

            SecurityGroupTag securityGroupTag = new SecurityGroupTag(tag, name, description, iseUuid, deleted);
            securityGroupTags.add((T) securityGroupTag);
        }
        return securityGroupTags;
    }

    /**
     * Rebuilds the same filter conditions as the row query, with no sort, LIMIT or OFFSET, and
     * binds the values in list order from position 1.
     */
    private int prepareAndExecuteSGTCount(Connection connection, ResultSet rs, PreparedStatement statement,
            List<FilterCriteria> filterCriteria) throws SQLException {
        String constructedQuery = GET_TOTAL_USERS_COUNT + FROM_CLAUSE;
        List<String> whereValues = new ArrayList<>();

        if (filterCriteria != null) {
            for (FilterCriteria filterCriterion : filterCriteria) {
                String operator = FilterUtils.convertNeo4jOperatorToSQL(filterCriterion);
                // Append the conditions for the query.
                constructedQuery = constructedQuery.concat(" AND " + quoteIdentifier(filterCriterion.getKey()) + operator);
                String value = FilterUtils.convertCriterionValue(filterCriterion);
                whereValues.add(value);
            }
        }
        statement = connection.prepareStatement(constructedQuery);

        for (int i = 0; i < whereValues.size(); i++) {
            statement.setString(i + 1, whereValues.get(i));
        }

        rs = statement.executeQuery();

        // COUNT returns one row; the 0 fallback covers a result with no row.
        if (rs.next()) {
            return rs.getInt("total");
        }
        return 0;
    }

    /**
     * Method used to retrieve invalid tags from a provided list of SecurityGroupTagEntries.
     * It returns all of the entries that aren't present or known to the system or
     * is different or modified in the provided list that is present in the system. 
     * @param expectedTags
     * @return
     */
    public Set<SecurityGroupTagEntry> findInvalidTags(Set<SecurityGroupTagEntry> expectedTags) throws SQLException{
        // An empty or null set returns an immutable empty set without touching the database.
        if(CollectionUtil.isEmpty(expectedTags)) {
            return Collections.emptySet();
        }
        Set<SecurityGroupTagEntry> invalidTags;
        try(Connection connection = sqlConnProvider.getConnection()){
            PreparedStatement statement = constructSGTValidationQueryStatement(connection, expectedTags);
            ResultSet rs = statement.executeQuery();
            Set<SecurityGroupTagEntry> foundTags = this.convertResultsToSet(rs);
            // Copies the input so the caller's set is not modified by removeAll.
            invalidTags = new HashSet<>(expectedTags);
            // An expected entry survives as invalid unless it equals an entry built from a
            // matching row, so the result depends on SecurityGroupTagEntry equality.
            invalidTags.removeAll(foundTags);
        }
        return invalidTags;
    }

    /**
     * Find & returns all the security group tag entries for a given tag, if present.  
     * @param tags
     * @return
     * @throws SQLException 
     */
    public Set<SecurityGroupTagEntry> findFilledOutSGTEntries(Set<SecurityGroupTagEntry> tags) throws SQLException {
        if(CollectionUtil.isEmpty(tags)) {
            return Collections.emptySet();
        }
        try(Connection connection = sqlConnProvider.getConnection()){
            // Rows are matched by tag number only, so the returned entries carry the stored uuid
            // and name for each requested tag.
            PreparedStatement statement = constructSelectedSGTEntriesQuery(connection, tags);
            ResultSet rs = statement.executeQuery();
            Set<SecurityGroupTagEntry> realTags = this.convertResultsToSet(rs);
            return realTags;
        }
    }

    /**
     * Builds one IN placeholder per entry. For three tags it appends "?,?,?," and then strips the
     * trailing comma, giving " AND tag IN( ?,?,? );".
     */
    private PreparedStatement constructSelectedSGTEntriesQuery(Connection connection, Set<SecurityGroupTagEntry> tags) throws
            SQLException {
        StringBuilder constructingQuery = new StringBuilder(GET_NOT_DELETED_ISE_TAGS);
        if(CollectionUtil.isEmpty(tags)) {
            //do nothing
        } else{
            constructingQuery.append(" AND tag IN( ");
            for(int i=0; i<tags.size(); i++){
                constructingQuery.append("?,");
            }
            //remove the last ',' -- clean up operation
            constructingQuery.deleteCharAt(constructingQuery.lastIndexOf(","));
            constructingQuery.append(" );");
        }

        PreparedStatement statement = connection.prepareStatement(constructingQuery.toString());
        Iterator<SecurityGroupTagEntry> it = tags.iterator();
        int index = 1;
        while(it.hasNext()){
            SecurityGroupTagEntry entry = it.next();
            // Binds tags in set iteration order; duplicate tag numbers in distinct entries simply
            // repeat in the IN list.
            statement.setInt(index++, entry.getTag());
        }
        return statement;
    }

    /**
     * Builds one "tag= ? AND ise_uuid= ?" pair per entry joined by OR. SQL binds AND tighter than
     * OR, so each pair is tested as a unit, and the outer parentheses keep the pairs under the
     * deleted and tag_type conditions.
     */
    private PreparedStatement constructSGTValidationQueryStatement(Connection connection, Set<SecurityGroupTagEntry> entries) throws SQLException {
        StringBuilder constructingQuery = new StringBuilder(GET_NOT_DELETED_ISE_TAGS);
        if(CollectionUtil.isEmpty(entries)) {
           //do nothing 
        } else{
            constructingQuery.append(" AND (");
            for(int i=0; i<entries.size(); i++){
                // For two entries the result is " AND ( tag= ? AND ise_uuid= ? OR tag= ? AND
                // ise_uuid= ? )".
                constructingQuery.append(" tag= ? AND ise_uuid= ?");
                if(i+1 < entries.size()){
                    constructingQuery.append(" OR");
                }
            }
            constructingQuery.append( " )");
        }
        constructingQuery.append(";");

        PreparedStatement statement = connection.prepareStatement(constructingQuery.toString());
        Iterator<SecurityGroupTagEntry> it = entries.iterator();
        int index = 1;
        while(it.hasNext()){
            SecurityGroupTagEntry entry = it.next();
            statement.setInt(index++, entry.getTag());
            // Each entry fills two consecutive positions, tag then uuid, so entry k uses positions
            // 2k-1 and 2k.
            statement.setBytes(index++, UUIDUtils.toUuidBytes(entry.getExternalId()));
        }

        return statement;
    }

    private Set<SecurityGroupTagEntry> convertResultsToSet(ResultSet rs) throws SQLException{
        Set<SecurityGroupTagEntry> ret = new HashSet<>();
        // Puts the cursor before the first row so the loop reads the result from its start.
        rs.beforeFirst();
        while(rs.next()){
            Integer tag = rs.getInt("tag");
            String externalId = UUIDUtils.toUuid(rs.getBytes("ise_uuid")).toString();
            String name = rs.getString("name");
            // Duplicate rows collapse in the HashSet according to SecurityGroupTagEntry equality.
            SecurityGroupTagEntry entry = new SecurityGroupTagEntry(tag, externalId, name);
            ret.add(entry);
        }
        return ret;
    }
    /**
     * Method to return a list of entries for the expected tags that are deleted from SGT list.
     * 
     * @param expectedTags
     * @return
     * @throws SQLException
     */
    public Set<SecurityGroupTagEntry> findExpectedButDeletedTags(Set<SecurityGroupTagEntry> expectedTags)
            throws SQLException {
        if (CollectionUtil.isEmpty(expectedTags)) {
            return Collections.emptySet();
        }
        try (Connection connection = sqlConnProvider.getConnection()) {
            // Reads the same three columns as the other entry lookups, so rows map through
            // convertResultsToSet.
            PreparedStatement statement = createQueryForExpectedButDeletedTags(connection, expectedTags);
            ResultSet rs = statement.executeQuery();
            Set<SecurityGroupTagEntry> invalidTags = convertResultsToSet(rs);
            return invalidTags;
        }
    }

    private PreparedStatement createQueryForExpectedButDeletedTags(Connection connection,
            Set<SecurityGroupTagEntry> expectedTags) throws SQLException {
        // Matches deleted ISE rows by uuid alone; the tag numbers of the expected entries play no
        // part.
        StringBuilder constructingQuery = new StringBuilder(GET_DELETED_ISE_TAGS);
        if (CollectionUtil.isEmpty(expectedTags)) {
            // do nothing
        } else {
            // For two entries the clause becomes " AND ( ise_uuid= ? OR ise_uuid= ? )", with one
            // uuid bound per entry below.
            constructingQuery.append(" AND (");
            for (int i = 0; i < expectedTags.size(); i++) {
                constructingQuery.append(" ise_uuid= ?");
                if (i + 1 < expectedTags.size()) {
                    constructingQuery.append(" OR");
                }
            }
            constructingQuery.append(" )");
        }
        constructingQuery.append(";");

        PreparedStatement statement = connection.prepareStatement(constructingQuery.toString());
        Iterator<SecurityGroupTagEntry> it = expectedTags.iterator();
        int index = 1;
        while (it.hasNext()) {
            SecurityGroupTagEntry entry = it.next();
            statement.setBytes(index++, UUIDUtils.toUuidBytes(entry.getExternalId()));
        }
        return statement;
    }

}
