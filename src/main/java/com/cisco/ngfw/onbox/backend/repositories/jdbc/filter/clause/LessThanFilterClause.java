/*
 * Filter clause that ORs a strict key < ? comparison for each comma-separated value.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.filter.clause;

public class LessThanFilterClause extends FilterClause {

    public LessThanFilterClause(String key, String value) {
        super(key, value);
    }

    @Override
    public String apply(String key) {
        return key + " < ?";
    }
}
