/*
 * Checks the actions produced for list commands without line numbers, each rendered as "add" or
 * "del" followed by the value.
 */
package com.cisco.ngfw.onbox.cli.deltagen.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * List commands without line numbers (AS path, community lists) change through these actions.
 */
class UnindexedListDifferTest {

    private static String actions(List<String> oldLines, List<String> newLines) {
        return new UnindexedListDiffer<>(oldLines, newLines).diffLists().stream()
                .map(a -> (a.isNegateAction() ? "del " : "add ") + a.getValue()).collect(Collectors.joining("|"));
    }

    @Test
    void appendsAtTheEndOrDeletesLastToFirstOrRewritesTheList() {
        assertEquals("add c", actions(Arrays.asList("a", "b"), Arrays.asList("a", "b", "c")));
        // Deletions run from the last removed entry back to the first: d comes before b.
        assertEquals("del d|del b", actions(Arrays.asList("a", "b", "c", "d"), Arrays.asList("a", "c")));
        // x belongs before b. The expected actions delete b and then add x and b, rebuilding the
        // list's tail in its new order.
        assertEquals("del b|add x|add b", actions(Arrays.asList("a", "b"), Arrays.asList("a", "x", "b")));
    }
}
