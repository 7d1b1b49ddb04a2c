/*
 * Maps client filter keys for Snort 3 intrusion rules to database column names, and turns a list
 * of filter criteria into a WHERE fragment with its bound parameters. createFilterQueryForIRS runs
 * the criteria through helpers inherited from FilterQueryComposer to get the clause SQL and the
 * parameter list. It then widens any policy_id equality so that rows without a policy_id also
 * match, and wraps the result in an immutable holder.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.filter.composer;

import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.filter.clause.FilterClause;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class IntrusionPolicySnort3FilterQueryComposer extends FilterQueryComposer {

    public static final String DEFAULT_STATE = "defaultstate";
    public static final String GID = "gid";
    public static final String SID = "sid";
    public static final String FTS = "fts"; //full text search
    public static final String POLICY_ID = "policy_id";
    public static final String DROP_ACTION = "DROP";
    public static final String SNORT3_DROP_ACTION = "block";

    @Override
    protected ImmutableMap<String, String> composeClientToDatabaseColumnMap() {
        // Keys are the client-facing filter names and values are the columns they stand for: fts
        // searches rule_text, and defaultstate is matched against rule_action.
        return ImmutableMap.<String, String>builder()
                .put(DEFAULT_STATE, "rule_action")
                .put(GID, "gid")
                .put(SID, "sid")
                .put(FTS, "rule_text")
                                .put(POLICY_ID, "policy_id")
                .build();
    }

    public IntusionPolicyFilterQuery createFilterQueryForIRS(List<FilterCriteria> filterCriteriaList) {
        final ListMultimap<String, FilterCriteria> keyToFilters = createKeyToFilters(filterCriteriaList);
        final ImmutableList<FilterClause> filterClauses = allFilterClauses(keyToFilters);
        String sql = joinFilterClausesSql(filterClauses);
        List<?> filterParameters = filterParametersForQuery(filterClauses);
        // Only the exact text "policy_id = ?" is rewritten. The number of ? marks stays the same,
        // so filterParameters still lines up with the SQL.
        if (sql.contains("policy_id = ?")) {
            sql = sql.replace("policy_id = ?", "policy_id = ? OR policy_id IS NULL");
        }
        return new IntusionPolicyFilterQuery(sql, filterParameters);
    }

    public static class IntusionPolicyFilterQuery {
        public final String whereQuery;
        public final ImmutableList<?> whereParameters;

        public IntusionPolicyFilterQuery(String whereQuery, List<?> whereParameters) {
            this.whereQuery = whereQuery;
            // copyOf takes a snapshot, so later changes to the caller's list do not reach the
            // query. Guava's copyOf throws NullPointerException on null elements.
            this.whereParameters = ImmutableList.copyOf(whereParameters);
        }
    }
}
