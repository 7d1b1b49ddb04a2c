/*
 * Plain bean that subclasses extend for the URL entries of a policy rule. The three properties are
 * independent and none is checked or defaulted, so each stays null until set.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access.urls;

/**
 * Common base for policy-rule URL entries, holding type, value and name.
 */
public class BaseURLData {
    private PolicyRuleURLType type;
    private String value;
    private String name;

    public PolicyRuleURLType getType() {
        return this.type;
    }

    public void setType(final PolicyRuleURLType type) {
        this.type = type;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }
}
