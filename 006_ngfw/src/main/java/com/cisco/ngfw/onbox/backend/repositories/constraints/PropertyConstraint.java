/*
 * Builds a property filter condition from a raw name, value and operator, and checks and
 * normalises the value in the constructor, so readers see only the prepared values list. The value
 * must fully match the validation regex or it becomes empty. The special name fts accepts only
 * LIKE and gets a wildcard-wrapped value.
 */
package com.cisco.ngfw.onbox.backend.repositories.constraints;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyConstraint extends FilterConstraint {

    private String name;
    private Operator operator;
    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyConstraint.class);
    private static final String FTS_KEYWORD = "fts";

    public PropertyConstraint(String name, String value, Operator operator) {
        // The default pattern allows letters, digits, dot, comma, underscore, hyphen and space.
        this(name, value, operator, "[a-zA-Z0-9\\.,_\\- ]*");
    }

    public PropertyConstraint(String name, String value, Operator operator, String validationRegex) {
        if (StringUtils.isBlank(name) || StringUtils.isBlank(value) || operator == null) {
            LOGGER.error("Cannot create a property constraint with null name or null value or null operator");
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        }

        this.name = name;
        this.operator = operator;
        // a value with illegal characters is replaced by a blank value
        if (!value.matches(validationRegex))
            value = "";

        // Full-text search keeps the value's case and spaces, so "abc" becomes "*abc*"; a blanked
        // value gives "**".
        if (name.equals(FTS_KEYWORD)) {
            if (!operator.equals(Operator.LIKE))
                throw new ApplicationException("VAL.filterNotSupported", new String[0]);
            this.values.add("*" + value + "*");
        } else {
            switch (operator) {
            case IN:
            case NOT:
                // Comma lists are lowercased and each item is trimmed, so " Foo, Bar " gives
                // ["foo","bar"]; split skips empty items, and an empty value adds nothing.
                for (String v : StringUtils.split(value.trim().toLowerCase(), ","))
                    this.values.add(v.trim());
                break;
            case EQUALS:
            case NOTEQUALS:
                this.values.add(value.trim().toLowerCase());
                break;
            case LIKE:
                // The value is wrapped as a regex, so "Ab" becomes ".*ab.*".
                this.values.add(".*" + value.trim().toLowerCase() + ".*");
                break;
            }
        }
    }


    @Override
    public String getName() {
        return this.name;
    }


    @Override
    public String getOperator() {
        return this.operator.getOperator();
    }


    @Override
    public ConstraintType getConstraintType() {
        return ConstraintType.PROPERTY;
    }

}
