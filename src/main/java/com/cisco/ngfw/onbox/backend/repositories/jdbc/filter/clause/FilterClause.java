/*
 * Base of the SQL filter clauses: the value string is split on commas into alternatives, and
 * getSQL ORs one subclass-made predicate per alternative, each with one placeholder filled from
 * getValues in order.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.filter.clause;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class FilterClause {

    private static final String OR_SEPARATOR = ",";
    private static final String SQL_OR = ") OR (";
    protected final String key;
    protected final ImmutableList<String> values;

    /**
     * value must not be null; an empty string still yields one empty alternative, because split
     * returns a single empty string for it.
     */
    public FilterClause(String key, String value) {
        this.key = key;
        this.values = ImmutableList.copyOf(value.split(OR_SEPARATOR));
    }

    public String getSQL() {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            items.add(apply(key));
        }

        return String.format(" (%s) ", StringUtils.join(items, SQL_OR));
    }

    public String getKey() {
        return key;
    }

    public ImmutableList<String> getValues() {
        return values;
    }

    public abstract String apply(String key);
}
