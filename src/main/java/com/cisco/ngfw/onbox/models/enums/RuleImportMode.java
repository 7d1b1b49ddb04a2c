/*
 * Import modes with a lookup map keyed by each constant's string form.
 */
package com.cisco.ngfw.onbox.models.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum RuleImportMode {
    REPLACE,
    MERGE;

    public static final Map<String, RuleImportMode> STRING_ENUM_MAP;

    static {
        // Keys come from toString, so they are "REPLACE" and "MERGE". The lookup is
        // case-sensitive: "merge" finds nothing and get returns null.
        STRING_ENUM_MAP = Arrays.stream(RuleImportMode.values())
                .collect(Collectors.toMap(RuleImportMode::toString, ruleImportMode -> ruleImportMode));
    }
}
