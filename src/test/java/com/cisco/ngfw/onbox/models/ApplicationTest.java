/*
 * Checks that Application.isSame returns false when the compared application lacks one of the
 * stored one's categories.
 */
package com.cisco.ngfw.onbox.models;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class ApplicationTest {

    @Test
    void isSameSeesACategoryDroppedFromTheOtherApplication() {
        // Stored has categories 5 and 6, parsed only 5. Id, name, ranks and the other sets are
        // equal, so the category set is the only difference.
        Application stored = new Application(1L, "App", "", new HashSet<>(),
                new HashSet<>(Arrays.asList(new ApplicationCategory(5L, "Cat5", ""), new ApplicationCategory(6L, "Cat6", ""))),
                new HashSet<>(), ProductivityRank.fromInt(0), RiskRank.fromInt(0), false);
        Application parsed = new Application(1L, "App", "", new HashSet<>(),
                new HashSet<>(Arrays.asList(new ApplicationCategory(5L, "Cat5", ""))),
                new HashSet<>(), ProductivityRank.fromInt(0), RiskRank.fromInt(0), false);

        // Every category of parsed is also in stored, so the result turns on stored's extra
        // category 6.
        assertFalse(stored.isSame(parsed));
    }
}
