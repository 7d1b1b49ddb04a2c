/*
 * Builds a WHERE clause and its positional parameters from client filter criteria.
 * createFilterQuery maps each criterion's lowercased key to a database column through the
 * subclass-supplied map, builds one FilterClause per criterion, ANDs the clauses' SQL and
 * concatenates their values in the same order, so the nth parameter fills the nth placeholder.
 * Criteria whose key has no mapping are dropped.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.filter.composer;

import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.filter.clause.FilterClause;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.filter.clause.FilterClauseFactory;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public abstract class FilterQueryComposer {

    /**
     * Filled by an abstract call while this base constructor runs, before subclass fields are
     * initialized, so the subclass's composeClientToDatabaseColumnMap must not read its own
     * instance fields; SUPPORTED_FILTERING_FIELDS below depends on this field being set first.
     */
    protected final ImmutableMap<String, String> CLIENT_TO_DATABASE_COLUMN = composeClientToDatabaseColumnMap();

    private final ImmutableList<String> SUPPORTED_FILTERING_FIELDS = ImmutableList.copyOf(CLIENT_TO_DATABASE_COLUMN.values());
    private static final String OPERATOR_AND = " AND ";

    public AuditFilterQuery createFilterQuery(List<FilterCriteria> filters) {
        ListMultimap<String, FilterCriteria> keyToFilters = createKeyToFilters(filters);

        ImmutableList<FilterClause> clauses = allFilterClauses(keyToFilters);

        String query = joinFilterClausesSql(clauses);

        List<Object> parameters = filterParametersForQuery(clauses);

        return new AuditFilterQuery(query, parameters);
    }

    protected abstract ImmutableMap<String, String> composeClientToDatabaseColumnMap();

    /**
     * Clauses come out grouped by column in the order of the map's values, and within a column in
     * the order the criteria arrived; a column with no criteria contributes nothing.
     */
    protected ImmutableList<FilterClause> allFilterClauses(ListMultimap<String, FilterCriteria> keyToFilters) {
        ImmutableList.Builder<FilterClause> clauses = ImmutableList.builder();

        for (String field : SUPPORTED_FILTERING_FIELDS) {
            List<FilterCriteria> filters = keyToFilters.get(field);
            clauses.addAll(filterClauses(field, filters));
        }

        return clauses.build();
    }

    /**
     * Each clause yields a parenthesised, space-padded fragment, so two clauses give "WHERE  (a >
     * ?)  AND  (b = ?) "; no clauses give an empty string rather than a bare WHERE.
     */
    protected String joinFilterClausesSql(List<FilterClause> clauses) {
        List<String> sql = new LinkedList<>();
        for (FilterClause clause : clauses) {
            sql.add(clause.getSQL());
        }

        String where = joinNonEmpty(sql, OPERATOR_AND);
        if (where.length() > 0) {
            return "WHERE " + where;
        }
        return "";
    }

    protected List<Object> filterParametersForQuery(List<FilterClause> clauses) {
        List<Object> parameters = new LinkedList<>();
        for (FilterClause clause : clauses) {
            // Clauses built by allFilterClauses always pass this check, which keeps the parameter
            // list in step with the SQL.
            if (SUPPORTED_FILTERING_FIELDS.contains(clause.getKey())) {
                parameters.addAll(clause.getValues());
            }
        }
        return parameters;
    }

    protected ListMultimap<String, FilterCriteria> createKeyToFilters(@Nullable List<FilterCriteria> filters) {
        if (filters == null) {
            return ArrayListMultimap.create();
        }

        ListMultimap<String, FilterCriteria> keyToFilters = ArrayListMultimap.create();
        for (FilterCriteria filter : filters) {
            // A key missing from the map is stored under null and never read, because
            // allFilterClauses looks up only mapped columns.
            keyToFilters.put(CLIENT_TO_DATABASE_COLUMN.get(filter.getKey().toLowerCase()), filter);
        }
        return keyToFilters;
    }

    private static String joinNonEmpty(List<String> items, String separator) {
        List<String> itemsToJoin = new ArrayList<>();
        for (String item : items) {
            if (item.length() > 0) {
                itemsToJoin.add(item);
            }
        }
        return StringUtils.join(itemsToJoin, separator);
    }

    private static List<FilterClause> filterClauses(String field, List<FilterCriteria> fieldFilters) {
        List<FilterClause> clauses = new ArrayList<>();
        for (FilterCriteria filter : fieldFilters) {
            FilterClause filterStrategy = FilterClauseFactory.build(filter.getOperator(), field, filter.getValue());
            clauses.add(filterStrategy);
        }

        return clauses;
    }


    public static class AuditFilterQuery {
        public final String whereQuery;
        public final ImmutableList<?> whereParameters;

        public AuditFilterQuery(String whereQuery, List<?> whereParameters) {
            this.whereQuery = whereQuery;
            this.whereParameters = ImmutableList.copyOf(whereParameters);
        }
    }
}
