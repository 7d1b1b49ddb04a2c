/*
 * Contract for looking up user roles and their per-path permissions. NgfwRBACAccessVoter uses it
 * to decide whether a path is secured and what a role may do on it. The two default methods gather
 * permissions for every role by flattening each role's list in the iteration order of
 * getAllRoleNames. Permissions repeated across roles are kept, and each role costs one lookup.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.models.PermissionType;
import com.cisco.ngfw.onbox.models.RolePermission;
import com.cisco.ngfw.onbox.models.UserRole;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public interface NgfwUserRolesStore {
    Set<String> getAllRoleNames();

    boolean isSecuredResource(String path);

    PermissionType getPermissionTypeForResource(String userRole, String path);

    List<RolePermission> getRolePermissionsForRoleName(String roleName);

    default List<RolePermission> getAllRolePermissions() {
        return getAllRoleNames().stream().flatMap(roleName -> getRolePermissionsForRoleName(roleName).stream()).collect(Collectors.toList());
    }

    List<RolePermission> getExpandedRolePermissionsForRoleName(String roleName);

    /**
     * Same flattening as getAllRolePermissions, but over the expanded per-role lists.
     */
    default List<RolePermission> getAllExpandedRolePermissions(){
        return getAllRoleNames().stream().flatMap(roleName -> getExpandedRolePermissionsForRoleName(roleName).stream()).collect(Collectors.toList());
    }

    UserRole getUserRoleFromStoreBasedOnName(String name);

    UserRole getUserRoleFromStoreBasedOnUuid(String uuid);

    EntityList<UserRole> getAllUserRolesFromStore();
}
