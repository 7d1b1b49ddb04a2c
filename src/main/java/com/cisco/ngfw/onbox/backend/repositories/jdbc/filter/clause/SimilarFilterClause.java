/*
 * Filter clause matching rows whose key contains any comma-separated value as a substring, via
 * LIKE with surrounding % wildcards.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.filter.clause;

public class SimilarFilterClause extends FilterClause {

    public SimilarFilterClause(String key, String value) {
        super(key, value);
    }

    @Override
    public String apply(String key) {
        return key + " LIKE ('%' || ? || '%')";
    }
}
