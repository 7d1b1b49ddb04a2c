/*
 * Keeps per-rule hit counters in a local SQLite file and joins them with access rules from the
 * configuration store to answer hit-count queries. Each method that opens a connection first calls
 * createSqliteFile, which makes sure the directory, the file and both tables exist and records the
 * absolute path in hitCountDBLocation. updateAll replaces the whole HIT_COUNT table from
 * comma-separated lines in one transaction and stamps LAST_FETCH_HIT_COUNT with the current time.
 * getAll reads one filter criterion, then either looks up the given rule UUIDs directly or pages
 * through one policy's rules, pairing each rule with its stored row or a zero-count payload.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.repositories.util.DateUtils;
import com.cisco.ngfw.onbox.constants.HitCountConstant;
import com.cisco.ngfw.onbox.deploy.SqliteConnectionHandler;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.AccessRuleInfo;
import com.cisco.ngfw.onbox.models.HitCount;
import com.cisco.ngfw.onbox.models.OperationalEntity;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The generic getEntity and createEntity overrides return null, so hit counts are read through
 * getAll, getHitCountsFromDB and getHitCountForRuleId, and written through updateAll.
 */
@Component
public class HitCountRepository extends OperationalEntityRepository<HitCount> {

    private static final Logger logger = LoggerFactory.getLogger(HitCountRepository.class.getSimpleName());
    /**
     * One row per rule id, which is the primary key, so a rule can never have two rows; both time
     * stamps are whole seconds, which the readers multiply by 1000 to build a Date.
     */
    private static final String HITCOUNT_CREATE_SQL =
            "CREATE TABLE IF NOT EXISTS HIT_COUNT " +
                    "("
                    + "RULE_ID INT PRIMARY KEY, "
                    + "HITCOUNT INT, "
                    + "FIRST_HIT_TIME_STAMP INT, "
                    + "LAST_HIT_TIME_STAMP INT"
                    + ")";
    /**
     * The placeholder order matches the four comma-separated fields that updateAll parses from
     * each line: rule id, count, first hit, last hit.
     */
    private static final String HITCOUNT_INSERT_SQL =
            "INSERT INTO HIT_COUNT "
                    + "(RULE_ID, HITCOUNT, FIRST_HIT_TIME_STAMP, LAST_HIT_TIME_STAMP) "
                    + "VALUES ( ?, ?, ?, ?)";
    private static final String HITCOUNT_SELECT_ALL_SQL =
            "SELECT * FROM HIT_COUNT";
    /**
     * Holds the last fetch time as text; insertNewLastFetchTime deletes before inserting, so
     * updateAll leaves it with at most one row.
     */
    private static final String LAST_HITCOUNT_FETCH_CREATE_SQL =
            "CREATE TABLE IF NOT EXISTS LAST_FETCH_HIT_COUNT "
                    + "(LAST_FETCH_HITCOUNT_TIMESTAMP CHAR"
                    + ")";
    private static final String LAST_HITCOUNT_FETCH_INSERT_SQL =
            "INSERT INTO LAST_FETCH_HIT_COUNT "
                    + "(LAST_FETCH_HITCOUNT_TIMESTAMP)"
                    + " VALUES (?)";
    private static final String LAST_HITCOUNT_FETCH_SELECT_ALL_SQL =
            "SELECT * FROM LAST_FETCH_HIT_COUNT";
    private final String HIT_COUNT_DELETE_SQL = "DELETE FROM HIT_COUNT";
    private final String LAST_HIT_COUNT_FETCH_DELETE_SQL = "DELETE FROM LAST_FETCH_HIT_COUNT";

    /**
     * Directory that createSqliteFile resolves the file "hit_count.db" against; a relative value
     * resolves against the process working directory.
     */
    @Value("${cisco.hitcount.db.location}")
    public String hitCountDbDir;
    /**
     * Rewritten on every createSqliteFile call, so it follows any later change to hitCountDbDir;
     * it is null until the first call.
     */
    String hitCountDBLocation = null;

    @Autowired
    private SqliteConnectionHandler sqliteConnectionHandler;

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    private ContainerEntityRepository containerEntityRepository;

