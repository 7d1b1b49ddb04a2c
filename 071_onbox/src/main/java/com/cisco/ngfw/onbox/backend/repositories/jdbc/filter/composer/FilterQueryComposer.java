/*
 * Builds a SQL WHERE string and its ordered bind parameters from client filters, with the map from
 * client keys to columns supplied by a subclass. Filters are grouped by mapped column, one
 * FilterClause is built per filter, and clauses are emitted column by column in the map's value
 * order. The parameters are then read from that same clause list, so the nth parameter matches the
 * nth placeholder. All clauses are joined with AND.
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

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
public abstract class FilterQueryComposer {

    /**
     * Set while the superclass part of the object is built, so the subclass override runs before
     * any subclass instance field is assigned and may use only constants; it must stay above the
     * next field, which reads it.
     */
    private final ImmutableMap<String, String> CLIENT_TO_DATABASE_COLUMN = composeClientToDatabaseColumnMap();

    private final ImmutableList<String> SUPPORTED_FILTERING_FIELDS = ImmutableList.copyOf(CLIENT_TO_DATABASE_COLUMN.values());

    private static final String OPERATOR_AND = " AND ";

    public AuditFilterQuery createFilterQuery(List<FilterCriteria> filters) {
        ListMultimap<String, FilterCriteria> keyToFilters = createKeyToFilters(filters);
        ImmutableList<FilterClause> clauses = allFilterClauses(keyToFilters);
        String query = joinFilterClausesSql(clauses);
        List<Object> parameters = filterParametersForQuery(clauses);
        return new AuditFilterQuery(query, parameters);
    }

    private ImmutableList<FilterClause> allFilterClauses(ListMultimap<String, FilterCriteria> keyToFilters) {
        ImmutableList.Builder<FilterClause> clauses = ImmutableList.builder();
        // Looping over supported columns rather than over the grouped filters fixes clause order
        // to the map order; a column with no filters gets an empty list from the multimap and adds
        // nothing.
        for (String field : SUPPORTED_FILTERING_FIELDS) {
            List<FilterCriteria> filters = keyToFilters.get(field);
            clauses.addAll(filterClauses(field, filters));
        }
        return clauses.build();
    }

    private String joinFilterClausesSql(List<FilterClause> clauses) {
        List<String> sql = new LinkedList<>();
        for (FilterClause clause : clauses) {
            sql.add(clause.getSQL());
        }
        String where = joinNonEmpty(sql, OPERATOR_AND);
        // Example with the audit-events map: a user filter "a,b" and a timestamp filter "100..200"
        // give "WHERE  (username = ?) OR (username = ?)  AND  (( timestamp >= ? AND timestamp <= ?
        // )) " with parameters a, b, 100, 200; no clauses give an empty string.
        return where.length() > 0 ? "WHERE " + where :  "";
    }

    private List<Object> filterParametersForQuery(List<FilterClause> clauses) {
        List<Object> parameters = new LinkedList<>();
        for (FilterClause clause : clauses) {
            if (SUPPORTED_FILTERING_FIELDS.contains(clause.getKey())) {
                parameters.addAll(clause.getValues());
            }
        }
        return parameters;
    }

    private ListMultimap<String, FilterCriteria> createKeyToFilters(@Nullable List<FilterCriteria> filters) {
        if (filters == null) {
            return ArrayListMultimap.create();
        }
        // A filter key missing from the column map goes under a null key, which no supported
        // column looks up, so that filter is skipped.
        ListMultimap<String, FilterCriteria> keyToFilters = ArrayListMultimap.create();
        for (FilterCriteria filter : filters) {
            // Client keys are lowercased before lookup, so the map keys must be lowercase; several
            // filters on one column keep their arrival order and each becomes its own clause.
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


    protected abstract ImmutableMap<String, String> composeClientToDatabaseColumnMap();
}
