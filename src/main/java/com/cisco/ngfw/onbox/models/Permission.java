/*
 * Pairs a permission type with the resource it applies to, as a nested entity. Both fields start
 * null and are filled only through setters, with no default of NONE.
 */
package com.cisco.ngfw.onbox.models;

/**
 * Model of the permission.
 */
public class Permission extends NestedEntity {

    private PermissionType permissionType;
    private RBACResourceBase permittedResource;

    public PermissionType getPermissionType() {
        return permissionType;
    }

    public void setPermissionType(PermissionType permissionType) {
        this.permissionType = permissionType;
    }

    public RBACResourceBase getPermittedResource() {
        return permittedResource;
    }

    public void setPermittedResource(RBACResourceBase permittedResources) {
        this.permittedResource = permittedResources;
    }

}
