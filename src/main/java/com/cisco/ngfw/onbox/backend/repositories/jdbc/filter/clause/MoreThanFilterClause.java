/*
 * Filter clause that ORs a strict key > ? comparison for each comma-separated value.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.filter.clause;

public class MoreThanFilterClause extends FilterClause {

    public MoreThanFilterClause(String key, String value) {
        super(key, value);
    }

    @Override
    public String apply(String key) {
        return key + " > ?";
    }
}
