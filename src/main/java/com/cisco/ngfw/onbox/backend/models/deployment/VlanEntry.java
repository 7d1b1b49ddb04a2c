package com.cisco.ngfw.onbox.backend.models.deployment;

/**
 * The VLAN tag objects and groups of a rule.
 */
public class VlanEntry extends DefaultRuleEntry {
}
