/*
 * Holds one filter term as a key, a string value and an operator parsed from a one-character
 * symbol, and can turn the term into a Guava Predicate for filtering objects in memory. The
 * constructor validates all three parts and maps the symbol to an Operator constant. Each constant
 * builds its predicate from the value and from the key, which names the field to read or compare,
 * and delegates that work to provider singletons shared by all constants.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.backend.repositories.filters.provider.AbstractProvider;
import com.cisco.ngfw.onbox.backend.repositories.filters.provider.ComparatorProvider;
import com.cisco.ngfw.onbox.backend.repositories.filters.provider.FieldExtractorProvider;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.util.Comparator;

import net.minidev.json.annotate.JsonIgnore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterCriteria {
    private static Logger logger = LoggerFactory.getLogger(FilterCriteria.class);
    private String key;
    private String value;
    private Operator operator;

    public enum Operator {
        EQUALS(":") {
            Predicate toPredicate(final Object filterValue, final String fieldIdentifier) {

                return new Predicate<Object>() {
                    @Override
                    public boolean apply(Object input) {

                        // Extract field from object by string identifier
                        Function<Object, Object> fieldExtractor = fieldExtractorProvider.get(input, fieldIdentifier);
                        // The extractor is fetched for each input on every apply. The extracted
                        // value must not be null, since equals is called on it.
                        Object originalValue = fieldExtractor.apply(input);

                        // From FilterCriteria.toPredicate the filter value is the raw String, so a
                        // match needs the field's equals to accept that String.
                        return originalValue.equals(filterValue);
                    }
                };
            }
        },
        SIMILAR("~") {
            Predicate toPredicate(Object filterValue, String fieldIdentifier) {
                // fromString still accepts "~", so such a criterion can be created; only asking it
                // for a predicate throws.
                throw new UnsupportedOperationException();
            }
        },
        NOTEQUALS("!") {
            Predicate toPredicate(final Object filterValue, final String fieldIdentifier) {
                return new Predicate<Object>() {
                    @Override
                    public boolean apply(Object input) {

                        // Extract field from object by string identifier
                        Function<Object, Object> fieldExtractor = fieldExtractorProvider.get(input, fieldIdentifier);
                        Object originalValue = fieldExtractor.apply(input);

                        return !originalValue.equals(filterValue);
                    }
                };
            }
        },
        LESS_THAN("<") {
            Predicate toPredicate(final Object filterValue, final String fieldIdentifier) {
                return new Predicate<Object>() {
                    @Override
                    public boolean apply(Object input) {

                        // Get comparator for object
                        Comparator comparator = comparatorProvider.get(input, fieldIdentifier);
                        // The comparator gets the whole input object, not an extracted field, plus
                        // the filter value. A result of -1 passes and 0 fails.
                        int result = comparator.compare(input, filterValue);

                        return result < 0;
                    }
                };
            }
        },
        MORE_THAN(">") {
            Predicate toPredicate(final Object filterValue, final String fieldIdentifier) {
                return new Predicate<Object>() {
                    @Override
                    public boolean apply(Object input) {

                        // Get comparator for object
                        Comparator comparator = comparatorProvider.get(input, fieldIdentifier);
                        int result = comparator.compare(input, filterValue);

                        // Strictly greater, so a result of 0 (equal) is rejected here as well.
                        return result > 0;
                    }
                };
            }
        };

        private String operator;
        /**
         * Both providers are fetched once per constant when the enum initialises.
         */
        final AbstractProvider<Function<Object, Object>> fieldExtractorProvider;
        final AbstractProvider<Comparator<Object>> comparatorProvider;

        Operator(String operator) {
            setOperator(operator);
            fieldExtractorProvider = FieldExtractorProvider.getInstance();
            comparatorProvider = ComparatorProvider.getInstance();
        }

        abstract Predicate toPredicate(final Object filterValue, final String fieldIdentifier);

        public String getOperator() {
            return operator;
        }

        /**
         * The symbol is held on the enum constant itself, so setting it changes what fromString
         * matches for every later caller.
         */
        public void setOperator(String operator) {
            this.operator = operator;
        }

        /**
         * Scans all five constants for an exact symbol match; an unknown symbol such as "=" is
         * logged and rejected with the generic error key.
         */
        public static FilterCriteria.Operator fromString(String operator) {
            for (FilterCriteria.Operator possibleOperator : Operator.values()) {
                if (possibleOperator.operator.equals(operator)) {
                    return possibleOperator;
                }
            }

            logger.error("Unexpected operator: " + operator);
            throw new ApplicationException("GENERAL.unknownError");
        }
    }


    /**
     * A null or empty key, value or operator is rejected before any field is set, so a built
     * criterion always has all three.
     */
    public FilterCriteria(String key, String value, String operator) {
        if (key == null || key.length() == 0
                || value == null || value.length() == 0
                || operator == null || operator.length() == 0) {
            logger.error("Unexpected FilterCriteria parameters. "
                    + "key:" + key + " value: " + value + " operator: " + operator);
            throw new ApplicationException("GENERAL.unknownError");
        }

        this.key = key;
        this.value = value;
        this.operator = Operator.fromString(operator);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    @JsonIgnore
    Predicate toPredicate() {
        return operator.toPredicate(this.value, this.key);
    }
}
