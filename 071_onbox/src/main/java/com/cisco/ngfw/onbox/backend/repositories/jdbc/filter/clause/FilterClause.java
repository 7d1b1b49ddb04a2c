/*
 * Base for one filter on one column: the constructor splits the raw value on commas, and getSQL
 * ORs one subclass-built condition per piece.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.filter.clause;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class FilterClause {

    private static final String OR_SEPARATOR = ",";

    private static final String SQL_OR = ") OR (";

    protected final String key;
    protected final ImmutableList<String> values;

    public FilterClause(String key, String value) {
        this.key = key;
        this.values = ImmutableList.copyOf(value.split(OR_SEPARATOR));
    }


    public String getSQL() {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            items.add(apply(key));
        }
        // Example: values a,b with apply giving "k = ?" yield " (k = ?) OR (k = ?) "; an empty
        // value still yields one condition.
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
