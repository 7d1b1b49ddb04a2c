package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.Permission;
import com.cisco.ngfw.onbox.models.PermissionType;
import com.cisco.ngfw.onbox.models.RBACResource;
import com.cisco.ngfw.onbox.models.RBACResourceBase;
import com.cisco.ngfw.onbox.models.RBACResourceGroup;
import com.cisco.ngfw.onbox.models.ResourcePermission;
import com.cisco.ngfw.onbox.models.RolePermission;
import com.cisco.ngfw.onbox.models.UserRole;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Repository object associated with RolePermission build logic
 *
 */
@Component
public class RolePermissionRepository extends OperationalEntityRepository<RolePermission> {
    private static final boolean EXPANDED_DEFAULT = true;
    private static Logger logger = LoggerFactory.getLogger(RolePermissionRepository.class);

    @Autowired
    UserRoleManager userRoleManager;
    @Autowired
    ManagementEntityRepository managementEntityRepository;

    /**
     * Gets a role permission by user role name.
     *
     * @param username the user role name
     * @return the RolePermission object
     */
    public RolePermission getRolePermission(String username, boolean expanded, RepositoryParam<?> repositoryParam) {
        // Verify user role matching the name exists
        UserRole userRole = managementEntityRepository.getObjectByName(UserRole.class, username, repositoryParam);
        // An unknown role name stops the request; the caller gets the generic invalid-role message
        // code.
        if (userRole == null) {
            logger.error(String.format("FDM user role matching \"%s\" does not exist; unable to expand resources-to-permissions list for this user role", username));
            throw new ApplicationException("AAA.userRoleInvalid");
        }
        Set<ResourcePermission> resourcePermissionSet1 = new TreeSet<>();
        // Multiple branches to check for if method is expanded or not -- if so, call expandPermittedResourcesFromUserRole, otherwise build permissions manually
        if (expanded) {
            Map<String, Object> resourceToPermissions = userRoleManager.expandPermittedResourcesFromUserRole(username);
            resourcePermissionSet1 = populateResourcePermissionSetFromMap(resourcePermissionSet1, resourceToPermissions);
            // Resources with no access are added after the permitted ones, so the result lists
            // every resource, including the ones this role cannot reach.
            Map<String, Object> resourceToPermissionsNone = userRoleManager.getResourcesWithNoneAccess(username, expanded);
            resourcePermissionSet1 = populateResourcePermissionSetFromMap(resourcePermissionSet1, resourceToPermissionsNone);
        } else {
            // Build through each permission manually
            for (Permission permission : userRole.getPermissions()) {
                RBACResourceBase resource = permission.getPermittedResource();
                // Loading with two reference levels is what fills a group's children, so each
                // group can be flattened into its resources' URLs. With a shallower depth a group
                // arrives with no children and populateResourcePermissionsSetFromResource throws.
                RepositoryParam repositoryParam1 = new RepositoryParam().numRefLevels(2);
                resource = managementEntityRepository.getObjectByUuid(RBACResourceBase.class, resource.getUuid(), repositoryParam1);
                PermissionType accessType = permission.getPermissionType();
                resourcePermissionSet1 = populateResourcePermissionsSetFromResource(resourcePermissionSet1, resource, accessType);
            }
            Map<String, Object> resourceToPermissionsNone = userRoleManager.getResourcesWithNoneAccess(username, expanded);
            resourcePermissionSet1 = populateResourcePermissionSetFromMap(resourcePermissionSet1, resourceToPermissionsNone);
        }
        RolePermission rolePermission = new RolePermission();
        // The role name stands in as the uuid, because RolePermission is built on each request and
        // not stored.
        rolePermission.setUuid(userRole.getName());
        rolePermission.setRole(username);
        rolePermission.setRolePermissionSet(resourcePermissionSet1);
        return rolePermission;
    }

    /**
     * Maps the map results to a RolePermission object and adds each role
     * permission object to resourcePermissionSet and returns the final set.
     *
     * @param resourcePermissionSet
     * @param resourceToPermissions
     * @return the Set object
     */
    private Set<ResourcePermission> populateResourcePermissionSetFromMap(Set<ResourcePermission> resourcePermissionSet, Map<String, Object> resourceToPermissions) {
        for (String resourceName : resourceToPermissions.keySet()) {
            // A missing value for a key is treated as corrupt data and aborts the whole role
            // build, rather than skipping just that resource.
            if (resourceToPermissions.get(resourceName) == null) {
                logger.error("Error populating resource permission objects: RBACResource obtained did not have any corresponding"
                        + "values needed including resource URLs and resources");
                throw new ApplicationException("GENERAL.unknownError");
            }
            /* Converts the map key-value pairs (resource name-list of permissions/RBACResource name value pairs) into properly configured ResourcePermission object */
            List<Object> list = (List<Object>) resourceToPermissions.get(resourceName);
            // Each map value is read as a list: index 0 holds the URL list, index 1 the
            // PermissionType name, and the optional index 2 the resource type, which defaults to
            // "RBACResource" when the list has fewer than three entries. A value with an unknown
            // type name makes valueOf throw IllegalArgumentException.
            ResourcePermission resourcePermission = new ResourcePermission(resourceName, 
                    ((List<String>)list.get(0)).stream().collect(Collectors.toSet()),
                    list.size() >= 3 ? (String) list.get(2) : RBACResource.class.getSimpleName(), PermissionType.valueOf((String) list.get(1)));
            // Entries are merged into the caller's set and the same set is returned, so successive
            // calls accumulate into one result. Ordering and duplicate handling follow
            // ResourcePermission's comparison, because the set is a TreeSet.
            resourcePermissionSet.add(resourcePermission);
        }
        return resourcePermissionSet;
    }