    /**
     * Shared by all callers of this bean: getLastFetchTimeStamp writes it and
     * createZeroHitCountPayload copies it, so zero-count payloads carry the last value read from
     * the database, or "" if none has been read since startup.
     */
    private String LAST_FETCH_HIT_COUNT_TIME = "";

    /**
     * The new directory takes effect on the next createSqliteFile call, since the file path is
     * recomputed from this field every time.
     */
    public void setDbLocation(String dbPath) {
        this.hitCountDbDir = dbPath;
    }

    /**
     * Runs before every database access; mkdirs and the IF NOT EXISTS statements make repeated
     * calls harmless, and a table-creation SQLException becomes an ApplicationException with key
     * GENERAL.HitcountDBCreateFailure.
     */
    private String createSqliteFile() {
        File parentDir = new File(hitCountDbDir);
        if (!parentDir.exists()) {
            logger.debug("HitCount: Creating parent directory: {}", parentDir.getPath());
            parentDir = new File(hitCountDbDir);
            parentDir.mkdirs();
        }

        File fileObj = new File(parentDir, "hit_count.db");
        String dbFile = fileObj.getAbsolutePath();
        this.hitCountDBLocation = dbFile;

        try {
            createTableInSqliteFile(hitCountDBLocation, HITCOUNT_CREATE_SQL);
            createTableInSqliteFile(hitCountDBLocation, LAST_HITCOUNT_FETCH_CREATE_SQL);
        } catch (SQLException e) {
            logger.error("HitCount: SQL exception when initializing tables in HitCount", e);
            throw new ApplicationException("GENERAL.HitcountDBCreateFailure", new String[0]);
        }
        return dbFile;
    }

    /**
     * Opens through connectAndCreate rather than connect, then commits on success or rolls back on
     * failure; the nested finally closes the connection even if the commit or rollback throws.
     */
    private void createTableInSqliteFile(String sqliteFile, String createTableSql) throws SQLException {
        Connection connection = sqliteConnectionHandler.connectAndCreate(sqliteFile);
        boolean success = false;
        try {
            connection.setAutoCommit(false);
            try (PreparedStatement statement = connection.prepareStatement(createTableSql)) {
                // create the table if it does not exist yet
                statement.execute();
            }
            success = true;
        } finally {
            try {
                if (success) {
                    connection.commit();
                } else {
                    connection.rollback();
                }
            } finally {
                connection.close();
            }
        }
    }

