/*
 * Builds Guava predicates from filter criteria to filter objects in memory. Each criterion becomes
 * one predicate, and all of them are combined with AND. Field extractors and comparators are
 * looked up through two shared providers each time a predicate is applied, keyed by the input
 * object and the criterion key.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.filters.provider.AbstractProvider;
import com.cisco.ngfw.onbox.backend.repositories.filters.provider.ComparatorProvider;
import com.cisco.ngfw.onbox.backend.repositories.filters.provider.FieldExtractorProvider;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public final class Filters {
    private static final AbstractProvider<Function<Object, Object>> fieldExtractorProvider =
            FieldExtractorProvider.getInstance();
    private static final AbstractProvider<Comparator<Object>> comparatorProvider =
            ComparatorProvider.getInstance();

    private Filters() {
    }

    public static Predicate toPredicate(Collection<FilterCriteria> filterCriteria) {
        List<Predicate<Object>> predicates = new LinkedList<>();
        // Null or empty criteria give a predicate that accepts everything; otherwise
        // Predicates.and applies the predicates in list order and stops at the first false.
        if (filterCriteria != null && !filterCriteria.isEmpty()) {
            filterCriteria.forEach(fc -> predicates.add(toPredicate(fc)));
            return Predicates.and(predicates);
        }
        return Predicates.alwaysTrue();
    }

    @SuppressWarnings("unchecked")
    private static Predicate toPredicate(FilterCriteria filterCriteria) {
        String fieldIdentifier = filterCriteria.getKey();
        String filterValue = filterCriteria.getValue();
        // An operator without a case here, such as SIMILAR, throws when the predicate is built,
        // not when it is applied.
        switch (filterCriteria.getOperator()) {
            case EQUALS:
                return input -> {
                    Function<Object, Object> extractor = fieldExtractorProvider.get(input, fieldIdentifier);
                    // The extracted value's own equals is tested against the filter string, so a
                    // non-string value such as an Integer 5 does not equal "5".
                    return extractor.apply(input).equals(filterValue);
                };
            case NOTEQUALS:
                return input -> {
                    Function<Object, Object> extractor = fieldExtractorProvider.get(input, fieldIdentifier);
                    return !extractor.apply(input).equals(filterValue);
                };
            case LESS_THAN:
                return input -> {
                    Comparator<Object> comparator = comparatorProvider.get(input, fieldIdentifier);
                    // The comparator is given the whole input object and the raw filter string,
                    // not an extracted field value.
                    return comparator.compare(input, filterValue) < 0;
                };
            case MORE_THAN:
                return input -> {
                    Comparator<Object> comparator = comparatorProvider.get(input, fieldIdentifier);
                    return comparator.compare(input, filterValue) > 0;
                };
            default:
                throw new UnsupportedOperationException();
        }
    }

}
