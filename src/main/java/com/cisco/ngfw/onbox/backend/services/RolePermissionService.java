/*
 * Answers role-permission lookups by passing them straight to RolePermissionRepository; a lookup
 * by role uuid first resolves the UserRole entity through ManagementEntityRepository and then
 * queries by that role's name.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.RolePermissionRepository;
import com.cisco.ngfw.onbox.models.RolePermission;
import com.cisco.ngfw.onbox.models.UserRole;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RolePermissionService<T extends RolePermission>{

    @Autowired
    RolePermissionRepository rolePermissionRepository;

    @Autowired
    ManagementEntityRepository managementEntityRepository;


    public EntityList<RolePermission> getAllRolePermission(boolean expanded, RepositoryParam param) {
        return rolePermissionRepository.getAllRolePermission(expanded,param);
    }

    public RolePermission getRolePermissionByRole(String role, boolean expanded, RepositoryParam param) {
        return rolePermissionRepository.getRolePermission(role, expanded, param);
    }

    /**
     * Permissions are keyed by role name, so the uuid is turned into a name first, costing two
     * repository calls.
     */
    public RolePermission getRolePermissionByUuid(String uuid, boolean expanded, RepositoryParam param) {
       return rolePermissionRepository.getRolePermission(managementEntityRepository.getObjectByUuid(UserRole.class,uuid,param).getName(),
        expanded, param);
    }
}
