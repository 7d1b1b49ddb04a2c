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
    public static final String FTS = "fts";
    public static final String POLICY_ID = "policy_id";

    // These are the strings available to the user to search by 'defaultstate'
    // they correspond to the rule_action (below in composeClientToDatabaseColumnMap)
    public static final String SNORT3_DROP_ACTION = "DROP";
    public static final String SNORT3_ALERT_ACTION = "ALERT";
    public static final String SNORT3_BLOCK_ACTION = "BLOCK";
    public static final String SNORT3_REWRITE_ACTION = "REWRITE";

    /**
     * Holds a WHERE fragment together with its positional parameters, in matching order.
     */
    public static class IntusionPolicyFilterQuery {
        public final String whereQuery;
        public final ImmutableList<?> whereParameters;

        public IntusionPolicyFilterQuery(String whereQuery, List<?> whereParameters) {
            this.whereQuery = whereQuery;
            // Copies the list into an immutable list, so later changes by the caller are not seen.
            // A null list or null elements make copyOf throw.
            this.whereParameters = ImmutableList.copyOf(whereParameters);
        }
    }

    @Override
    protected ImmutableMap<String, String> composeClientToDatabaseColumnMap() {
        return new ImmutableMap.Builder<String, String>()
                    .put(DEFAULT_STATE, "rule_action")
                    .put(GID, "gid")
                    .put(SID, "sid")
                    .put(FTS, "rule_text")
                    .put(POLICY_ID, "policy_id")
                    .build();
    }

    /**
     * this is used for retrieving intrusion rules in snort3, assigned to an intrusion policy. SQL native code is used here to handle specific cases of
     * GID:SID filtering, built around the legacy filtering of snort2 rules.
     *
     * @param filters   List of filters to be applied.
     * @return IntusionPolicyFilterQuery object containing the where clause and its corresponding parameters
     * */
    public IntusionPolicyFilterQuery createFilterQueryForIRS(List<FilterCriteria> filters){

        ListMultimap<String, FilterCriteria> keyToFilters = createKeyToFilters(filters);
        ImmutableList<FilterClause> clauses = allFilterClauses(keyToFilters);
        String whereQuery = joinFilterClausesSql(clauses);
        List<Object> whereParameters = filterParametersForQuery(clauses);
        // A policy_id filter also matches rows whose policy_id is NULL. Only the text changes, so
        // the parameter list and its single bound value stay the same.
        if (whereQuery.contains("policy_id = ?")) {
            whereQuery = whereQuery.replace("policy_id = ?", "policy_id = ? OR policy_id IS NULL");
        }
        return new IntusionPolicyFilterQuery(whereQuery, whereParameters);
    }
}
