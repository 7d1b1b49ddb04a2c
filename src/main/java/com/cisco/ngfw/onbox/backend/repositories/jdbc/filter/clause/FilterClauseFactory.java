/*
 * Turns a filter operator into a FilterClause by looking up the clause class registered for it and
 * invoking its (String, String) constructor reflectively. The composer calls build once per
 * criterion, with the key already mapped to a database column.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.filter.clause;

import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterClauseFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(FilterClauseFactory.class);
    private static final ImmutableMap<FilterCriteria.Operator, Class<? extends FilterClause>> FILTER_STRATEGIES = composeFilterOperatorToSqlMap();

    public static FilterClause build(FilterCriteria.Operator operator, String key, String value) {
        try {
            // Each registered class needs a public (key, value) constructor, since getConstructor
            // finds only public ones; reflection failures, including exceptions thrown inside the
            // constructor and wrapped as InvocationTargetException, are logged and rethrown as a
            // generic ApplicationException.
            Class<? extends FilterClause> filterClass = FILTER_STRATEGIES.get(operator);
            Constructor<? extends FilterClause> filterClauseConstructor = filterClass.getConstructor(String.class, String.class);
            return filterClauseConstructor.newInstance(key, value);
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            LOGGER.error("Could not instantiate filter", e);
            throw new ApplicationException("GENERAL.unknownError");
        }
    }

    /**
     * Five operators are registered; a new operator needs an entry here and a clause class with
     * the constructor described above.
     */
    private static ImmutableMap<FilterCriteria.Operator, Class<? extends FilterClause>> composeFilterOperatorToSqlMap() {
        return ImmutableMap.<FilterCriteria.Operator, Class<? extends FilterClause>>builder()
                .put(FilterCriteria.Operator.EQUALS, EqualsFilterClause.class)
                .put(FilterCriteria.Operator.LESS_THAN, LessThanFilterClause.class)
                .put(FilterCriteria.Operator.MORE_THAN, MoreThanFilterClause.class)
                .put(FilterCriteria.Operator.SIMILAR, SimilarFilterClause.class)
                .put(FilterCriteria.Operator.NOTEQUALS, NotEqualFilterClause.class)
                .build();
    }
}
