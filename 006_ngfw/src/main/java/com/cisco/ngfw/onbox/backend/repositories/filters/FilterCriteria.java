/*
 * Holds one parsed filter term (a key, a value and an operator) and rejects it at construction if
 * any of the three is null or empty, logging the inputs and throwing an ApplicationException. The
 * operator text is mapped to an Operator constant by its one-character symbol, so an unknown
 * symbol also makes construction fail.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterCriteria {
    private static Logger logger = LoggerFactory.getLogger(FilterCriteria.class);
    private String key;
    private String value;
    private Operator operator;

    /**
     * Each constant carries the symbol that appears in filter text: EQUALS is ':' and NOTEQUALS is
     * '!'. Lookups and comparisons elsewhere must use these symbols, not the constant names.
     */
    public static enum Operator {
        NOTEQUALS("!"),
        EQUALS(":"),
        LESS_THAN("<"),
        SIMILAR("~"),
        MORE_THAN(">");

        private String operator;

        Operator(String operator) {
            setOperator(operator);
        }

        public String getOperator() {
            return operator;
        }

        public void setOperator(String operator) {
            this.operator = operator;
        }

        /**
         * Scans values() in declaration order. For example, "~" returns SIMILAR, while "=" matches
         * nothing and throws after logging. A null argument also ends in the throw, because
         * equals(null) is false for every symbol.
         */
        public static Operator fromString(String operator) {
            for (Operator possibleOperator : Operator.values()) {
                if (possibleOperator.operator.equals(operator)) {
                    return possibleOperator;
                }
            }
            logger.error("Unexpected operator: " + operator);
            throw new ApplicationException("GENERAL.unknownError");
        }
    }

    public FilterCriteria(String key, String value, String operator) {
        if (key == null || key.length() == 0 || value == null || value.length() == 0 ||
            operator == null || operator.length() == 0) {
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
}
