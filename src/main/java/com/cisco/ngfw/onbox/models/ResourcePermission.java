/*
 * Only the permission type has a setter; the other fields are fixed by the constructor. Identity
 * rests wholly on the resource name: compareTo, equals and hashCode all read only that field.
 */
package com.cisco.ngfw.onbox.models;

import java.util.Set;

/**
 * What a role may do on one RBAC resource or resource group: the resource name, the URLs it
 * covers, its kind (RBACResource or RBACResourceGroup) and the permission. Ordered, and counted as
 * one in a sorted set, by resource name.
 */
public class ResourcePermission implements Comparable<ResourcePermission> {

    private String resourceName;

    /**
     * Stored as the caller's own set, so later changes to that set show through getResourceUrls.
     */
    private Set<String> resourceUrls;

    private String resourceType;

    private PermissionType permissionType;

    public ResourcePermission(String resourceName, Set<String> resourceUrls, String resourceType,
            PermissionType permissionType) {
        this.resourceName = resourceName;
        this.resourceUrls = resourceUrls;
        this.resourceType = resourceType;
        this.permissionType = permissionType;
    }

    public String getResourceName() {
        return resourceName;
    }

    public Set<String> getResourceUrls() {
        return resourceUrls;
    }

    public String getResourceType() {
        return resourceType;
    }

    public PermissionType getPermissionType() {
        return permissionType;
    }

    public void setPermissionType(PermissionType permissionType) {
        this.permissionType = permissionType;
    }

    @Override
    public int compareTo(ResourcePermission other) {
        // String.compareTo orders by char values, so 'Zone' sorts before 'admin'; a null name on
        // either side throws NullPointerException.
        return resourceName.compareTo(other.resourceName);
    }

    @Override
    public boolean equals(Object other) {
        // Two permissions on the same name but with different URLs or permission types are equal,
        // so a set keeps only the first one added.
        return other instanceof ResourcePermission
                && resourceName.equals(((ResourcePermission) other).resourceName);
    }

    @Override
    public int hashCode() {
        return resourceName.hashCode();
    }
}
