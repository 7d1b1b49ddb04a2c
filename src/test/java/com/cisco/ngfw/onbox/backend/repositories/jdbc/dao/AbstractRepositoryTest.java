/*
 * Checks the ORDER BY text the audit repository builds from a requested sort list.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.dao.audit.AuditEntityRepositoryImpl;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * GET /auditevents?sort=name: a sort on a column the audit table does not sort by keeps the
 * default order, newest first, instead of an empty ORDER BY.
 */
class AbstractRepositoryTest {

    @Test
    void anUnknownSortColumnKeepsTheDefaultOrder() {
        // All five constructor collaborators are null; only the sort text is built.
        AuditEntityRepositoryImpl auditEvents = new AuditEntityRepositoryImpl(null, null, null, null, null);

        // The result is the bare column and direction, with no ORDER BY keyword.
        assertEquals("timestamp DESC", auditEvents.getSort(Collections.singletonList("name")));
    }
}
