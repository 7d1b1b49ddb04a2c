/*
 * Equality filter that also accepts inclusive ranges: each comma-separated value either binds one
 * placeholder or, written as low..high, two, and getSQL and getValues must expand every value the
 * same way so placeholders and parameters stay aligned.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.filter.clause;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EqualsFilterClause extends FilterClause {

    public EqualsFilterClause(String key, String value) {
        super(key, value);
    }

    @Override
    public String getSQL() {
        List<String> items = new ArrayList<>();
        // For "1,3..5" this yields " (key = ?) OR (( key >= ? AND key <= ? )) ", matching the
        // parameters 1, 3, 5 from getValues.
        for (String value : values) {
            // A value of the form "low..high" matches an inclusive range.
            String[] split = value.split("\\.\\.");
            if (split.length == 1) {
                items.add(apply(key));
            } else if (split.length != 2) {
                throw new ApplicationException("GENERAL.unknownError");
            } else {
                items.add("( " + key + " >= ? AND " + key + " <= ? )");
            }
        }

        return " (" + StringUtils.join(items, ") OR (") + ") ";
    }

    @Override
    public ImmutableList<String> getValues() {
        ImmutableList.Builder<String> builder = ImmutableList.builder();

        final ImmutableList<String> values = super.getValues();
        for (String value : values) {
            // split drops trailing empty strings, so "5.." gives one part and binds "5" as an
            // equality value; "1..2..3" has three parts and is rejected.
            String[] split = value.split("\\.\\.");
            if (split.length == 1) {
                builder.add(split);
            } else if (split.length != 2) {
                throw new ApplicationException("GENERAL.unknownError");
            } else {
                builder.add(split[0], split[1]);
            }
        }

        return builder.build();
    }

    @Override
    public String apply(String key) {
        return key + " = ?";
    }
}
