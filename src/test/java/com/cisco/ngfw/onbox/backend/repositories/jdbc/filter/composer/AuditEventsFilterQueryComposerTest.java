/*
 * Turns filter criteria into an audit WHERE clause and checks the list of values bound to it.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.filter.composer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Audit event filters: a filter on a field that has no column is left out of the query.
 */
class AuditEventsFilterQueryComposerTest {

    @Test
    void filterOnUnknownFieldIsSkipped() {
        // color has no audit column, so only the user criterion can produce a condition.
        FilterQueryComposer.AuditFilterQuery query = new AuditEventsFilterQueryComposer().createFilterQuery(
                Arrays.asList(new FilterCriteria("color", "red", ":"), new FilterCriteria("user", "admin", ":")));

        // A single bound value, admin, shows that the unknown field added nothing to the query.
        assertEquals(Collections.singletonList("admin"), query.whereParameters);
    }
}
