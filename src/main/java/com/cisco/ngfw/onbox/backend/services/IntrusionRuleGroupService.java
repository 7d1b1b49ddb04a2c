/*
 * Declares an empty service interface that the rule-group delegate implements.
 */
package com.cisco.ngfw.onbox.backend.services;

public interface IntrusionRuleGroupService {
}
