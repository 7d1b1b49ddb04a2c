/*
 * Combines a collection of FilterCriteria into one Guava Predicate: each criterion supplies its
 * own predicate, and these are joined with a logical AND, so an object passes only if every
 * criterion accepts it.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Filter Utility class that converts {@link FilterCriteria}
 * to equivalent Guava {@link Predicate}.
 *
 */
 public final class Filters {

    private Filters() {
    }

    public static Predicate toPredicate( Collection<FilterCriteria> filterCriteria) {
        List<Predicate<Object>> predicates = new LinkedList<>();
        // A null or empty collection yields a predicate that accepts everything.
        if (filterCriteria == null || filterCriteria.isEmpty()) {
            return Predicates.alwaysTrue();
        }
        for (FilterCriteria criteria : filterCriteria) {
            Predicate predicate = criteria.toPredicate();
            predicates.add(predicate);
        }
        return Predicates.and(predicates);
    }
}
