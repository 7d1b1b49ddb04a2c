/*
 * Builds the parameterised SQL and bind values for listing rule groups under a policy, starting
 * from a template read once from the classpath. makeQueryAndParams loads the template and has
 * placeholderToQueryAndParams render each of the eight placeholders in the fixed order of
 * SQL_PLACEHOLDERS_IN_ORDER. It substitutes each fragment, appends its values to one list, then
 * drops blank lines. Filter criteria become WHERE clauses in which criteria sharing a key are ORed
 * and different keys ANDed, while sorting, limit and offset are written into the SQL as literals.
 * The template text is cached in a static field shared across instances.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.filter.composer;

import static com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria.Operator.EQUALS;
import static com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria.Operator.LESS_THAN;
import static com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria.Operator.MORE_THAN;
import static com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria.Operator.NOTEQUALS;
import static com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria.Operator.SIMILAR;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria.Operator;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.utils.IntrusionRuleGroupFilterUtils;
import com.cisco.ngfw.utils.UUIDUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

@Component
public class IntrusionRuleGroupFilterQueryComposer{

    private static final Logger LOGGER = LoggerFactory.getLogger(IntrusionRuleGroupFilterQueryComposer.class);

    private static final String AND = "AND";
    private static final String ASC = "ASC";
    private static final String DESC = "DESC";
    private static final String IS_NOT_NULL = "IS NOT NULL";
    private static final String IS_NULL = "IS NULL";
    private static final String LIMIT = "LIMIT";
    private static final String OFFSET = "OFFSET";
    private static final String OR = "OR";
    private static final String ORDER_BY = "ORDER BY";
    private static final String SELECT = "SELECT";
    private static final String SPACE = " ";
    private static final String WHERE = "WHERE";
    /**
     * The template marks the policy being viewed with {policy_id} and the base policy with
     * {base_policy_id}; each becomes a single ? bound to the matching argument.
     */
    private static final String GROUP_OVERRIDES_PLACEHOLDER = "{policy_id}";
    private static final String BASE_POLICY_ID_PLACEHOLDER = "{base_policy_id}";
    private static final String FILTERED_GROUPS_PLACEHOLDER = "{filtered_groups}";
    private static final String FINAL_GROUPS_PLACEHOLDER = "{final_groups}";
    private static final String GROUPS_PLACEHOLDER = "{groups}";
    private static final String FINAL_GROUP_IDS_PLACEHOLDER = "{final_group_ids}";
    private static final String MAIN_JOIN_PLACEHOLDER = "{main_join}";
    private static final String MAIN_ORDER_PLACEHOLDER = "{main_order}";

    /**
     * Maps the filter operators that have an SQL form. SIMILAR becomes LIKE, and the callers wrap
     * the bound value in % signs for a substring match.
     */
    private static final ImmutableMap<Operator, String> OPERATOR_SQL_MAP = ImmutableMap.of(NOTEQUALS, "!=",
                                                                                           EQUALS, "=",
                                                                                           LESS_THAN, "<",
                                                                                           MORE_THAN, ">",
                                                                                           SIMILAR, "LIKE");
    /**
     * Maps lower-case client keys to columns. It serves the security level filters and also acts
     * as the list of sortable fields, so a sort key missing here is dropped.
     */
    private static final ImmutableMap<String, String> FILTER_COLUMNS_MAP = ImmutableMap.of("currentsecuritylevel", "current_sec_level",
                                                                                           "defaultsecuritylevel", "default_sec_level",
                                                                                           "name", "name",
                                                                                           "overridesecuritylevel", "override_sec_level");

    /**
     * Bind values are appended in this list's order, not in the order the placeholders appear in
     * the template. The template must therefore hold each value-carrying placeholder ({policy_id},
     * {base_policy_id}, {filtered_groups}) once and in this order, or the ? positions and
     * parameters will not line up.
     */
    private static final ImmutableList<String> SQL_PLACEHOLDERS_IN_ORDER = ImmutableList.of(
            "{policy_id}",
            "{base_policy_id}",
            "{filtered_groups}",
            "{final_groups}",
            "{groups}",
            "{final_group_ids}",
            "{main_join}",
            "{main_order}");

    /**
     * Holds the template text with its comments removed. It is filled on first use and then reused
     * for every call for the life of the loaded class.
     */
    private static String selectAllRuleGroupsQuery;

    /**
     * Holds the classpath path of the template, injected from the
     * getAllRuleGroupsUnderPolicy.location property and also written to the failure log.
     */
    @Value("${getAllRuleGroupsUnderPolicy.location}")
    private String getAllRuleGroupsFileLocation;

    private ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    public IntrusionRuleGroupFilterQueryComposer(ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
    }

    /**
     * Example: with no filters, no sort, skip 0 and limit -1, the values are [converted policyId,
     * basePolicyId]. The LIMIT/OFFSET fragment shrinks to whitespace, which the blank-line cleanup
     * removes.
     */
    public Pair<String, List<Object>> makeQueryAndParams(String basePolicyId,
                                                         String policyId,
                                                         List<FilterCriteria> filterCriteriaList,
                                                         Collection<String> sortBy,
                                                         long skip,
                                                         long limit) {
        String mainQuery;
        try {
            mainQuery = getRuleGroupsQueryOrReadFromDisk();
        } catch (IOException e) {
            LOGGER.error("Failed to find getAllRulesFile at: " + getAllRuleGroupsFileLocation, e);
            throw new ApplicationException("GENERAL.unknownError");
        }

        List<Object> mainParams = new ArrayList<>();
        // policyId is passed ahead of basePolicyId because that is the parameter order of
        // placeholderToQueryAndParams, the reverse of this method's.
        List<Pair<String, Pair<String, List<Object>>>> placeholderQueryParams = SQL_PLACEHOLDERS_IN_ORDER.stream()
                .map(placeholder -> placeholderToQueryAndParams(placeholder,
                                                               policyId,
                                                               basePolicyId,
                                                               filterCriteriaList,
                                                               sortBy,
                                                               skip,
                                                               limit))
                .collect(Collectors.toList());

        for (Pair<String, Pair<String, List<Object>>> placeholderQueryParam : placeholderQueryParams) {
            String placeholder = placeholderQueryParam.getFirst();
            String query = placeholderQueryParam.getSecond().getFirst();
            List<Object> params = placeholderQueryParam.getSecond().getSecond();

            mainQuery = mainQuery.replace(placeholder, query);
            mainParams.addAll(params);
        }

        // The (?m) flag makes ^ match at each line start. Any line holding only spaces or tabs,
        // such as one left by an empty {groups}, is removed along with its LF or CRLF break.
        mainQuery = mainQuery.trim().replaceAll("(?m)^[ \t]*\r?\n", "");
        return Pair.of(mainQuery, mainParams);
    }

    private Pair<String, Pair<String, List<Object>>> placeholderToQueryAndParams(String placeholder,
                                                                                 String policyId,
                                                                                 String basePolicyId,
                                                                                 List<FilterCriteria> filterCriteriaList,
                                                                                 Collection<String> sortBy,
                                                                                 long skip,
                                                                                 long limit) {
        // Dispatches each placeholder to its renderer; a string outside the known placeholders
        // fails with a generic error.
        switch (placeholder) {
            case GROUP_OVERRIDES_PLACEHOLDER:
                return Pair.of(placeholder, groupOverridesToQueryAndParams(policyId));
            case BASE_POLICY_ID_PLACEHOLDER:
                return Pair.of(placeholder, basePolicyIdToQueryAndParams(basePolicyId));
            case FILTERED_GROUPS_PLACEHOLDER:
                return Pair.of(placeholder, makeFilteredClause(this::filteredGroupsSwitch, filterCriteriaList));
            case GROUPS_PLACEHOLDER:
                return Pair.of(placeholder, makeFilteredClause(this::groupsSwitch, filterCriteriaList));
            case FINAL_GROUPS_PLACEHOLDER:
                return Pair.of(placeholder, finalGroupsToQueryAndParams(filterCriteriaList));
            case FINAL_GROUP_IDS_PLACEHOLDER:
                return Pair.of(placeholder, finalGroupIdsToQueryAndParams(skip, limit, sortBy));
            case MAIN_JOIN_PLACEHOLDER:
                return Pair.of(placeholder, mainJoinToQueryAndParams(filterCriteriaList));
            case MAIN_ORDER_PLACEHOLDER:
                return Pair.of(placeholder, orderToQueryAndParams(sortBy));
            default:
                throw new ApplicationException("GENERAL.unknownError");
        }
    }

    /**
     * Groups the criteria by their exact key, ORs each group, then ANDs the groups. Example: name
     * SIMILAR a, name SIMILAR b and ruleGroupId EQUALS x give WHERE ((name LIKE '%'||?||'%') OR
     * name LIKE '%'||?||'%') AND (id = ?) with values [a, b, x]. The order of the ANDed groups
     * follows the groupingBy hash map. Keys differing only in case form separate groups, since the
     * switch functions lowercase the key but grouping does not.
     */
    private Pair<String, List<Object>> makeFilteredClause(Function<FilterCriteria, Pair<String, List<Object>>> switchFunction,
                                                                 List<FilterCriteria> criteriaList) {
        List<Pair<String, List<Object>>> sqlParamList = criteriaList.stream().collect(Collectors.groupingBy(FilterCriteria::getKey)).values().stream()
                .map(criteriaGroup -> makeOrQueryForSameFilters(switchFunction, criteriaGroup))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        List<String> sqlList = new ArrayList<>();
        List<Object> paramList = new ArrayList<>();
        for(Pair<String, List<Object>> entry : sqlParamList){
            sqlList.add(entry.getFirst());
            paramList.addAll(entry.getSecond());
        }
        // With no usable criteria the placeholder becomes empty; otherwise the fragment brings its
        // own WHERE keyword.
        String sql = sqlList.isEmpty() ? "" : "WHERE " + String.join("\n AND ", sqlList);
        return Pair.of(sql, paramList);
    }

    private Pair<String, List<Object>> groupOverridesToQueryAndParams(String policyUuid) {
        // Only the policy uuid goes through UUIDUtils.toStringForSqliteExport before binding; the
        // base policy id is bound as passed.
        String policyUuidString = UUIDUtils.toStringForSqliteExport(policyUuid);
        return Pair.of("?", Collections.singletonList(policyUuidString));
    }

    private Pair<String, List<Object>> finalGroupsToQueryAndParams(List<FilterCriteria> filterCriteriaList) {
        String sql = "";
        // Both the key searchchildren and the value true match in any case. With that flag, the
        // union adds the parent row from LSPDB.rule_groups for each filtered group, with true in
        // the seventh of its eight columns.
        boolean addUnion = filterCriteriaList.stream().anyMatch(criteria -> "searchchildren".equalsIgnoreCase(criteria.getKey()) && "true".equalsIgnoreCase(criteria.getValue()));
        if (addUnion) {
            sql = String.join("\n", "UNION",
                                    "SELECT RG.id, RG.name, RG.parent_id, NULL, NULL, NULL, true, NULL",
                                    "FROM LSPDB.rule_groups RG",
                                    "INNER JOIN filtered_groups ON filtered_groups.parent_id=RG.id");
        }
        return Pair.of(sql, new ArrayList<>());
    }

    private Pair<String, List<Object>> mainJoinToQueryAndParams(List<FilterCriteria> filterCriteriaList) {
        // The %s slot gets either an extra OR condition or nothing. The join always matches by id,
        // and also matches all_groups rows whose parent_id is FGI.ID when shouldExpandReferences
        // reports true.
        String sql = "INNER JOIN all_groups AG ON (FGI.id=AG.id%s)";
        if (IntrusionRuleGroupFilterUtils.shouldExpandReferences(filterCriteriaList)) {
            sql = String.format(sql, " OR FGI.ID=AG.parent_id");
        } else {
            sql = String.format(sql, "");
        }
        return Pair.of(sql, new ArrayList<>());
    }

    private Pair<String, List<Object>> finalGroupIdsToQueryAndParams(long skip, long limit, Collection<String> sortBy) {
        String orderBySql = orderToQueryAndParams(sortBy).getFirst();

        // A limit of -1 leaves out LIMIT, and a skip of zero or below leaves out OFFSET. Example:
        // skip 20, limit 10 and sortBy [-name] give ORDER BY name DESC, a line break, then LIMIT
        // 10 OFFSET 20.
        String limitSql = limit != -1 ? LIMIT + " " + limit : "";
        String offsetSql = skip > 0 ? OFFSET + " " + skip : "";

        String sql = orderBySql + "\n" + limitSql + " " + offsetSql;
        return Pair.of(sql, new ArrayList<>());
    }

    private Pair<String, List<Object>> orderToQueryAndParams(Collection<String> sortBy) {
        String sortByString = "";
        if (sortBy != null && !sortBy.isEmpty()) {
            // Each field is lower-cased and every hyphen removed before the lookup, and a leading
            // hyphen picks DESC. Example: [-Name, foo, defaultSecurityLevel] give ORDER BY name
            // DESC, default_sec_level ASC, since foo has no column.
            sortByString = sortBy.stream().map(String::toLowerCase)
                    .filter(sortField -> FILTER_COLUMNS_MAP.containsKey(sortField.replace("-", "")))
                    .map(sortField -> String.join(SPACE, FILTER_COLUMNS_MAP.get(sortField.replace("-", "")), sortField.startsWith("-") ? DESC : ASC))
                    .collect(Collectors.joining(", "));
        }
        String sql = sortByString.isEmpty() ? "" : ORDER_BY + " " + sortByString;
        return Pair.of(sql, new ArrayList<>());
    }

    private Pair<String, List<Object>> basePolicyIdToQueryAndParams(String basePolicyId) {
        return Pair.of("?", Collections.singletonList(basePolicyId));
    }

    private Pair<String, List<Object>> makeOrQueryForSameFilters(Function<FilterCriteria, Pair<String, List<Object>>> switchFunction,
                                                                        List<FilterCriteria> criteriaList) {
        Pair<String, List<Object>> queryAndParams = criteriaList.stream()
                .map(switchFunction).filter(Objects::nonNull).reduce(Pair.of("", new ArrayList<>()),
                        (accumulator, element) -> {
                            // The first fragment is taken as is and each later one is joined with
                            // OR, with parentheses added at every step, so a, b, c end as (((a) OR
                            // b) OR c). ListUtils.union concatenates the values in order, keeping
                            // duplicates.
                            String query = "".equals(accumulator.getFirst()) ? element.getFirst() :
                                    accumulator.getFirst() + SPACE + OR + SPACE + element.getFirst();
                            List<Object> params = ListUtils.union(accumulator.getSecond(), element.getSecond());
                            return Pair.of("(" + query + ")", params);
                        });
        // Returns null when no criterion in the group produced SQL, so the caller drops the whole
        // group.
        return "".equals(queryAndParams.getFirst()) ? null : queryAndParams;
    }

    private Pair<String, List<Object>> filteredGroupsSwitch(FilterCriteria criteria) {
        String sql = null;
        List<Object> params = new ArrayList<>();
        String operator = OPERATOR_SQL_MAP.get(criteria.getOperator());
        String value = criteria.getValue();
        String key = criteria.getKey().toLowerCase();

        switch (key) {
            case "fts":
                // Free text binds the same value twice, once for name and once for description,
                // and wraps it in % through SQL concatenation.
                String placeholder = "'%'||?||'%'";
                sql = String.join(SPACE, "name", operator, placeholder, OR, "description", operator, placeholder);
                params.add(value);
                params.add(value);
                break;
            case "name":
                // Only SIMILAR wraps the value in % signs; other operators compare the name with
                // the value as given.
                placeholder = SIMILAR.equals(criteria.getOperator()) ? "'%'||?||'%'" : "?";
                sql = String.join(SPACE, "name", operator, placeholder);
                params.add(value);
                break;
            case "currentsecuritylevel":
            case "defaultsecuritylevel":
            case "overridesecuritylevel":
                // The word null, in any case, becomes a null test: EQUALS gives IS NULL and any
                // other operator gives IS NOT NULL. Other values go through Integer.parseInt, so
                // non-numeric text throws NumberFormatException out of makeQueryAndParams.
                if ("null".equalsIgnoreCase(value)) {
                    operator = operator.equals(OPERATOR_SQL_MAP.get(EQUALS)) ? IS_NULL : IS_NOT_NULL;
                    sql = String.join(SPACE, FILTER_COLUMNS_MAP.get(key), operator);
                } else {
                    sql = String.join(SPACE, FILTER_COLUMNS_MAP.get(key), operator, "?");
                    params.add(Integer.parseInt(value));
                }
                break;
            case "rulegroupid":
                sql = String.join(SPACE, "id", operator, "?");
                params.add(value);
                break;
            case "issystemdefined":
                // the value goes into the SQL as a literal, so only boolean literals are accepted
                if (value == null || value.matches("(?i)true|false|0|1")) {
                    // A null value passes this check and is written as the word null. A value
                    // outside the pattern yields no fragment, so that criterion is dropped.
                    sql = String.join(SPACE, "system_defined", operator, value);
                }
                break;
            default:
                break;
        }
        return sql != null ? Pair.of(sql, params) : null;
    }

    private Pair<String, List<Object>> groupsSwitch(FilterCriteria criteria) {

        // SQL is produced only for the key childgroups, in any case, with the exact value IS NULL
        // or IS NOT NULL and the operator EQUALS or NOTEQUALS. Both operators give the same
        // fragment.
        if ("childgroups".equals(criteria.getKey().toLowerCase())) {

            if (IS_NULL.equals(criteria.getValue()) || IS_NOT_NULL.equals(criteria.getValue())) {

                if (EQUALS.equals(criteria.getOperator()) || NOTEQUALS.equals(criteria.getOperator())) {
                    String sql;
                    // The value is inverted: asking for IS NULL tests that FG.parent_ID IS NOT
                    // NULL, and the reverse.
                    if (IS_NULL.equals(criteria.getValue())) {
                        sql = "FG.parent_ID IS NOT NULL";
                    } else {
                        sql = "FG.parent_ID IS NULL";
                    }
                    return Pair.of(sql, new ArrayList<>());
                }
            }
        }
        return null;
    }

    /**
     * Reads the template only while the cache is empty, and synchronized stops two callers on this
     * instance from reading at once. Everything from the first -- on each line is cut, so the
     * template cannot hold -- inside a string literal. The remaining lines are joined with \n.
     */
    private synchronized String getRuleGroupsQueryOrReadFromDisk() throws IOException {
        if (selectAllRuleGroupsQuery == null) {
            Resource resource = new ClassPathResource(getAllRuleGroupsFileLocation);
            InputStream inputStream = resource.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            selectAllRuleGroupsQuery = reader.lines()
                    .map(line -> line.split("--")[0])
                    .collect(Collectors.joining("\n"));
        }
        return selectAllRuleGroupsQuery;
    }
}