    /**
     * Converts a RBACRsouce/RBACResourceBase object to resourcePermissionSet object
     *
     * @param resourcePermissionSet
     * @param resource
     * @param accessType
     * @return the Set object
     */
    private Set<ResourcePermission> populateResourcePermissionsSetFromResource(Set<ResourcePermission> resourcePermissionSet, RBACResourceBase resource, PermissionType accessType) {
        Set<String> urls = new TreeSet<>();
        String resourceType = RBACResourceBase.class.getSimpleName();
        /* Branch to flatten resource group/group children to obtain list of all child resources */
        if (resource instanceof RBACResourceGroup) {
            // A group with a null or empty child list is treated as loaded too shallowly, not as a
            // real empty group, and the request fails.
            if (((RBACResourceGroup) resource).getResources() == null || ((RBACResourceGroup) resource).getResources().isEmpty()) {
                logger.error("RBACResourceGroup provided did not contain resources; this is likely due to the provided RepositoryParam (entry: RolePermissionRepository.getRolePermissions()) did not expand the UserRole to the require depth needed");
                throw new ApplicationException("GENERAL.unknownError");
            }
            /* For resource group, each RBACResource child's URLs are added to list */
            for (RBACResourceBase resourceInGroup : ((RBACResourceGroup) resource).getResources()) {
                // Only direct RBACResource children add URLs; nested groups contribute nothing, so
                // flattening goes just one level deep.
                if (resourceInGroup instanceof RBACResource) {
                    for (String resourceUrls : ((RBACResource) resourceInGroup).getUrls()) {
                        urls.add(resourceUrls);
                    }
                }
                // This is set on every pass through the loop, so a non-empty group is always
                // labelled RBACResourceGroup, even when none of its children is an RBACResource.
                resourceType = RBACResourceGroup.class.getSimpleName();
            }
            /* If RBACResource, then simply use the given resource's URLs */
        } else if (resource instanceof RBACResource) {
            // For a single resource, its own URL set is used directly instead of being copied into
            // the TreeSet.
            urls = ((RBACResource) resource).getUrls();
            resourceType = RBACResource.class.getSimpleName();
        } else {
            logger.error("Unexpected error occurred when processing RBACResourceBase objects; obtained permissions resources returned an object other than RBACResource or RBACResourceGroup");
            throw new ApplicationException("GENERAL.unknownError");
        }
        resourcePermissionSet.add(new ResourcePermission(resource.getName(), urls, resourceType, accessType));
        return resourcePermissionSet;
    }

    /**
     * Gets all of the entity objects.
     *
     * @return the EntityList of RolePermission objects
     */
    public EntityList<RolePermission> getAllRolePermission(boolean expanded, RepositoryParam<?> repositoryParam) {
        EntityList<UserRole> allUserRoles = managementEntityRepository.getAll(UserRole.class, null, null, null, repositoryParam);
        EntityList<RolePermission> allRolePermissions = new EntityList<>();
        // Every role is built separately, so a single invalid role makes the whole listing fail.
        allRolePermissions.setEntities(allUserRoles.getEntities().stream()
                .map(role -> getRolePermission(role.getName(), expanded, repositoryParam))
                .collect(Collectors.toList()));
        allRolePermissions.setCount(allRolePermissions.getEntities().size());
        return allRolePermissions;
    }

    /**
     * Gets an expanded role permission by uuid.
     *
     * @param uuid
     * @return the RolePermission object
     */
    @Override
    public RolePermission getEntity(String uuid, RepositoryParam<?> repositoryParam) {
        UserRole userRole = managementEntityRepository.getObjectByUuid(UserRole.class, uuid, repositoryParam);
        // A lookup by uuid always returns the expanded form, whatever expanded setting the caller
        // would pass elsewhere.
        return getRolePermission(userRole.getName(), true, repositoryParam);
    }

    /**
     * Gets a EntityList of role permissions by provided class.
     *
     * @param entityClass
     * @return the EntityList of RolePermission objects
     */
    public EntityList<RolePermission> getAll(Class<RolePermission> entityClass, RepositoryParam<?> repositoryParam) {
        return this.getAllRolePermission(true, repositoryParam);
    }

    /**
     * RolePermission is read-only, so creating one is always rejected.
     */
    @Override
    public RolePermission createEntity(Class<RolePermission> entityClass, RolePermission newObject, RepositoryParam allowGlobalEdit) {
        String className = RolePermission.class.getSimpleName();
        logger.error("Invalid operation. Attempting get on " + className);
        throw new ApplicationException("VAL.invalidAction", "getEntity() in " + className);
    }

}
