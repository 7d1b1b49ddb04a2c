package com.cisco.ngfw.onbox.backend.models.deployment;

import java.util.List;

/**
 * A category of a policy: its name, type, the permission needed to change it and its rules in
 * order.
 *
 * @param <T> the exported rule type
 */
public class RuleSet<T> {

    private String name;

    private String type;

    private String permission;

    private List<T> rules;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public List<T> getRules() {
        return rules;
    }

    public void setRules(List<T> rules) {
        this.rules = rules;
    }
}
