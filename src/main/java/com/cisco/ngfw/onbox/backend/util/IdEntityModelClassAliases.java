/*
 * Supplies alias definitions that map alias names to type names, other aliases or base classes.
 */
package com.cisco.ngfw.onbox.backend.util;

import java.util.Map;

public interface IdEntityModelClassAliases {
    Map<String, Object[]> getAliasDefinitions();
}