    /**
     * Returns the row count of HIT_COUNT, or 0 if the query yields no row; any SQLException
     * becomes GENERAL.HitcountDBReadFailure.
     */
    public int getCountOfHitCountFromDB() {
        int count = 0;
        Connection conn = null;
        final String sql = "select count(*) from hit_count";
        try {
            createSqliteFile();
            conn = sqliteConnectionHandler.connect(this.hitCountDBLocation);
            PreparedStatement statement = conn.prepareStatement(sql);
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                count = rs.getInt(1);
            }
        } catch (SQLException ex) {
            logger.error("HitCount: There is problem in reading number of hitcount from DB", ex);
            throw new ApplicationException("GENERAL.HitcountDBReadFailure", new String[0]);
        } finally {
            sqliteConnectionHandler.disconnect(conn);
        }
        return count;
    }

    /**
     * Returns the first stored last-fetch time, or "" when the table is empty; unlike
     * getLastFetchTimeStamp it leaves the cached field unchanged.
     */
    public String getLastFetchTime() {
        String last_fetch_time = "";
        Connection conn = null;
        try {
            createSqliteFile();
            conn = sqliteConnectionHandler.connect(hitCountDBLocation);
            PreparedStatement statement = conn.prepareStatement(LAST_HITCOUNT_FETCH_SELECT_ALL_SQL);
            ResultSet rs = statement.executeQuery();
            if (rs.next()) {
                last_fetch_time = rs.getString(1);
            }
        } catch (SQLException ex) {
            logger.error("HitCount: There is problem in reading last_fetch_hitcount from DB", ex);
            throw new ApplicationException("GENERAL.HitcountDBReadFailure", new String[0]);
        } finally {
            sqliteConnectionHandler.disconnect(conn);
        }
        return last_fetch_time;
    }

    /**
     * Only the first filter criterion is looked at. Example: key fetchZeroHitCount, EQUALS,
     * "false" yields only rules that have a stored row; a value such as "1" turns the filter off
     * and returns every rule; an unknown key, or an operator other than EQUALS or NOTEQUALS,
     * leaves isFilterAvailable true with no mode chosen, which yields an empty entity list that
     * still carries the policy's count.
     */
    public EntityList getAll(Class entityClass, Collection sortBy, Long skip, Long limit, RepositoryParam param) {
        Boolean fetchZeroHitCount = null;
        Boolean isProvidedRuleIdEquals = null;
        boolean isFilterAvailable = false;
        Set<String> ruleUuidSet = new HashSet<String>();
        //Filter the zero hitcount.
        if (param != null && param.getFilterCriterias() != null && !param.getFilterCriterias().isEmpty()) {
            FilterCriteria criteria = (FilterCriteria) param.getFilterCriterias().iterator().next();
            if (criteria != null) {
                isFilterAvailable = true;
                String key = criteria.getKey();
                FilterCriteria.Operator op = criteria.getOperator();
                if ("fetchZeroHitCount".equals(key)) {
                    // parseBoolean ignores case, and the check below limits the accepted text to
                    // "true" or "false" in any case, so "yes" is not read as false.
                    boolean value = Boolean.parseBoolean(criteria.getValue());
                    if (!criteria.getValue().equalsIgnoreCase("true") && !criteria.getValue()
                            .equalsIgnoreCase("false")) {
                        fetchZeroHitCount = null;
                        isFilterAvailable = false;
                    } else if ((op.equals(FilterCriteria.Operator.EQUALS) && value)
                            || (op.equals(FilterCriteria.Operator.NOTEQUALS) && !value)) {
                        // Asking for a true value, or not-equal to false, means rules with no
                        // stored hits.
                        fetchZeroHitCount = true;
                    } else if ((op.equals(FilterCriteria.Operator.NOTEQUALS) && value)
                            || (op.equals(FilterCriteria.Operator.EQUALS) && !value)) {
                        fetchZeroHitCount = false;
                    }
                } else if ("ids".equals(key)) {
                    // The value is split on bare commas with no trimming, so each entry must equal
                    // a rule UUID exactly.
                    String providedRules = criteria.getValue();
                    String[] ruleIds = providedRules.split(",");
                    ruleUuidSet = new HashSet<String>(Arrays.asList(ruleIds));
                    if (op.equals(FilterCriteria.Operator.EQUALS)) {
                        isProvidedRuleIdEquals = true;
                    } else if (op.equals(FilterCriteria.Operator.NOTEQUALS)) {
                        isProvidedRuleIdEquals = false;
                        // Turning the filter flag off sends the rules that remain after removal
                        // down the unfiltered path, so each one is returned with its count.
                        isFilterAvailable = false;
                    }
                }
            }
        }
        // Only an "ids" filter with EQUALS takes the direct lookup path. NOTEQUALS on ids, and
        // every other case, falls through to the whole policy listing, which for NOTEQUALS leaves
        // out the given ids.
        if (Boolean.TRUE.equals(isProvidedRuleIdEquals)) {
            return getHitCountForProvidedRule(param, ruleUuidSet);
        } else {
            //Get contained rules
            EntityList<AccessRule> allACRules =
                    getAccessRuleEntityList(sortBy, skip, limit, param, getAccessPolicyUuid());
            // Removal happens after paging, so a page can hold fewer rules than the limit while
            // the count still describes the whole policy.
            if (Boolean.FALSE.equals(isProvidedRuleIdEquals) && allACRules != null
                    && allACRules.getEntities() != null) {
                for (Iterator<AccessRule> iter = allACRules.getEntities().iterator(); iter.hasNext(); ) {
                    if (ruleUuidSet.contains(iter.next().getUuid())) {
                        iter.remove();
                    }
                }
            }
            return getAll(entityClass, sortBy, skip, limit, param, allACRules, isFilterAvailable, fetchZeroHitCount);
        }
    }

    /**
     * Resolves each UUID with no reference levels and keys the map by numeric rule id, so two
     * UUIDs for one rule collapse into one entry. A UUID that does not resolve is dropped, unless
     * it matches the default action rule id (ignoring case), which is stored under key 1 with a
     * null rule. Example: "abc" resolving to rule 42 plus the default id gives keys {42, 1}.
     */
    private EntityList<HitCount> getHitCountForProvidedRule(RepositoryParam param, Set<String> ruleUuidSet) {
        RepositoryParam repositoryParam = new RepositoryParam().userName(param.getUserName()).numRefLevels(0);
        Iterator<String> ruleIter;
        Map<Long, AccessRule> ruleMap = new HashMap<Long, AccessRule>();
        for (ruleIter = ruleUuidSet.iterator(); ruleIter.hasNext(); ) {
            String ruleId = ruleIter.next();
            AccessRule acRule =
                    configurationEntityRepository.getObjectByUuid(AccessRule.class, ruleId, repositoryParam);
            if (acRule != null) {
                ruleMap.put(acRule.getRuleId(), acRule);
            } else {
                if (ruleId.equalsIgnoreCase(HitCountConstant.DEFAULT_ACTION_RULE_ID.toString())) {
                    ruleMap.put((long) 1, null);
                }
            }
        }
        // The count from getHitCountsFromDB covers only stored rows; setRuleInfoToHitCounts adds
        // one for each zero-count entry, so the final count equals the number of map keys.
        EntityList<HitCount> providedRulesHitCountData = getHitCountsFromDB(ruleMap.keySet());
        providedRulesHitCountData = setRuleInfoToHitCounts(providedRulesHitCountData, ruleMap);
        return providedRulesHitCountData;
    }

    /**
     * Walks the page in order and pairs each rule with its stored row or a zero-count payload. The
     * zero and non-zero lists are filled only when fetchZeroHitCount is set, and the unfiltered
     * list only when isFilterAvailable is false. From the first getAll these two cases never hold
     * together, so each rule lands in at most one list.
     */
    public EntityList getAll(Class entityClass, Collection sortBy, Long skip, Long limit, RepositoryParam param,
            EntityList<AccessRule> allACRules, boolean isFilterAvailable, Boolean fetchZeroHitCount) {
        EntityList<HitCount> eList = new EntityList();
        List<HitCount> allHitCountData = new ArrayList<HitCount>();
        List<HitCount> zeroHitCountData = null;
        List<HitCount> nonZeroHitCountData = null;
        List<HitCount> noFilterHitCountData = null;

        Collection<AccessRule> allRules = allACRules.getEntities();
        // Holds the numeric rule ids of the page, including the synthetic default rule when
        // getAccessRuleEntityList appended it.
        Set ruleidSet = new HashSet();
        if (allRules != null && allRules.size() > 0) {
            for (Iterator<AccessRule> iter = allRules.iterator(); iter.hasNext(); ) {
                ruleidSet.add(iter.next().getRuleId());
            }
        }
        HashMap<Long, HitCount> hcMap = new HashMap<Long, HitCount>();
        Collection<HitCount> allHitCounts = null;

        //fetch all hitcounts
        if (ruleidSet != null && ruleidSet.size() > 0) {
            EntityList<HitCount> hcEntityList = getHitCountsFromDB(ruleidSet);
            allHitCounts = hcEntityList.getEntities();
        }

        //Populate a map with hitcounts from DB
        if (allHitCounts != null && allHitCounts.size() > 0) {
            for (Iterator<HitCount> hcIter = allHitCounts.iterator(); hcIter.hasNext(); ) {
                HitCount hc = hcIter.next();
                // Rows are keyed by the device rule id that getHitCountsFromDB copied from
                // RULE_ID, and looked up below by each rule's getRuleId, so both must be the same
                // numeric id.
                hcMap.put(hc.getRule().getDeviceRuleId(), hc);
            }
        }
        //check the map and populate data to respective list
        for (AccessRule rule : allRules) {
            //filtered data-zero hit count or non zero hit count
            if (fetchZeroHitCount != null) {
                HitCount hc = hcMap.get(rule.getRuleId());
                if (hc != null) {
                    // The row's bare rule info is replaced with a copy of the page rule, so the
                    // response carries the configured rule's fields.
                    hc.setRule(AccessRuleInfo.cloneParamsAndReturn(rule));
                    nonZeroHitCountData = populateHitCountData(nonZeroHitCountData, hc);
                }
                //Get the zero hit count for added rules
                else {
                    hc = createZeroHitCountPayload(rule);
                    zeroHitCountData = populateHitCountData(zeroHitCountData, hc);
                }
            }
            //Get all the data
            if (!isFilterAvailable) {
                HitCount hc = hcMap.get(rule.getRuleId());
                if (hc != null) {
                    hc.setRule(AccessRuleInfo.cloneParamsAndReturn(rule));
                } else {
                    hc = createZeroHitCountPayload(rule);
                }
                noFilterHitCountData = populateHitCountData(noFilterHitCountData, hc);
            }

        }//End of for loop
        if (fetchZeroHitCount != null) {
            // The split is by whether a row exists, not by the stored number: a rule whose row
            // holds HITCOUNT 0 still lands in the non-zero list.
            if (fetchZeroHitCount) {
                if (zeroHitCountData != null) {
                    allHitCountData.addAll(zeroHitCountData);
                }
            } else {
                if (nonZeroHitCountData != null) {
                    allHitCountData.addAll(nonZeroHitCountData);
                }
            }
        } else {
            if (!isFilterAvailable && noFilterHitCountData != null) {
                allHitCountData.addAll(noFilterHitCountData);
            }
        }
        eList.setEntities(allHitCountData);
        // The count is the policy's rule count plus one for the default rule, not the size of the
        // filtered list. Example: 10 rules with 3 never hit and fetchZeroHitCount true gives 3
        // entities and a count of 11.
        eList.setCount(allACRules.getCount());
        return eList;
    }

    /**
     * For each requested id it finds the stored row with the same device rule id and gives it a
     * copy of the configured rule, setting the device rule id back to the key; ids with no row get
     * a zero-count payload appended to the same entity list, which must therefore be mutable.
     */
    public EntityList<HitCount> setRuleInfoToHitCounts(EntityList<HitCount> providedRulesHitCountData,
            Map<Long, AccessRule> ruleMap) {
        if (providedRulesHitCountData.getEntities() != null) {
            // Iterating a copy means the zero-count payloads appended below are never matched
            // against later ids.
            List<HitCount> hcList = new ArrayList<HitCount>(providedRulesHitCountData.getEntities());
            for (long ruleId : ruleMap.keySet()) {
                boolean zeroHitCount = true;
                for (HitCount hc : hcList) {
                    if (hc.getRule() != null && hc.getRule().getDeviceRuleId().longValue() == ruleId) {
                        AccessRuleInfo rule = AccessRuleInfo.cloneParamsAndReturn(ruleMap.get(ruleId));
                        rule.setDeviceRuleId(ruleId);
                        hc.setRule(rule);
                        zeroHitCount = false;
                        break;
                    }
                }
                if (zeroHitCount) {
                    //Get the zero hit count for added rules
                    HitCount hCount = createZeroHitCountPayload(ruleMap.get(ruleId));
                    providedRulesHitCountData.getEntities().add(hCount);
                    providedRulesHitCountData.setCount(providedRulesHitCountData.getCount() + 1);
                }
            }
        }
        return providedRulesHitCountData;
    }

    /**
     * Creates a list on first use, or when the given list is empty; callers must keep the returned
     * reference, because the argument may have been null.
     */
    private List<HitCount> populateHitCountData(List<HitCount> hitCountData, HitCount hc) {
        if (hitCountData == null || hitCountData.size() <= 0) {
            hitCountData = new ArrayList<HitCount>();
        }
        hitCountData.add(hc);
        return hitCountData;
    }

    public HitCount createZeroHitCountPayload(AccessRule rule) {
        return createZeroHitCountPayload(rule, true);
    }

    /**
     * With a null rule and isIncludeRule set, the rule info becomes the default action rule; with
     * isIncludeRule false no rule is attached at all. The hit count itself is not set here, and
     * both hit time stamps are empty strings.
     */
    public HitCount createZeroHitCountPayload(AccessRule rule, boolean isIncludeRule) {
        HitCount hc = new HitCount();
        if (isIncludeRule) {
            AccessRuleInfo acRule = AccessRuleInfo.cloneParamsAndReturn(rule);
            if (rule == null) {
                acRule.setDeviceRuleId(HitCountConstant.DEFAULT_ACTION_RULE_ID);
                acRule.setName("DefaultActionRule");
                acRule.setId("");
            }
            hc.setRule(acRule);
        }
        hc.setFirstHitTimeStamp("");
        hc.setLastHitTimeStamp("");
        // The last fetch time comes from the shared cache, so it reflects the most recent database
        // read rather than a fresh query.
        hc.setLastFetchTimeStamp(LAST_FETCH_HIT_COUNT_TIME == null ? "" : LAST_FETCH_HIT_COUNT_TIME);
        return hc;
    }

    /**
     * Loads the policy, takes one page of its contained rules, and fetches the policy's last
     * contained rule. The synthetic default rule is appended only when the page ends with that
     * last rule. Example: 5 rules with skip 0 and limit 10 gives 6 entities; with limit 3 it gives
     * 3 entities. The count is 6 in both cases, and the method returns null if the policy is not
     * found.
     */
    public EntityList<AccessRule> getAccessRuleEntityList(Collection sortBy, Long skip, Long limit,
            RepositoryParam param, String acPolicyUuid) {
        EntityList<AccessRule> allACRules = null;
        // This is a reference comparison against the NO_SORT sentinel; any other collection only
        // triggers the log line and is not applied.
        if (sortBy != EntityRepository.NO_SORT) {
            logger.error("Contained object list always comes back in order. "
                    + "SortBy option ignored.");
        }
        RepositoryParam repositoryParam = new RepositoryParam().userName(param.getUserName()).numRefLevels(0);

        AccessPolicy container =
                configurationEntityRepository.getObjectByUuid(AccessPolicy.class, acPolicyUuid, repositoryParam);
        if (null != container) {
            List<AccessRule> entityPage =
                    containerEntityRepository.getContainedObjects(container, skip, limit, param);

            // Default rule
            AccessRule lastRule = containerEntityRepository
                    .getContainedAtIndex(AccessRule.class, container, container.getContainedCount().intValue() - 1,
                            param);

            AccessRule defaultRule = null;
            if (lastRule != null) {
                if (entityPage != null && entityPage.size() > 0) {
                    AccessRule lastRequestedRule = entityPage.get(entityPage.size() - 1);
                    // Rules are compared by UUID to decide whether this page is the final one.
                    if (lastRequestedRule.getUuid().equals(lastRule.getUuid())) {
                        defaultRule = new AccessRule();
                        defaultRule.setRuleId(HitCountConstant.DEFAULT_ACTION_RULE_ID);
                        defaultRule.setName("DefaultActionRule");
                        // The synthetic rule's UUID is "1", so an ids NOTEQUALS filter that lists
                        // "1" removes it from the page.
                        defaultRule.setUuid("1");
                        entityPage.add(defaultRule);
                    }
                }
            }

            allACRules = new EntityList<AccessRule>();
            allACRules.setCount(container.getContainedCount().intValue() + 1);
            allACRules.setEntities(entityPage);
        }
        return allACRules;
    }

    /**
     * A fixed policy UUID, so every getAll listing reads this one policy.
     */
    private String getAccessPolicyUuid() {
        return "c78e66bc-cb57-43fe-bcbf-96b79b3475b3";
    }

    /**
     * Builds one placeholder per id. Example: {5, 9} gives "... in (?, ?, ", the last comma is
     * then deleted and ")" appended, giving "in (?, ? )". Both loops walk the same unchanged set,
     * so the bound values line up with the placeholders. A null or empty set skips the database
     * and returns an empty list with no count set.
     */
    public EntityList<HitCount> getHitCountsFromDB(Set<Long> ruleIdSet) {
        List<HitCount> allHitCountData = new ArrayList<HitCount>();
        EntityList<HitCount> eList = new EntityList();
        eList.setEntities(allHitCountData);
        Connection conn = null;
        if (ruleIdSet != null && ruleIdSet.size() > 0) {
            StringBuffer sqlQuery = new StringBuffer();
            sqlQuery.append("SELECT * FROM HIT_COUNT where RULE_ID in (");
            for (long l : ruleIdSet) {
                sqlQuery.append("?").append(", ");
            }
            sqlQuery.deleteCharAt(sqlQuery.lastIndexOf(","));
            sqlQuery.append(")");
            String sql = sqlQuery.toString();
            try {
                createSqliteFile();
                conn = sqliteConnectionHandler.connect(hitCountDBLocation);
                PreparedStatement statement = conn.prepareStatement(sql);
                int i = 1;
                for (long ruleId : ruleIdSet) {
                    statement.setLong(i++, ruleId);
                }
                ResultSet rs = statement.executeQuery();

                while (rs.next()) {
                    HitCount hc = new HitCount();
                    // The rule info must exist before its device rule id is set from RULE_ID.
                    hc.initAcRule();
                    hc.getRule().setDeviceRuleId(rs.getLong(1));
                    hc.setHitCount(rs.getLong(2));
                    long firstHitTime = rs.getLong(3);
                    hc.setFirstHitTimeStamp(DateUtils.getDateTimeString(new Date(firstHitTime * 1000)));
                    long lastHitTime = rs.getLong(4);
                    hc.setLastHitTimeStamp(DateUtils.getDateTimeString(new Date(lastHitTime * 1000)));
                    // The last-fetch table is queried once per row on the same connection, and
                    // each query also refreshes the shared cache.
                    hc.setLastFetchTimeStamp(getLastFetchTimeStamp(conn));
                    allHitCountData.add(hc);
                }
                eList.setCount(allHitCountData.size());
            } catch (SQLException ex) {
                logger.error("HitCount: SQL Exception failed to fetch hitcount data from DB", ex);
                throw new ApplicationException("GENERAL.HitcountDBReadFailure", new String[0]);
            } finally {
                sqliteConnectionHandler.disconnect(conn);
            }
        }
        return eList;
    }

    /**
     * Reads every row and keeps the last one, or "" if the table is empty, then stores the result
     * in the shared cache. It uses the caller's connection and leaves closing it to the caller.
     */
    private String getLastFetchTimeStamp(Connection conn) {
        String last_fetch_time = "";
        try {
            PreparedStatement statement = conn.prepareStatement(LAST_HITCOUNT_FETCH_SELECT_ALL_SQL);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                last_fetch_time = rs.getString(1);
            }
            LAST_FETCH_HIT_COUNT_TIME = last_fetch_time;
        } catch (SQLException ex) {
            logger.error("HitCount: SQL Exception failed to fetch last fetch time data from DB", ex);
            throw new ApplicationException("GENERAL.HitcountDBReadFailure", new String[0]);
        }
        return last_fetch_time;
    }

    @Override
    public HitCount getEntity(String uuid, RepositoryParam<?> param) {
        return null;
    }

    /**
     * Looks up one row by primary key. A found row gets its count and time stamps but no rule
     * info, whatever isIncludeRule is. A missing row gives a zero-count payload, which carries the
     * default action rule only when isIncludeRule is true. Errors while disconnecting are logged
     * at debug level and not rethrown.
     */
    public HitCount getHitCountForRuleId(Long id, boolean isIncludeRule) {
        Connection conn = null;
        HitCount hitCount = null;
        try {
            final String sql = "SELECT * FROM HIT_COUNT where RULE_ID=?";
            createSqliteFile();
            conn = sqliteConnectionHandler.connect(hitCountDBLocation);
            PreparedStatement statement = conn.prepareStatement(sql);
            statement.setLong(1, id);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                hitCount = new HitCount();
                hitCount.setHitCount(rs.getLong(2));
                long firstHitTime = rs.getLong(3);
                hitCount.setFirstHitTimeStamp(DateUtils.getDateTimeString(new Date(firstHitTime * 1000)));
                long lastHitTime = rs.getLong(4);
                hitCount.setLastHitTimeStamp(DateUtils.getDateTimeString(new Date(lastHitTime * 1000)));
                hitCount.setLastFetchTimeStamp(getLastFetchTimeStamp(conn));
            }
            rs.close();

        } catch (SQLException ex) {
            logger.error("HitCount: SQL Exception failed to fetch hitcount data from DB", ex);
            throw new ApplicationException("GENERAL.HitcountDBReadFailure", new String[0]);
        } finally {
            try {
                sqliteConnectionHandler.disconnect(conn);
            } catch (Exception r) {
                logger.debug("Hitcount: connection closed");
            }
        }

        //Get the zero hit count for added rules
        if (hitCount == null) {
            hitCount = this.createZeroHitCountPayload(null, isIncludeRule);
        }
        return hitCount;
    }

    @Override
    public HitCount createEntity(Class<HitCount> entityClass, HitCount newObject, RepositoryParam param) {
        return null;
    }

    /**
     * Replaces all stored counts inside one transaction: delete everything, insert one row per
     * data line, then replace the last fetch time. A NumberFormatException or a short line is not
     * a SQLException, but success stays false, so the finally block still rolls back before the
     * exception propagates. It returns an empty HitCount.
     */
    @Transactional
    @WriteLock(timeout = 30000L)
    public <T extends OperationalEntity> T updateAll(List<String> scannedlist, RepositoryParam param) {
        Connection conn = null;
        PreparedStatement statement;
        boolean success = false;
        try {
            createSqliteFile();
            conn = sqliteConnectionHandler.connect(hitCountDBLocation);
            // Turning autocommit off keeps the delete, the inserts and the time stamp invisible
            // until the single commit below.
            conn.setAutoCommit(false);

            //delete All data from DB
            PreparedStatement delState = conn.prepareStatement(HIT_COUNT_DELETE_SQL);
            delState.execute();

            //Insert new updated values to HIT_COUNT DB FILE
            for (String line : scannedlist) {
                String str = "";
                if (line != null && !line.isEmpty()) {
                    str = line.trim();
                }

                // Header lines, marked by containing "ruleid", and blank lines are skipped.
                if (line.contains("ruleid") || str.isEmpty()) {
                    continue;
                }
                // Each line needs at least four fields, and any extra fields are ignored. Example:
                // "42,7,100,250" stores rule 42 with 7 hits and time stamps 100 and 250. A field
                // with spaces around it, such as " 7", makes parseLong throw.
                String[] arr = str.split(",");

                statement = conn.prepareStatement(HITCOUNT_INSERT_SQL);
                statement.setLong(1, Long.parseLong(arr[0]));
                statement.setLong(2, Long.parseLong(arr[1]));
                statement.setLong(3, Long.parseLong(arr[2]));
                statement.setLong(4, Long.parseLong(arr[3]));

                statement.execute();
            }

            // Runs on the same connection before the commit, so the new fetch time is saved only
            // together with the new counts.
            insertNewLastFetchTime(conn);
            success = true;
        } catch (SQLException ex) {
            logger.error("HitCount: SQL Exception while updating DB", ex);
            throw new ApplicationException("GENERAL.HitcountDBUpdateFailure", new String[0]);
        } finally {
            try {
                if (success) {
                    conn.commit();
                } else {
                    conn.rollback();
                }
            } catch (SQLException ex) {
                logger.error("HitCount: SQL Exception while committing/rollingback DB", ex);
                throw new ApplicationException("GENERAL.HitcountDBUpdateFailure", new String[0]);
            } finally {
                sqliteConnectionHandler.disconnect(conn);
            }
        }
        return (T) new HitCount();
    }

    /**
     * Uses the caller's connection and never commits. A failure here throws an
     * ApplicationException, which leaves success false in updateAll, so the whole update is rolled
     * back.
     */
    private void insertNewLastFetchTime(Connection conn) {
        try {
            //Delete previous last fetch time from DB.
            PreparedStatement delLastFetchTime = conn.prepareStatement(LAST_HIT_COUNT_FETCH_DELETE_SQL);
            delLastFetchTime.execute();
            //Insert new last fetch time.
            PreparedStatement statement = conn.prepareStatement(LAST_HITCOUNT_FETCH_INSERT_SQL);
            statement.setString(1, DateUtils.getCurrentDateTimeString());
            statement.execute();
        } catch (SQLException ex) {
            logger.error("HitCount: SQL Exception while deleting and inserting last fetch time data into DB", ex);
            throw new ApplicationException("GENERAL.HitcountDBUpdateFailure", new String[0]);
        }
    }
}
