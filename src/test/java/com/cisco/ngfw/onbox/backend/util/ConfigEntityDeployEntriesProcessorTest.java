/*
 * Checks that PaginatedEntryIterator moves on to later pages when a page yields no rows. It splits
 * the uuid list into pages of the given size and asks the loader lambda for each page's rows. Here
 * pages are [a, b] and [c], and the loader returns a row only for uuid c, so the first page comes
 * back empty.
 */
package com.cisco.ngfw.onbox.backend.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntriesProcessor.PaginatedEntryIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigEntityDeployEntriesProcessorTest {

    @Test
    void pageWithoutRowsDoesNotHideLaterPages() {
        // uuids "a" and "b" fill the first page and match nothing; "c" on the second page matches
        Iterator<ConfigEntityDeployEntry> iterator = new PaginatedEntryIterator<>(Arrays.asList("a", "b", "c"), 2,
                page -> {
                    // Builds a new list on every call, so each page's rows are independent of the
                    // pages before it.
                    List<ConfigEntityDeployEntry> rows = new ArrayList<>();
                    for (String uuid : page) {
                        if (uuid.equals("c")) {
                            ConfigEntityDeployEntry entry = new ConfigEntityDeployEntry();
                            entry.setUuid(uuid);
                            rows.add(entry);
                        }
                    }
                    // For the page [a, b] this is an empty iterator, and the paginated iterator
                    // must still ask for the page [c].
                    return rows.iterator();
                });

        List<String> found = new ArrayList<>();
        iterator.forEachRemaining(entry -> found.add(entry.getUuid()));

        // If iteration stopped at the first empty page, the result would be empty and this check
        // would fail.
        assertEquals(Collections.singletonList("c"), found);
    }
}
