/*
 * Provides reusable filter tables and one checker for query filter criteria. Each table pairs the
 * allowed operators with the class a value must parse as. validateFilterCriteria takes a map from
 * lowercase filter key to such a pair and walks the criteria in order. For each one it checks the
 * key, then the operator, then the value. It parses the value by calling the class's static
 * valueOf(String) reflectively, and the first failure throws an ApplicationException.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.enums.SecurityLevel;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.util.Pair;

public class Snort3ValidatorUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(Snort3ValidatorUtils.class);
    /**
     * Lowercase on purpose: the value is lowercased again before this lookup.
     */
    public static final ImmutableSet<String> BOOLEAN_OPTIONS = ImmutableSet.of("true", "false");
    public static final Pair<ImmutableSet<FilterCriteria.Operator>, Class> BOOLEAN_COMBINATIONS =
            Pair.of(ImmutableSet.of(FilterCriteria.Operator.EQUALS, FilterCriteria.Operator.NOTEQUALS), Boolean.class);
    /**
     * Values are parsed through NullEnum's valueOf, so only its constant names pass.
     */
    public static final Pair<ImmutableSet<FilterCriteria.Operator>, Class> NULL_COMBINATIONS =
            Pair.of(ImmutableSet.of(FilterCriteria.Operator.EQUALS, FilterCriteria.Operator.NOTEQUALS),
                    IntrusionPolicyValidatorSnort3.NullEnum.class);
    /**
     * Full-text search accepts only SIMILAR.
     */
    public static final Pair<ImmutableSet<FilterCriteria.Operator>, Class> FTS_COMBINATIONS =
            Pair.of(ImmutableSet.of(FilterCriteria.Operator.SIMILAR), String.class);
    public static final Pair<ImmutableSet<FilterCriteria.Operator>, Class> NAME_COMBINATIONS =
            Pair.of(ImmutableSet.of(FilterCriteria.Operator.EQUALS, FilterCriteria.Operator.NOTEQUALS,
                    FilterCriteria.Operator.SIMILAR), String.class);
    public static final Pair<ImmutableSet<FilterCriteria.Operator>, Class> SECURITY_LEVEL_COMBINATIONS =
            Pair.of(ImmutableSet.of(FilterCriteria.Operator.EQUALS, FilterCriteria.Operator.NOTEQUALS),
                    SecurityLevel.class);
    /**
     * String values are never parsed, so this pair only limits the operators.
     */
    public static final Pair<ImmutableSet<FilterCriteria.Operator>, Class> STRING_COMBINATIONS_NO_SIMILAR =
            Pair.of(ImmutableSet.of(FilterCriteria.Operator.EQUALS, FilterCriteria.Operator.NOTEQUALS), String.class);

    public static void validateFilterCriteria(List<FilterCriteria> filterCriteriaList,
            ImmutableMap<String, Pair<ImmutableSet<FilterCriteria.Operator>, Class>> supportedFilterCombinations)
            throws NGFWApplicationException {
        for (FilterCriteria filterCriteria: filterCriteriaList) {
            // The key is lowercased so that keys match the map regardless of case.
            String key = filterCriteria.getKey().toLowerCase();
            // The value is uppercased so that a lowercase value such as "foo" is tried as the enum
            // constant "FOO".
            String value = filterCriteria.getValue().toUpperCase();
            if (!supportedFilterCombinations.containsKey(key)) {
                throw new ApplicationException("VAL.filterNotSupported", new String[0]);
            }
            Pair<ImmutableSet<FilterCriteria.Operator>, Class> supportedCombination =
                    supportedFilterCombinations.get(key);
            ImmutableSet<FilterCriteria.Operator> supportedOperators = supportedCombination.getFirst();
            Class supportedClass = supportedCombination.getSecond();
            if (!supportedOperators.contains(filterCriteria.getOperator())) {
                throw new ApplicationException("VAL.operatorNotSupported", new String[0]);
            }
            try {
                // Boolean gets its own check because Boolean.valueOf(String) never throws; it
                // returns false for any text other than "true".
                if (supportedClass.equals(Boolean.class) && !BOOLEAN_OPTIONS.contains(value.toLowerCase())) {
                    throw new ApplicationException("VAL.invalidBooleanQueryParam", new String[]{value});
                }
                // String values are accepted as they are. Every other class must offer a static
                // valueOf(String), which is invoked with a null-style static target.
                if (!supportedClass.equals(String.class)) {
                    supportedClass.getMethod("valueOf", String.class)
                            .invoke(supportedClass, value);
                }
            } catch (NoSuchMethodException e) {
                // A class without a public static valueOf(String) ends as a generic error rather
                // than a validation message.
                LOGGER.error("exception when trying to get the method valueOf for " + supportedClass.getSimpleName(),
                        e);
                throw new ApplicationException("GENERAL.unknownError", new String[0]);
            } catch (IllegalAccessException e) {
                LOGGER.error("exception when trying to invoke the method valueOf " + supportedClass.getSimpleName(), e);
                throw new ApplicationException("GENERAL.unknownError", new String[0]);
            } catch (InvocationTargetException e) {
                // InvocationTargetException wraps the exception valueOf threw. For an enum, the
                // message lists every constant as a choice. For other classes it names the
                // expected type.
                if (supportedClass.isEnum()) {
                    String enums = Arrays.stream(supportedClass.getEnumConstants())
                            .map(Object::toString)
                            .collect(Collectors.joining(", "));
                    throw new ApplicationException("VAL.invalidEnumForFilter", new String[]{value, key, enums});
                } else {
                    throw new ApplicationException("VAL.invalidTypeForFilter", new String[]{value, key,
                            supportedClass.getSimpleName()});
                }
            }
        }
    }
}
