/*
 * Holds static helpers that turn filter criteria into SQL pieces and check criteria against
 * allowed keys and values. convertNeo4jFilterToSQL handles name-only filters in one pass, while
 * convertNeo4jOperatorToSQL and convertCriterionValue convert one criterion's operator and value
 * separately. validateCriteria first fills in required defaults, then checks every criterion,
 * defaults included, against the whitelist.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

public class FilterUtils {

    /**
     * Takes a neo4j filter and converts it to valid fields of databases and comparator as well as operator
     *
     * @param filterCriteria
     * @return Map [filterComparator + Operator -> value]
     */
    public static HashMap<String, String> convertNeo4jFilterToSQL(List<FilterCriteria> filterCriteria) {

        HashMap<String, String> filterValue = new HashMap<>();

        // A null list yields an empty map rather than an error.
        if (filterCriteria==null) {
            return filterValue;
        }

        for (FilterCriteria criteria : filterCriteria) {
            String field = criteria.getKey();
            // Only the name key with a non-null value is accepted; any other key rejects the whole
            // list.
            if (!field.toLowerCase().equals("name") || criteria.getValue() == null){
                throw new ApplicationException("VAL.filterNotSupported");
            }
            String filterOperator = criteria.getOperator().getOperator();
            String value = criteria.getValue();
            String operator;

            // The map is keyed by SQL operator, so a second criterion with the same operator
            // replaces the first: name:a then name:b leaves only {"=?": "b"}. Values are not
            // wrapped in % for LIKE here.
            if (filterOperator.equals(":")) {
                operator = "=?";
                filterValue.put(operator, value );

            } else if (filterOperator.equals("!")) {
                operator = "!=?";
                filterValue.put(operator, value );

            } else if (filterOperator.equals("~")) {
                operator = " LIKE ?";
                filterValue.put(operator, value );
            }
            else {
                throw new ApplicationException("VAL.operatorNotSupported");
            }
            }
        return filterValue;
    }

    public static List<FilterCriteria> validateCriteria(List<FilterCriteria> criteria,
                                                        CaseInsensitiveMap<String, List<String>> whiteList,
                                                        CaseInsensitiveMap<String, FilterCriteria> requiredFields) {
        // Defaults are added before validation, so they must pass the whitelist too; the returned
        // list is the same instance that was passed in, and it must support add.
        List<FilterCriteria> ret = validateRequiredFields(criteria, requiredFields);
        validateCriteriaValues(criteria, whiteList);

        return ret;
    }

    private static List<FilterCriteria> validateRequiredFields(List<FilterCriteria> criteria, CaseInsensitiveMap<String, FilterCriteria> requiredFields) {

        if (requiredFields == null) {
            return criteria;
        }
        requiredFields.forEach((key, value) -> {
            // A required field counts as present when any criterion has its key, ignoring case,
            // whatever that criterion's value.
            if (criteria.stream().noneMatch(criterion -> key.equalsIgnoreCase(criterion.getKey()))) {
                criteria.add(value);
            }
        });
        return criteria;
    }

    private static void validateCriteriaValues(List<FilterCriteria> criteria, CaseInsensitiveMap<String, List<String>> whiteList) {
        criteria.forEach(criterion -> {
            if (!whiteList.containsKey(criterion.getKey())) {
                throw new ApplicationException("VAL.filterNotSupported");
            }

            List<String> valueWhiteList = whiteList.get(criterion.getKey());
            // A null value list allows any value for that key; otherwise the value must equal one
            // entry, ignoring case.
            if (valueWhiteList != null) {
                if (valueWhiteList.stream().noneMatch(value -> criterion.getValue().equalsIgnoreCase(value))) {
                    throw new ApplicationException("VAL.filterNotSupported");
                }
            }
        });
    }

    public static String convertNeo4jOperatorToSQL(FilterCriteria criterion) {
        // LESS_THAN, MORE_THAN and any other operator throw VAL.operatorNotSupported.
        switch (criterion.getOperator()) {
            case EQUALS:
                return "=?";
            case NOTEQUALS:
                return "!=?";
            case SIMILAR:
                return " LIKE ?";
            default:
                throw new ApplicationException("VAL.operatorNotSupported");
        }
    }

    public static String convertCriterionValue(FilterCriteria criterion) {

        String value = criterion.getValue();
        // map boolean strings to 1/0
        if ("true".equalsIgnoreCase(value)) {
            value = "1";
        } else if ("false".equalsIgnoreCase(value)) {
            value = "0";
        }

        // Boolean mapping happens before wrapping, so "false" with SIMILAR becomes "%0%" and "abc"
        // becomes "%abc%".
        if (FilterCriteria.Operator.SIMILAR == criterion.getOperator()) {
            value = "%" + value + "%";
        }
        return value;
    }
}
