/*
 * Chooses the FilterClause subclass for a filter operator and builds it by reflection with the
 * column key and raw value. The operator-to-class table is built once, when the class loads.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.filter.clause;

import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.google.common.collect.ImmutableMap;

import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterClauseFactory {

    private static final Logger logger = LoggerFactory.getLogger(FilterClauseFactory.class);

    private static final ImmutableMap<FilterCriteria.Operator, Class<? extends FilterClause>> FILTER_STRATEGIES = composeFilterOperatorToSqlMap();

    public static FilterClause build(FilterCriteria.Operator operator, String key, String value) {
        try {
            // The chosen class needs a public (String, String) constructor, since getConstructor
            // finds only public ones; an operator with no entry here makes get return null, so the
            // call throws NullPointerException, which the catch below does not handle.
            return FILTER_STRATEGIES.get(operator).getConstructor(String.class,String.class).newInstance(key, value);
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            logger.error("Could not instantiate filter", e);
            // Every reflection failure, including an exception thrown inside the constructor, is
            // logged with its cause and rethrown as the generic ApplicationException.
            throw new ApplicationException("GENERAL.unknownError");
        }
    }

    private static ImmutableMap<FilterCriteria.Operator, Class<? extends FilterClause>> composeFilterOperatorToSqlMap() {
        return ImmutableMap.<FilterCriteria.Operator, Class<? extends FilterClause>>builder()
                .put(FilterCriteria.Operator.EQUALS, EqualsFilterClause.class)
                .put(FilterCriteria.Operator.LESS_THAN, LessThanFilterClause.class)
                .put(FilterCriteria.Operator.MORE_THAN, MoreThanFilterClause.class)
                .put(FilterCriteria.Operator.SIMILAR, SimilarFilterClause.class)
                .build();
    }
}
