/*
 * Checks the LCS diff's order of entries and the indexes they carry into both input arrays, with
 * -1 on the side an entry lacks.
 */
package com.cisco.ngfw.onbox.cli.deltagen.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The CLI delta generation turns the old configuration lines into the new ones through this diff.
 */
class LCSDifferTest {

    private static String diff(String[] oldLines, String[] newLines) {
        return Arrays.stream(new LCSDiffer<>(oldLines, newLines).generateDiff())
                .map(e -> e.getAction().name().charAt(0) + ":" + e.getIndexInOldArray() + ":" + e.getIndexInNewArray() + ":" + e.getValue()).collect(Collectors.joining("|"));
    }

    @Test
    void keepsCommonPrefixAndSuffixAndIndexesIntoTheInputs() {
        String[] oldLines = {"hostname a", "interface g0", " nameif inside", "route x", "end"};
        String[] newLines = {"hostname a", "interface g0", " nameif outside", "end"};
        // Both deletions come before the insertion at new index 2. The shared "end" keeps old
        // index 4 but moves to new index 3.
        assertEquals("S:0:0:hostname a|S:1:1:interface g0|D:2:-1: nameif inside|D:3:-1:route x"
                + "|I:-1:2: nameif outside|S:4:3:end", diff(oldLines, newLines));
    }

    @Test
    void emptySideGivesOnlyInsertsOrDeletes() {
        // With no old lines, each new line is an insert with old index -1; with no new lines, each
        // old line is a delete with new index -1.
        assertEquals("I:-1:0:a|I:-1:1:b", diff(new String[0], new String[] {"a", "b"}));
        assertEquals("D:0:-1:a", diff(new String[] {"a"}, new String[0]));
    }
}
