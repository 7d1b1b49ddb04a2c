/*
 * Serves role permissions by resolving user roles from NgfwUserRolesStore and turning each into a
 * RolePermission. Both the list read and the single read check the expanded query flag and set two
 * reference levels first. A single read picks lookup by role name or by uuid from the shape of the
 * id, and both paths end in getRolePermission, which the list read also calls once per stored
 * role. Unknown roles are logged and raise ApplicationException with key AAA.userRoleInvalid.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.RolePermission;
import com.cisco.ngfw.onbox.models.UserRole;
import com.cisco.ngfw.onbox.rest.auth.NgfwUserRolesStore;

import java.util.Collection;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * FDM User Role REST API resource class
 *
 */
@Component
@Scope("prototype")
public class RolePermissionResource extends OperationalEntityResource<RolePermission> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RolePermissionResource.class);

    @Autowired
    NgfwUserRolesStore ngfwUserRolesStore;

    @Autowired
    ManagementEntityService managementEntityService;
    /**
     * Used when the expanded query parameter is absent, so callers get the expanded form by
     * default.
     */
    private static final boolean EXPANDED_DEFAULT = true;
    private static final String ROLE_PREFIX = "ROLE";
    /**
     * Query param to indicate if Compact or Expanded Response is expected
     */
    private static final String EXPANDED = "expanded";

    @Override
    protected EntityList<RolePermission> getEntities(Class<RolePermission> entityClass, Collection<String> sortBy, Long skip, Long limit, ServiceParam serviceParam) {

        serviceParam.numRefLevels(2);
        // Parsed with Boolean.parseBoolean, so expanded=TRUE gives true while expanded=no or an
        // empty value gives false.
        boolean expanded = getQueryValue(EXPANDED) != null ? Boolean.parseBoolean(getQueryValue(EXPANDED)) : EXPANDED_DEFAULT;
        return getAllRolePermission(expanded, serviceParam);
    }

    @Override
    protected RolePermission getEntity(Class<RolePermission> entityClass, String uuid, ServiceParam serviceParam) {
        serviceParam.numRefLevels(2);
        boolean expanded = getQueryValue(EXPANDED) != null ? Boolean.parseBoolean(getQueryValue(EXPANDED)) : EXPANDED_DEFAULT;
        // The check is a substring match: an id such as ROLE_ADMIN, or any id containing ROLE
        // anywhere, is taken as a role name rather than a uuid.
        if (uuid.contains(ROLE_PREFIX))
            return getRolePermissionByRole(uuid, expanded, serviceParam);
        return getRolePermissionByUuid(uuid, expanded, serviceParam);
    }

    private RolePermission getRolePermissionByUuid(String uuid, boolean expanded, ServiceParam serviceParam) {
        // Maps the uuid to its role and then reuses the name-based path, so both lookups share one
        // conversion.
        UserRole role = ngfwUserRolesStore.getUserRoleFromStoreBasedOnUuid(uuid);
        if (role != null) {
            return getRolePermission(role.getName(), expanded, serviceParam);
        } else {
            LOGGER.error(String.format("FDM user role matching \"%s\" does not exist; unable to expand resources-to-permissions list for this user role", uuid));
            throw new ApplicationException("AAA.userRoleInvalid"); //$NON-NLS-1$
        }
    }

    private RolePermission getRolePermissionByRole(String roleName, boolean expanded, ServiceParam serviceParam) {
        return getRolePermission(roleName, expanded, serviceParam);
    }

    public RolePermission getRolePermission(String role, boolean expanded, ServiceParam param) {
        UserRole userRole = ngfwUserRolesStore.getUserRoleFromStoreBasedOnName(role);
        if (userRole != null) {
            RolePermission rolePermission;
            // Only the first entry of the store's list is used, so the store must return at least
            // one permission set for a known role.
            if (expanded)
                rolePermission = ngfwUserRolesStore.getExpandedRolePermissionsForRoleName(role).get(0);
            else
                rolePermission = ngfwUserRolesStore.getRolePermissionsForRoleName(role).get(0);
            // Both uuid and role are overwritten with the role name, so the returned uuid is the
            // name, not the store's uuid.
            rolePermission.setUuid(role);
            rolePermission.setRole(role);
            return rolePermission;
        } else {
            LOGGER.error(String.format("FDM user role matching \"%s\" does not exist; unable to expand resources-to-permissions list for this user role", role));
            throw new ApplicationException("AAA.userRoleInvalid"); //$NON-NLS-1$
        }
    }

    private EntityList<RolePermission> getAllRolePermission(boolean expanded, ServiceParam serviceParam) {
        EntityList<UserRole> allUserRoles = null;
        allUserRoles = ngfwUserRolesStore.getAllUserRolesFromStore();
        EntityList<RolePermission> allRolePermissions = new EntityList<>();
        // Each stored role goes through getRolePermission; if any one of them fails the name
        // lookup, it throws and the whole list is lost.
        allRolePermissions.setEntities(allUserRoles.getEntities().stream()
                .map(role -> getRolePermission(role.getName(), expanded, serviceParam))
                .collect(Collectors.toList()));
        // Count is the number of roles converted, so three stored roles give a count of 3.
        allRolePermissions.setCount(allRolePermissions.getEntities().size());
        return allRolePermissions;
    }

}
