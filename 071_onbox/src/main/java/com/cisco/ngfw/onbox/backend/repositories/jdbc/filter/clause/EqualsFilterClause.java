/*
 * Turns one comma-separated filter value into an OR of equality checks and inclusive ranges, and
 * lists the bind values in the same order. getSQL and getValues split each item on ".." the same
 * way, so an equality adds one placeholder and one value and a range adds two of each.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.filter.clause;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class EqualsFilterClause extends FilterClause {


    public EqualsFilterClause(String key, String value) {
        super(key, value);
    }

    // A value of the form "low..high" becomes an inclusive range; any other value an equality check.
    @Override
    public String getSQL() {
        List<String> items = new ArrayList<>();
        for (String value: values) {
            // Example: "5..9" splits into two parts and gives "( key >= ? AND key <= ? )" with
            // values 5 then 9; "a..b..c" gives three parts and throws; "5.." drops its trailing
            // empty part and counts as the equality 5.
            String[] split = value.split("\\.\\.");
            if (split.length == 1) {
                items.add(apply(key));
            } else if (split.length == 2) {
                items.add("( " + key + " >= ? AND " + key + " <= ? )");
            } else {
                throw new ApplicationException("GENERAL.unknownError");
            }
        }
        return " (" + StringUtils.join(items, ") OR (") + ") ";
    }

    @Override
    public ImmutableList<String> getValues() {
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        ImmutableList<String> values = super.getValues();
        for (String value : values) {
            String[] split = value.split("\\.\\.");
            if (split.length == 1) {
                builder.add(split);
            } else if (split.length == 2) {
                builder.add(split[0], split[1]);
            } else {
                throw new ApplicationException("GENERAL.unknownError");
            }
        }
        return builder.build();
    }

    @Override
    public String apply(String key) {
        return key + " = ?";
    }
}
