package com.cisco.ngfw.onbox.backend.models.deployment;

/**
 * The objects and groups a rule condition refers to.
 */
public class DefaultRuleEntry extends DefaultEntry {
}
