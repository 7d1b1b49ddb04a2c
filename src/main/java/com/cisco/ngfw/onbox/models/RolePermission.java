/*
 * Operational record pairing a role name with its set of ResourcePermission entries. Both are
 * read-only properties and stay null until their setters run.
 */
package com.cisco.ngfw.onbox.models;

import java.util.Set;

import org.springframework.data.annotation.ReadOnlyProperty;

public class RolePermission extends OperationalEntity {
    @ReadOnlyProperty
    private String role;

    @ReadOnlyProperty
    private Set<ResourcePermission> rolePermissionSet;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Set<ResourcePermission> getRolePermissionSet() {
        return rolePermissionSet;
    }

    public void setRolePermissionSet(Set<ResourcePermission> rolePermissionSet) {
        this.rolePermissionSet = rolePermissionSet;
    }
}
