/*
 * Checks the order mergeEntriesForImport produces when the incoming entries move an existing entry
 * and add a new one.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ContainedObjectEntryMerger.ContainedObjectEntry;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ContainedObjectEntryMergerTest {

    @Test
    void movingAnEarlierEntryKeepsANewEntryAtItsIndex() {
        // The first list puts X at index 1 and A at index 2; the second list holds A, B and C at
        // 0, 1 and 2. Without A the rest is B, C. X then goes in at index 1 and A at index 2,
        // which gives BXAC.
        String merged = new ContainedObjectEntryMerger().mergeEntriesForImport(Object.class,
                Arrays.asList(new ContainedObjectEntry("X", 1, null, true), new ContainedObjectEntry("A", 2, null, true)),
                Arrays.asList(new ContainedObjectEntry("A", 0, null, false), new ContainedObjectEntry("B", 1, null, false),
                        new ContainedObjectEntry("C", 2, null, false)))
                .stream().map(e -> e.uuid).collect(Collectors.joining());
        assertEquals("BXAC", merged);
    }
}
