/*
 * Builds the complete SQL text and positional parameter list for listing intrusion rule groups,
 * starting from a SQL template read from the classpath. makeQueryAndParams loads the template once
 * and caches it in a static field. For each of eight placeholders, in a fixed order, it generates
 * a fragment and its parameters, substitutes the fragment and appends the parameters in that same
 * order. That order must therefore match the order in which the template's placeholders appear.
 * The fragments come from the filter criteria (OR within a key, AND across keys), the policy's
 * overridden group levels, a base policy id, sorting and paging.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.filter.composer;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.enums.SecurityLevel;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.utils.IntrusionRuleGroupFilterUtils;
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
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.commons.collections.MapUtils;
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
public class IntrusionRuleGroupFilterQueryComposer {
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

    private static final String GROUP_OVERRIDES_PLACEHOLDER = "{group_overrides}";
    private static final String BASE_POLICY_ID_PLACEHOLDER = "{base_policy_id}";
    private static final String FILTERED_GROUPS_PLACEHOLDER = "{filtered_groups}";
    private static final String FINAL_GROUPS_PLACEHOLDER = "{final_groups}";
    private static final String GROUPS_PLACEHOLDER = "{groups}";
    private static final String FINAL_GROUP_IDS_PLACEHOLDER = "{final_group_ids}";
    private static final String MAIN_JOIN_PLACEHOLDER = "{main_join}";
    private static final String MAIN_ORDER_PLACEHOLDER = "{main_order}";



    /**
     * Only these five operators have SQL forms. SIMILAR becomes LIKE, and filteredGroupsSwitch
     * pairs it with a '%'||?||'%' pattern.
     */
    private static final ImmutableMap<FilterCriteria.Operator, String> OPERATOR_SQL_MAP =
            ImmutableMap.of(
                    FilterCriteria.Operator.NOTEQUALS, "!=",
                    FilterCriteria.Operator.EQUALS, "=",
                    FilterCriteria.Operator.LESS_THAN, "<",
                    FilterCriteria.Operator.MORE_THAN, ">",
                    FilterCriteria.Operator.SIMILAR, "LIKE"
            );

    /**
     * Maps lower-case client keys to columns. Both the security-level filters and ORDER BY use it,
     * and a sort key that is not found here is dropped.
     */
    private static final ImmutableMap<String, String> FILTER_COLUMNS_MAP =
            ImmutableMap.of(
                    "currentsecuritylevel", "current_sec_level",
                    "defaultsecuritylevel", "default_sec_level",
                    "name", "name",
                    "overridesecuritylevel", "override_sec_level"
            );

    /**
     * Sets the substitution order, and so the order in which parameters are collected. Only the
     * base policy id and filtered groups entries ever contribute parameters.
     */
    private static final ImmutableList<String> SQL_PLACEHOLDERS_IN_ORDER =
            ImmutableList.of(
                    GROUP_OVERRIDES_PLACEHOLDER,
                    BASE_POLICY_ID_PLACEHOLDER,
                    FILTERED_GROUPS_PLACEHOLDER,
                    FINAL_GROUPS_PLACEHOLDER,
                    GROUPS_PLACEHOLDER,
                    FINAL_GROUP_IDS_PLACEHOLDER,
                    MAIN_JOIN_PLACEHOLDER,
                    MAIN_ORDER_PLACEHOLDER
            );

    private ConfigurationEntityRepository configurationEntityRepository;
    @Value("${getAllRuleGroups.location}")
    private String getAllRuleGroupsFileLocation;

    /**
     * Static, so the template read on first use is shared by every instance and is never re-read.
     */
    private static String selectAllRuleGroupsQuery;

    @Autowired
    public IntrusionRuleGroupFilterQueryComposer(ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
    }

    /**
     * policyUuid must resolve to an IntrusionPolicy, because its overridden groups are read.
     * sortBy feeds both ORDER BY placeholders. A limit of -1 means no LIMIT, and a skip of 0 or
     * less means no OFFSET.
     */
    public Pair<String, List<Object>> makeQueryAndParams(String basePolicyId,
                                                         String policyUuid,
                                                         List<FilterCriteria> filterCriteriaList,
                                                         Collection<String> sortBy,
                                                         long skip,
                                                         long limit,
                                                         @NotNull RepositoryParam param) {
        String mainQuery;
        try {
            mainQuery = getRuleGroupsQueryOrReadFromDisk();
        } catch (IOException e) {
            LOGGER.error("Failed to find getAllRulesFile at: " + getAllRuleGroupsFileLocation, e);
            // A missing or unreadable template is logged with its location and surfaced only as a
            // generic application error.
            throw new ApplicationException("GENERAL.unknownError");
        }
        List<Object> mainParams = new ArrayList<>();
        // The stream keeps the order of SQL_PLACEHOLDERS_IN_ORDER, which fixes the order in which
        // parameters are appended below.
        List<Pair<String, Pair<String, List<Object>>>> placeholderQueryParams =
                SQL_PLACEHOLDERS_IN_ORDER.stream().map(sqlPlaceholder -> {
                    return placeholderToQueryAndParams(sqlPlaceholder, policyUuid, basePolicyId, filterCriteriaList, sortBy, skip, limit, param);
                }).collect(Collectors.toList());
        for (Pair<String, Pair<String, List<Object>>> placeholderQueryParam : placeholderQueryParams) {
            final String placeholder = placeholderQueryParam.getFirst();
            final String query = placeholderQueryParam.getSecond().getFirst();
            final List<Object> params = placeholderQueryParam.getSecond().getSecond();
            // String.replace substitutes every occurrence. A placeholder that carries parameters
            // must appear exactly once in the template, because its parameters are added once,
            // even if the placeholder is absent.
            mainQuery = mainQuery.replace(placeholder, query);

            mainParams.addAll(params);
        }

        // In multiline mode this deletes lines holding only spaces or tabs, such as those left
        // behind when a fragment comes out empty.
        mainQuery = mainQuery.trim().replaceAll("(?m)^[ \t]*\r?\n", ""); //remove empty lines

        return Pair.of(mainQuery, mainParams);
    }

    private Pair<String, Pair<String, List<Object>>> placeholderToQueryAndParams(
            String placeholder, String policyUuid, String basePolicyId, List<FilterCriteria> filterCriteriaList,
            Collection<String> sortBy, long skip, long limit, RepositoryParam repositoryParam) {
        switch (placeholder) {
            case GROUP_OVERRIDES_PLACEHOLDER:
                return Pair.of(placeholder, groupOverridesToQueryAndParams(policyUuid, repositoryParam));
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
     * Groups criteria by their raw key, ORs the fragments inside each group and drops groups that
     * produced nothing. It then ANDs the rest after WHERE. groupingBy gives no defined key order,
     * but SQL and parameters are gathered in the same pass, so they stay aligned. For example,
     * name SIMILAR a, name SIMILAR b and rulegroupid EQUALS 5 can give WHERE ((name LIKE
     * '%'||?||'%') OR name LIKE '%'||?||'%') AND (id = ?) with [a, b, 5].
     */
    private Pair<String, List<Object>> makeFilteredClause(Function<FilterCriteria, Pair<String, List<Object>>> switchFunction,
                                                          List<FilterCriteria> criteriaList) {

        final List<Pair<String, List<Object>>> sqlParamList = criteriaList.stream()
                .collect(Collectors.groupingBy(FilterCriteria::getKey)).values().stream()
                .map(cl -> makeOrQueryForSameFilters(switchFunction, cl))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        final List<String> sqlList = new ArrayList<>();
        final List<Object> paramList = new ArrayList<>();
        for (Pair<String, List<Object>> entry : sqlParamList) {
            sqlList.add(entry.getFirst());
            paramList.addAll(entry.getSecond());
        }

        // With no usable criteria the fragment is empty, so the template gets no WHERE at all.
        final String sql = sqlList.isEmpty() ? "" : WHERE + SPACE + String.join("\n" + SPACE + AND + SPACE, sqlList);

        return Pair.of(sql, paramList);
    }

    /**
     * Builds an inline row set of (group id, level) pairs for the policy's overridden rule groups,
     * joined with UNION. Values are written into the text rather than bound, so this fragment adds
     * no parameters. With no overrides it yields a single row of two NULLs, so the template still
     * has a row source.
     */
    private Pair<String, List<Object>> groupOverridesToQueryAndParams(String policyUuid, RepositoryParam param) {

        String query = "SELECT NULL, NULL";
        Map<String, Integer> overrideMap = configurationEntityRepository.getObjectByUuid(IntrusionPolicy.class, policyUuid, param).getOverridenRuleGroups().
                entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), entry -> SecurityLevel.getSecurityLevel(entry.getValue())));
        if (MapUtils.isNotEmpty(overrideMap)) {
            query = "SELECT " + overrideMap.entrySet().stream().map(e -> String.format("\"%s\", %s", e.getKey(), e.getValue().toString())).collect(Collectors.joining(" \nUNION\n SELECT "));
        }
        return Pair.of(query, new ArrayList<>());
    }

    private Pair<String, List<Object>> finalGroupsToQueryAndParams(List<FilterCriteria> filterCriteriaList) {
        // When searchchildren is "true" (case-insensitive), the UNION below adds the parent row of
        // each filtered group, padded with NULL columns.
        boolean addUnion = filterCriteriaList.stream()
                .anyMatch(criteria ->
                        "searchchildren".equalsIgnoreCase(criteria.getKey()) && "true".equalsIgnoreCase(criteria.getValue()));

        String sql = "";
        if (addUnion) {
            sql = String.join("\n",
                    "UNION",
                    "SELECT RG.id, RG.name, RG.parent_id, NULL, NULL, NULL",
                    "FROM rule_groups RG",
                    "INNER JOIN filtered_groups ON filtered_groups.parent_id=RG.id"
            );
        }

        return Pair.of(sql, new ArrayList<>());
    }

    private Pair<String, List<Object>> mainJoinToQueryAndParams(List<FilterCriteria> filterCriteriaList) {
        String sql;

        // With expansion, a final group id also matches rows whose parent_id equals it, which
        // pulls in its child groups.
        if (IntrusionRuleGroupFilterUtils.shouldExpandReferences(filterCriteriaList)) {
            sql = "INNER JOIN all_groups AG ON (FGI.id=AG.id OR FGI.ID=AG.parent_id)";
        } else {
            sql = "INNER JOIN all_groups AG ON (FGI.id=AG.id)";
        }

        return Pair.of(sql, new ArrayList<>());
    }

    /**
     * Adds paging to the id subquery. Example: limit 10 and skip 20 give the ORDER BY, then "LIMIT
     * 10 OFFSET 20". Limit -1 and skip 0 leave a line holding a single space, which the blank-line
     * cleanup can remove.
     */
    private Pair<String, List<Object>> finalGroupIdsToQueryAndParams(long skip, long limit, Collection<String> sortBy) {

            String orderBySql = orderToQueryAndParams(sortBy).getFirst();
            final String limitSql = limit != -1 ? LIMIT + SPACE + limit : "";
            final String offsetSql = skip > 0 ? OFFSET + SPACE + skip : "";
            String sql = orderBySql + "\n" + limitSql + SPACE + offsetSql;

            return Pair.of(sql, new ArrayList<>());
    }

    /**
     * Each key is lower-cased, and a leading '-' selects DESC. replace strips every '-' before the
     * lookup. Example: ["-name", "currentSecurityLevel", "bogus"] gives ORDER BY name DESC,
     * current_sec_level ASC. A null or empty sortBy gives an empty fragment.
     */
    private Pair<String, List<Object>> orderToQueryAndParams(Collection<String> sortBy) {
        String data = "";
        if (null != sortBy && !sortBy.isEmpty()) {
            data = sortBy.stream().map(String::toLowerCase)
                    .filter(key -> FILTER_COLUMNS_MAP.containsKey(key.replace("-", "")))
                    .map(key -> String.join(SPACE, FILTER_COLUMNS_MAP.get(key.replace("-", "")), ((key.startsWith("-") ? DESC : ASC))))
                    .collect(Collectors.joining(", "));
        }

        String sql = data.isEmpty() ? "" : ORDER_BY + SPACE + data;

        return Pair.of(sql, new ArrayList<>());
    }


    private Pair<String, List<Object>> basePolicyIdToQueryAndParams(String basePolicyId) {
        // This is the only fragment that binds a value: {base_policy_id} becomes a single ? tied
        // to basePolicyId.
        return Pair.of("?", Collections.singletonList(basePolicyId));
    }

    /**
     * Folds the fragments of one key with OR and wraps the running text in parentheses at each
     * step. For fragments a, b, c the result is (((a) OR b) OR c). Because even a single fragment
     * gets wrapped, the internal OR of fts stays grouped. It returns null when no criterion
     * produced SQL, so makeFilteredClause drops that key.
     */
    private Pair<String, List<Object>> makeOrQueryForSameFilters(Function<FilterCriteria, Pair<String, List<Object>>> switchFunction,
                                                                 List<FilterCriteria> criteriaList) {
        final Pair<String, List<Object>> queryAndParams = criteriaList.stream()
                .map(switchFunction)
                .filter(Objects::nonNull)
                .reduce(Pair.of("", new ArrayList<>()), (accumulator, element) -> {
                    final String query = "".equals(accumulator.getFirst()) ? element.getFirst() :
                            new StringBuilder()
                                    .append(accumulator.getFirst())
                                    .append(SPACE)
                                    .append(OR)
                                    .append(SPACE)
                                    .append(element.getFirst())
                                    .toString();
                    // ListUtils.union returns a new list with the accumulator's items first, so
                    // parameters follow the order of the criteria.
                    final List<Object> params = ListUtils.union(accumulator.getSecond(), element.getSecond());
                    return Pair.of("(" + query + ")", params);
                });
        return "".equals(queryAndParams.getFirst()) ? null : queryAndParams;
    }

    /**
     * Keys are matched lower-cased. Any key not handled here, such as childgroups or
     * searchchildren, returns null and adds nothing to the filtered-groups WHERE.
     */
    private Pair<String, List<Object>> filteredGroupsSwitch(FilterCriteria criteria) {
        String sql = null;
        final List<Object> params = new ArrayList<>();

        String operator = OPERATOR_SQL_MAP.get(criteria.getOperator());
        String value = criteria.getValue();
        String key = criteria.getKey().toLowerCase();

        switch (key) {
            case "rulegroupid":
                sql = String.join(SPACE, "id", operator, "?");
                params.add(value);
                break;
            case "name":
                // SIMILAR wraps the bound value in % on both sides for a substring match. Other
                // operators compare against the value exactly.
                final String placeholder = FilterCriteria.Operator.SIMILAR.equals(criteria.getOperator()) ? "'%'||?||'%'" : "?";
                sql = String.join(SPACE, "name", operator, placeholder);
                params.add(value);
                break;
            case "fts":
                final String ftsPlaceholder = "'%'||?||'%'";
                // Searches name or description with the same value, so the value is bound twice,
                // once for each ?.
                sql = String.join(SPACE, "name", operator, ftsPlaceholder, OR, "description", operator, ftsPlaceholder);
                params.add(value);
                params.add(value);
                break;
            case "currentsecuritylevel":
            case "overridesecuritylevel":
            case "defaultsecuritylevel":
                // A value of "null" becomes IS NULL for EQUALS and IS NOT NULL for any other
                // operator. Otherwise the value is bound as an int, and a non-numeric value throws
                // NumberFormatException.
                if ("null".equalsIgnoreCase(value)) {
                    operator = operator.equals(OPERATOR_SQL_MAP.get(FilterCriteria.Operator.EQUALS)) ? IS_NULL : IS_NOT_NULL;
                    sql = String.join(SPACE, FILTER_COLUMNS_MAP.get(key), operator);
                } else {
                    sql = String.join(SPACE, FILTER_COLUMNS_MAP.get(key), operator, "?");
                    params.add(Integer.parseInt(value));
                }
                break;
        }

        return sql != null ? Pair.of(sql, params) : null;
    }

    private Pair<String, List<Object>> groupsSwitch(FilterCriteria criteria) {
        String sql = null;

        // Only childgroups criteria whose value is exactly "IS NULL" or "IS NOT NULL"
        // (case-sensitive), with EQUALS or NOTEQUALS, produce a fragment. The value "IS NULL"
        // selects rows with a non-null parent_ID and "IS NOT NULL" selects rows with none. The
        // operator does not change the SQL.
        if (("childgroups".equals(criteria.getKey().toLowerCase()))
                && ((IS_NULL.equals(criteria.getValue()) || (IS_NOT_NULL.equals(criteria.getValue())))
                && (FilterCriteria.Operator.EQUALS.equals(criteria.getOperator())
                || FilterCriteria.Operator.NOTEQUALS.equals(criteria.getOperator())))) {
            if (IS_NULL.equals(criteria.getValue())) {
                sql = "FG.parent_ID IS NOT NULL";
            } else {
                sql = "FG.parent_ID IS NULL";
            }
            return Pair.of(sql, new ArrayList<>());
        }

        return null;
    }

    /**
     * synchronized, so concurrent first calls on this instance read the file only once. Everything
     * from the first "--" on each line is dropped before the lines are rejoined.
     */
    private synchronized String getRuleGroupsQueryOrReadFromDisk() throws IOException {
        if (selectAllRuleGroupsQuery == null) {
            final Resource resource = new ClassPathResource(getAllRuleGroupsFileLocation);
            final InputStream inputStream = resource.getInputStream();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            selectAllRuleGroupsQuery = reader.lines().map(line -> line.split("--")[0]).collect(Collectors.joining("\n"));
        }
        return selectAllRuleGroupsQuery;
    }
}
