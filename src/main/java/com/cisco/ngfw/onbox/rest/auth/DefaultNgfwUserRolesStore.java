/*
 * Builds a role-based access model from YAML role files on the classpath and the REST resources
 * known to the router, then answers role and permission queries against it. On the router-ready
 * event, role definitions from all matching files are merged, the router's resource finders are
 * grouped into resources and resource groups (RBACStore), and each role's access entries are
 * resolved against them into permissions (UserRoleStore). Both stores start empty and are replaced
 * only on that event, so queries read whichever pair was last built. Path lookups reduce the path
 * to a resource name and may fall back to its parent path.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.models.Permission;
import com.cisco.ngfw.onbox.models.PermissionType;
import com.cisco.ngfw.onbox.models.RBACResource;
import com.cisco.ngfw.onbox.models.RBACResourceBase;
import com.cisco.ngfw.onbox.models.RBACResourceGroup;
import com.cisco.ngfw.onbox.models.ResourcePermission;
import com.cisco.ngfw.onbox.models.RolePermission;
import com.cisco.ngfw.onbox.models.UserRole;
import com.cisco.ngfw.onbox.rest.NgfwResourceFinder;
import com.cisco.ngfw.onbox.rest.NgfwResourceRouter;
import com.cisco.ngfw.onbox.rest.NgfwResourceRouterReady;
import com.cisco.ngfw.utils.ResourceUtils;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

@Component
/**
 * The default user role store that loads user role information from the classpath. To specify user roles in a new
 * package simply place a <package-name>-userroles.yaml file in META-INF of the package.
 *
 */
public class DefaultNgfwUserRolesStore implements NgfwUserRolesStore, ApplicationListener<NgfwResourceRouterReady> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultNgfwUserRolesStore.class);
    /**
     * The classpath*: prefix searches every classpath root, so each jar can contribute its own
     * role file under META-INF; all matches are merged by role name.
     */
    private static final String USER_ROLES_YAML_PATTERN = "classpath*:META-INF/*-userroles.yaml";
    private static final String RESOURCE_GROUPS = "resource_groups";
    /**
     * Metadata key whose comma-separated value names further groups that a resource depends on;
     * parsed in buildRBACStore.
     */
    private static final String DEPENDENCIES = "dependencies";
    /**
     * Group given to a resource whose finder metadata has no resource_groups entry.
     */
    private static final String UN_CATEGORIZED_GROUP = "uncategorized";
    /**
     * The ext.-prefixed property wins over the ngfw.-prefixed one, and true is used when neither
     * is set; when false, a resource group that no role mentions makes role building throw
     * UserRoleMappingIncompleteException.
     */
    @Value ("${ext.ngfw.startup.userroles.allow.missing.permissions:${ngfw.startup.userroles.allow.missing.permissions:true}}")
    private boolean allowMissingPermissions; //flag to control skipping mismatch checks

    /**
     * Replaced as a whole on each router-ready event rather than changed in place; until then both
     * stores are empty and isSecuredResource reports every path as unsecured.
     */
    private RBACStore rbacStore = new RBACStore();
    private UserRoleStore userRoleStore = new UserRoleStore();

    @Override
    /**
     * Listens to the {@link NgfwResourceRouterReady} application event.
     */
    public void onApplicationEvent(NgfwResourceRouterReady event) {
        // Parsing runs first; an empty result (no files, or none readable) leaves both stores as
        // they were.
        UserRoleYamlMap rolesMap = parseUserRolesFromClassPath();

        NgfwResourceRouter router = event.getSource();

        if (!rolesMap.isEmpty()) {
            // The resource store must be built first because role access entries are resolved by
            // name against its groups and resources.
            rbacStore = buildRBACStore(router.getResourceMappings());
            userRoleStore = buildUserRoleStore(rolesMap, rbacStore);
        }
    }

    /**
     * A wrapper around {@link UserRoleStore#userRoleMap} to access the keys as a set of role names.
     */
    public Set<String> getAllRoleNames() {
        // The set is a read-only view, so callers cannot add or remove roles through it.
        return Collections.unmodifiableSet(userRoleStore.userRoleMap.keySet());
    }

    /**
     * Indicates if the given request path is a secured resource or not.
     */
    public boolean isSecuredResource(String resourcePath) {

        // Blank or null paths count as unsecured without a store lookup. Otherwise the parent is
        // found by cutting at the last slash: for "/a/b/c" the cut at index 4 gives "/a/b", and a
        // path with no slash yields an empty string because the index -1 is clamped to 0.
        if (StringUtils.isBlank(resourcePath)) {
            return false;
        }

        // gets resource name for the given resource path
        String resourceName = ResourceUtils.getResource(resourcePath);
        // gets parent of the resource for the given resource path
        String parentResourceName =
                ResourceUtils.getResource(resourcePath.substring(0, Math.max(resourcePath.lastIndexOf('/'), 0)));

        // check RBACStore to see if any resources urls matches the given resource or its parent.
        return Stream.of(resourceName, parentResourceName).anyMatch(rbacStore.resources::containsKey);
    }

    /**
     * Returns the access type for the given role on the given resource path.
     */
    public PermissionType getPermissionTypeForResource(String roleName, String resourcePath) {

        // gets resource name for the given resource path
        String resourceName = ResourceUtils.getResource(resourcePath);
        // gets the role-permission map for the given role
        PermissionType permissionType =
                userRoleStore.resourcePermissions.getOrDefault(roleName, Collections.emptyMap()).get(resourceName);

        // The role's own entry for the resource name wins. Otherwise a name that is a known
        // resource gets NONE, so it never inherits from its parent path; only names unknown to the
        // store inherit the parent's entry, again defaulting to NONE. An unknown role behaves like
        // a role with no entries.
        return Optional.ofNullable(permissionType).orElseGet(() -> {
            /*
             * computes permission for the parent of resource path if the permission is not present in the role-permission map.
             */
            // checks if the given resource is present in the flattenedResources storage of RBACStore
            if (rbacStore.resources.containsKey(resourceName)) {
                // A known resource with no entry for this role is denied here instead of
                // inheriting from the parent path.
                return PermissionType.NONE;
            } else {
                // gets parent of the resource for the given resource path
                String parentResourceName =
                        ResourceUtils.getResource(resourcePath.substring(0, Math.max(resourcePath.lastIndexOf('/'), 0)));
                // gets the role-permission map for the given role
                return userRoleStore.resourcePermissions.getOrDefault(roleName, Collections.emptyMap())
                        .getOrDefault(parentResourceName, PermissionType.NONE);
            }
        });
    }

    /**
     * Returns an empty list for an unknown role, otherwise one RolePermission for it. Unlike the
     * expanded variant, a group permission stays a single entry carrying the union of its member
     * resources' URLs.
     */
    @Override
    public List<RolePermission> getRolePermissionsForRoleName(String roleName) {
        List<RolePermission> permissions = new ArrayList<>();

        Optional.ofNullable(userRoleStore.userRoleMap.get(roleName)).ifPresent(role -> {
            RolePermission rolePermission = new RolePermission();
            // A TreeSet without a comparator orders entries by ResourcePermission's natural
            // ordering and drops entries that compare equal to one already present.
            rolePermission.setRolePermissionSet(new TreeSet<>());
            rolePermission.setRole(role.getName());
            role.getPermissions().forEach(permission -> {
                RBACResourceBase resourceBase = permission.getPermittedResource();

                // Access entries whose name matched nothing in the RBAC store hold a null
                // resource, for which the strict lookup returns null; the Optional skips those
                // entries.
                Optional.ofNullable(rbacStore.getResourcePermissionStrictlyFrom(resourceBase, permission.getPermissionType()))
                        .ifPresent(rolePermission.getRolePermissionSet()::add);
            });
            permissions.add(rolePermission);
        });

        return permissions;
    }

    @Override
    public UserRole getUserRoleFromStoreBasedOnName(String roleName) {

        // Returns null for an unknown name.
        return userRoleStore.userRoleMap.get(roleName);
    }

    @Override
    public UserRole getUserRoleFromStoreBasedOnUuid(String uuid) {

        /*
         * Iterates the role names in userRoleStore.userRoleMap and
         * returns the first role with the given uuid.
         */
        for (String role : userRoleStore.userRoleMap.keySet()) {
            UserRole userRole = userRoleStore.userRoleMap.get(role);

            if (userRole.getUuid().equals(uuid)) {
                return userRole;
            }
        }

        // Reached when no role carries the uuid, including while the store is still empty.
        return null;
    }

    @Override
    public EntityList<UserRole> getAllUserRolesFromStore() {

        EntityList<UserRole> userRoleEntityList = new EntityList<>();

        // Roles come out in hash-map iteration order.
        userRoleEntityList.setEntities(userRoleStore.userRoleMap.values());

        return userRoleEntityList;
    }

    /**
     * Same result shape as getRolePermissionsForRoleName, but group permissions are flattened into
     * one entry per member resource carrying the group's permission type. For a single resource, a
     * later access entry with the same resource name replaces the earlier one, so entries [R with
     * type X, R with type Y] leave R with type Y.
     */
    @Override
    public List<RolePermission> getExpandedRolePermissionsForRoleName(String roleName) {

        List<RolePermission> permissions = new ArrayList<>();

        //Checks if the user role is present in the store.
        Optional.ofNullable(userRoleStore.userRoleMap.get(roleName)).ifPresent(role -> {
            RolePermission rolePermission = new RolePermission();
            rolePermission.setRolePermissionSet(new TreeSet<>());
            rolePermission.setRole(role.getName());

            /**
             * Given the user role from the store, we can get its permissions with the associated resources.
             * For the associated permission, either the resource can be a typical RBAC resource or an
             * RBAC resource group which can have a list of resources as part of it.
             *
             * If it is a group then need to flatten the RBAC group as a list of resources and should carry
             * on the permissions from the parent group to the child resource in the group.
             */
            role.getPermissions().forEach(permission -> {
                RBACResourceBase resourceBase = permission.getPermittedResource();
                //Checks if we have purely an RBAC Resource or a RBAC Resource group.
                if (resourceBase instanceof RBACResource) {
                    /**
                     * For a single RBAC resource this returns a list holding just that resource's permission.
                     */
                    List<ResourcePermission> resourcePermission = rbacStore.getResourcePermissionsFrom(resourceBase,
                            permission.getPermissionType());

                    //since the list is of size 1, in-order to propagate the permissions
                    //from parent i.e role to the resource we iterate over for loop.
                    for (ResourcePermission resource : resourcePermission) {
                        //propagating the permission
                        resource.setPermissionType(permission.getPermissionType());

                        /**
                         * Since this is an RBAC Resource, it might already exist between of the instances of
                         * the rolePermissionSet.
                         * To avoid adding duplication resource permissions in the given set, the resources
                         * whose resource names equals our current resource's name are removed if they are present,
                         * from the set.
                         */
                        rolePermission.getRolePermissionSet().removeIf(resourcePermissionFromSet ->
                                resourcePermissionFromSet.getResourceName().equals(resource.getResourceName()));
                        //adding the updated resource to the set
                        rolePermission.getRolePermissionSet().add(resource);
                    }
                } else {
                    /**
                     * Groups are expanded into the permissions of their resources and added without
                     * the duplicate check done in the if block.
                     */
                    Optional.ofNullable(rbacStore.getResourcePermissionsFrom(resourceBase, permission.getPermissionType()))
                            .ifPresent(rolePermission.getRolePermissionSet()::addAll);
                }
            });
            // One RolePermission per found role, so the list is empty or has exactly one element.
            permissions.add(rolePermission);
        });

        return permissions;
    }

    /**
     * Reads every matching YAML file into a map keyed by role name and merges them. When two files
     * define the same role, the second file's access entries are appended to the first and the
     * first file's uuid is kept. A file that cannot be read or parsed is logged and skipped, while
     * failure to list the files returns an empty map.
     */
    private UserRoleYamlMap parseUserRolesFromClassPath() {

        PathMatchingResourcePatternResolver patternResolver =
                new PathMatchingResourcePatternResolver();
        LOGGER.info("Searching for user roles yaml files matching the pattern " +
                USER_ROLES_YAML_PATTERN);
        // A Jackson mapper with the YAML factory, so each file binds directly into UserRoleYamlMap
        // and its nested field-visible types.
        ObjectMapper objectMapper = new ObjectMapper(new YAMLFactory());

        final UserRoleYamlMap rolesMap = new UserRoleYamlMap();

        try {
            Resource[] resources = patternResolver.getResources(
                    USER_ROLES_YAML_PATTERN);

            // Finding no files is logged but not treated as an error; the empty map is returned.
            if (resources.length == 0) {
                LOGGER.warn("No resources found matching the pattern " +
                        USER_ROLES_YAML_PATTERN);
            }

            Stream.of(resources).forEach(resource -> {
                LOGGER.info("found resource " + resource);
                // The per-file try lets the remaining files load when one of them fails.
                try {
                    UserRoleYamlMap currentMap =
                            objectMapper.readValue(resource.getInputStream(), UserRoleYamlMap.class);

                    /**
                     * Given the current map of role name to role definition i.e currentMap,
                     * this forEach block iterates over each role of the map and checks if the role
                     * already exists in the map named rolesMap.
                     * If the role exists in the rolesMap, then its access list is extended
                     * with the entire access list of the current role.
                     * Else adds the entry to the rolesMap.
                     */
                    currentMap.keySet().forEach(key -> {
                        if (rolesMap.containsKey(key)) {
                            rolesMap.get(key).access.addAll(currentMap.get(key).access);
                        } else {
                            rolesMap.put(key, currentMap.get(key));
                        }
                    });
                } catch (IOException e1) {
                    LOGGER.error("Failed to load user roles information from " + resource, e1);
                }
            });


        } catch (IOException e) {
            // Listing the classpath failed before any file was merged, so the empty map is
            // returned.
            LOGGER.error("failed to read resources matching the pattern " + USER_ROLES_YAML_PATTERN, e);
        }

        return rolesMap;
    }

    /**
     * Creates RBAC store from the given resource finder list. Resources are initialized and inserted into their
     * associated resource groups along with their associated REST URLs.
     */
    private RBACStore buildRBACStore(List<NgfwResourceFinder> resourceFinders) {
        // Built as a fresh store so the field keeps serving queries until the caller assigns the
        // finished result.
        RBACStore rbacStore = new RBACStore();
        /*
        "resourceNameToDependencyMap" stores all the resources and their associated dependency group names
        inside the Set.
        */
        Map<String, Set<String>> resourceNameToDependencyMap = new HashMap<>();

        // Each finder is one REST path; several finders may reduce to the same resource name,
        // which then collects all their URLs.
        resourceFinders.forEach(finder -> {
            // gets resource group from the model metadata
            String resourceGroup =
                    (String) finder.getMetadata().getOrDefault(RESOURCE_GROUPS, UN_CATEGORIZED_GROUP);
            // creating a list of all group names present in dependencies
            List<String> dependencies = Arrays.stream(
                    finder.getMetadata().getOrDefault(DEPENDENCIES, "").toString().split(","))
                    .map(String::trim)
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toList());
            // Dependency metadata "a, b,,c" becomes [a, b, c] after split, trim and the empty
            // filter, and a missing entry becomes "" and so an empty list; allGroups adds the
            // resource's own group, and all of these groups are created below.
            List<String> allGroups = new ArrayList<>(dependencies);
            allGroups.add(resourceGroup);


            // try to initialize resource group if it is absent
            allGroups.forEach(group -> rbacStore.groups.computeIfAbsent(group, g -> {
                final RBACResourceGroup rbacResourceGroup = new RBACResourceGroup();
                rbacResourceGroup.setName(g);
                return rbacResourceGroup;
            }));

            // This name is the key shared by the resources map, the dependency map and the role
            // access entries.
            String resourceName = ResourceUtils.getResource(finder.getPath());

            // Only resources with dependencies are recorded; dependency names from several finders
            // of the same resource are merged into one set.
            if (!dependencies.isEmpty()) {
                resourceNameToDependencyMap.computeIfAbsent(resourceName, k -> new HashSet<>());
                resourceNameToDependencyMap.get(resourceName).addAll(dependencies);
            }

            // insert resource if absent
            rbacStore.resources.computeIfAbsent(resourceName, k -> {
                // First finder for this name: the resource is created and registered in this
                // finder's group, which exists because allGroups included it above.
                RBACResource rbacResource = new RBACResource();
                rbacResource.setName(resourceName);
                rbacResource.getUrls().add(finder.getPath());

                // add this resource to a resource group
                rbacStore.groups.get(resourceGroup).addResource(rbacResource);

                return rbacResource;
            });

            /*
             * Updating the resource URLs present under resource name present in the
             * rbacStore.resources map.
             */
            rbacStore.resources.computeIfPresent(resourceName, (k, v) -> {
                // Runs for every finder, including the one that just created the resource, so a
                // resource reached through finders with different group metadata joins each of
                // those groups.
                v.getUrls().add(finder.getPath());

                Set<RBACResourceBase> groupResources = rbacStore.groups.get(resourceGroup).getResources();
                groupResources.add(v);
                return v;
            });

        });

        // Dependencies are resolved only after all finders are processed; every dependency name
        // maps to a group created in the loop above.
        resourceNameToDependencyMap.forEach((k,v) -> {
            rbacStore.resources.get(k).setDependentResources(v.stream().map(rbacStore.groups::get).collect(Collectors.toList()));
        });

        return rbacStore;
    }

    /**
     * Turns each parsed role into a UserRole whose permissions come from its access entries, each
     * name resolved as a group first and then as a resource. Roles are registered before NONE
     * permissions for the groups they omit are appended, so those NONE entries appear in the
     * role's permission list but not in resourcePermissions. Finally checks that every group is
     * named by at least one role.
     */
    private UserRoleStore buildUserRoleStore(UserRoleYamlMap rolesYamlMap, RBACStore rbacStore) {

        UserRoleStore roleStore = new UserRoleStore();

        // Union over all roles of the names used in access entries, compared with all group names
        // at the end.
        Set<String> roleSpecifiedResourceGroups = new HashSet<>();

        // Role name to the names its own access entries use, for filling in NONE permissions per
        // role below.
        HashMap<String, List<String>> resourceGroupsForEachRole = new HashMap<>();

        rolesYamlMap.forEach((roleName, role) -> {

            List<String> groupsForEachRole = new ArrayList<>();
            UserRole userRole = new UserRole();
            userRole.setName(roleName);
            userRole.setUuid(role.uuid);

            role.access.forEach(accessType -> {
                Permission permission = new Permission();
                permission.setPermissionType(PermissionType.fromString(accessType.permission));
                // A name matching neither a group nor a resource yields a null permitted resource;
                // the permission is kept but ignored by addUserRole and by
                // getRolePermissionsForRoleName.
                permission.setPermittedResource(rbacStore.getRBACResource(accessType.resource));
                userRole.addPermission(permission);

                groupsForEachRole.add(accessType.resource);

                roleSpecifiedResourceGroups.add(accessType.resource);
            });

            // The resourcePermissions index is built from the permissions present at this point.
            roleStore.addUserRole(userRole);

            resourceGroupsForEachRole.put(roleName,groupsForEachRole);
        });

        /*
        This for loop gives each role a permission of NONE for every resource group
        that the role does not specify.
         */
        for (String roleName : resourceGroupsForEachRole.keySet()) {

            if (!resourceGroupsForEachRole.get(roleName).contains(rbacStore.groups.keySet()) ) {

                // Starts from every group name and removes the names this role used, leaving the
                // groups it does not mention; with groups {A, B, uncategorized} and a role listing
                // only A, NONE permissions are added for B and uncategorized.
                Set<String> missingPermissionsForGroup = new HashSet<>(rbacStore.groups.keySet());

                missingPermissionsForGroup.removeAll(resourceGroupsForEachRole.get(roleName));

                if (missingPermissionsForGroup.size() > 0) {
                    missingPermissionsForGroup.forEach(missingGroup -> {
                        Permission permission = new Permission();
                        permission.setPermissionType(PermissionType.NONE);
                        permission.setPermittedResource(rbacStore.getRBACResource(missingGroup));

                        // Appended directly to the stored role, after addUserRole has already
                        // indexed it.
                        roleStore.userRoleMap.get(roleName).getPermissions().add(permission);
                        LOGGER.info("Updating User Role " + roleName + " " +
                                "to have a permission of NONE for " + missingGroup);
                    });
                }
            }
        }

        // Groups that no role mentions at all are reported as errors; whether building continues
        // depends on allowMissingPermissions.
        if(!roleSpecifiedResourceGroups.containsAll(rbacStore.groups.keySet()))  {
            Set<String> missingPermissionResourceGroups = new HashSet<>(rbacStore.groups.keySet());
            missingPermissionResourceGroups.removeAll(roleSpecifiedResourceGroups);
            LOGGER.error("There are resource groups for which no access is specified," +
                    " these groups are: " + missingPermissionResourceGroups);

            //Logs the urls of the groups for which no role specifies any access
            missingPermissionResourceGroups.forEach(missingGroup -> {
                // The strict lookup flattens each unmentioned group into one entry whose URL set
                // lists every URL in that group for the log.
                ResourcePermission resourcePermission = rbacStore.getResourcePermissionStrictlyFrom(
                        rbacStore.getRBACResource(missingGroup), PermissionType.NONE);
                LOGGER.error("List of urls with unspecified access"
                        + resourcePermission.getResourceUrls() );
            });
            if (!allowMissingPermissions) {
                // Propagates out of onApplicationEvent, so the role store built here is never
                // assigned.
                throw new UserRoleMappingIncompleteException();
            }
        }
        return roleStore;
    }

    /**
     * Utility class for parsing user roles yaml file from the class path. It is an internal class used only for YAML
     * parsing.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    private static class UserRoleYamlType {
        /**
         * Copied onto the UserRole and matched by getUserRoleFromStoreBasedOnUuid.
         */
        String uuid;
        /**
         * Merged across files by parseUserRolesFromClassPath.
         */
        List<UserAccessYamlType> access;
    }

    /**
     * Utility class for parsing user roles yaml file from the class path. It is an internal class used only for YAML
     * parsing.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    private static class UserAccessYamlType {
        /**
         * Name of a resource group or a single resource, resolved by RBACStore.getRBACResource.
         */
        String resource;
        /**
         * Text converted by PermissionType.fromString.
         */
        String permission;
    }

    /**
     * Top-level YAML shape: each role name maps to its uuid and access list.
     */
    private static class UserRoleYamlMap extends HashMap<String, UserRoleYamlType> {
    }

    /**
     * Thrown when some resource groups have no access specified by any user role and missing permissions are not
     * allowed.
     */

    private static class UserRoleMappingIncompleteException extends RuntimeException {

    }


    /**
     * Name-indexed lookup of the router's resources and the groups they belong to; group
     * membership and dependent groups are stored on the model objects themselves.
     */
    private static class RBACStore {
        //Stores RBAC resources with their names as keys
        Map<String, RBACResource> resources = new HashMap<>();
        //Stores RBAC resource groups with their names as keys
        Map<String, RBACResourceGroup> groups = new HashMap<>();



        /**
        * Method to get RBAC Resource or RBAC Resource group
        *
        * args:
        * name - name of the RBACResource or RBACResourceGroup object
        *
        */
        RBACResourceBase getRBACResource(String name) {

            /**
             * We check whether the 'groups' object contains an object with the same name.
             * If present, it is a RBACResourceGroup object else it is RBACResource object.
             * If object with the same name absent in the 'groups' object, we extract the
             * RBACResource object from 'resources' object.
             */
            return Optional.ofNullable(groups.get(name)).map(RBACResourceBase.class::cast)
                    .orElseGet(() -> resources.get(name));
        }

        /**
         * Method to get the resource permission from the RBAC resource group.
         *
         * args:
         * resourceGroup - object of class RBACResourceGroup
         * permissionType - one of the PermissionType enum constants
         *
         */
        ResourcePermission getResourcePermissionFromFlatGroup(RBACResourceGroup resourceGroup, PermissionType permissionType) {
            // A group collapses to one permission named after the group, whose URL set is the
            // union of its member resources' URLs and whose type label is the simple class name of
            // RBACResourceGroup.
            return new ResourcePermission(resourceGroup.getName(),
                    resourceGroup.getResources().stream()
                            .filter(RBACResource.class::isInstance)
                            .map(RBACResource.class::cast)
                            .flatMap(rbacResource -> rbacResource.getUrls().stream())
                            .collect(Collectors.toSet()),
                    RBACResourceGroup.class.getSimpleName(), permissionType);
        }

        /**
         * Method to get the resource permission from the RBAC resource.
         *
         * args:
         * rbacResource - object of RBACResource class
         * permissionType - one of the PermissionType enum constants
         *
         */
        ResourcePermission getResourcePermissionFrom(RBACResource rbacResource, PermissionType permissionType) {
            // Carries the resource's name, its URLs and the simple class name RBACResource as the
            // type label.
            return new ResourcePermission(rbacResource.getName(), rbacResource.getUrls(),
                    RBACResource.class.getSimpleName(), permissionType);
        }

        /**
        * Method to get resource permission from RBAC Resource base. Can get an instance of
        * RBAC Resource base which can be a resource group or an RBAC Resource
        *
        * args:
        * resourceBase - an instance of RBACResourceBase
        * permissionType: permission type which is part of the parent resource
        *
        */
        List<ResourcePermission> getResourcePermissionsFrom(RBACResourceBase resourceBase, PermissionType permissionType) {

            //Checks if resourceBase is an instance of RBACResourceGroup
            if (resourceBase instanceof RBACResourceGroup) {
                // Members expand to one permission per RBACResource, each with the group's
                // permission type; an empty group gives an empty list.
                return ((RBACResourceGroup) resourceBase).getResources().stream()
                        .filter(RBACResource.class::isInstance)
                        .map(RBACResource.class::cast)
                        .map(r -> getResourcePermissionFrom(r, permissionType))
                        .collect(Collectors.toList());

            } else if (resourceBase instanceof RBACResource) {
                return Collections.singletonList(getResourcePermissionFrom((RBACResource) resourceBase, permissionType));
            } else {
                //Should send empty collection which avoids NPE.
                return Collections.emptyList();
            }

        }

        /**
        * Method will get the permission strictly from the given resource base i.e method will
        * convert the RBACResourceBase to either RBACResource or RBACResourceGroup appropriately
        * and will return the single ResourcePermission object back.
        * The permission type will be used to be the part of the newly created object.
        */
        ResourcePermission getResourcePermissionStrictlyFrom(RBACResourceBase resourceBase, PermissionType permissionType) {

            // Unlike getResourcePermissionsFrom, this gives one entry at most and returns null for
            // a null resource, which callers must handle.
            if (resourceBase instanceof RBACResourceGroup) {
                return getResourcePermissionFromFlatGroup((RBACResourceGroup) resourceBase, permissionType);
            } else if (resourceBase instanceof RBACResource){
                return getResourcePermissionFrom((RBACResource) resourceBase, permissionType);
            } else {
                return null;
            }
        }

    }

    /**
     * Internal data holder for {@link UserRole} and {@link Permission}.
     */
    private static class UserRoleStore {
        /**
         * Role name to its UserRole; the source of every role lookup.
         */
        Map<String, UserRole> userRoleMap = new HashMap<>();
        /**
         * Role name to a flat map from resource name to permission type, with group permissions
         * expanded to their members; read by getPermissionTypeForResource.
         */
        Map<String, Map<String, PermissionType>> resourcePermissions = new HashMap<>();

        void addUserRole(UserRole userRole) {
            userRoleMap.put(userRole.getName(), userRole);
            // The role's map is created even when no permission resolves, so lookups for the role
            // find an empty map.
            resourcePermissions.computeIfAbsent(userRole.getName(), k -> new HashMap<>());

            // Permissions are applied in list order, so when two permissions cover the same
            // resource name the later type overwrites the earlier; a group granting one type
            // followed by its member R granting another leaves R with its own type.
            userRole.getPermissions().forEach(permission -> {
                RBACResourceBase resourceBase = permission.getPermittedResource();
                if (resourceBase instanceof RBACResourceGroup) {
                    ((RBACResourceGroup) resourceBase).getResources().forEach(resource -> {
                        final PermissionType type = resourcePermissions.get(userRole.getName()).put(resource.getName(), permission.getPermissionType());
                    });
                }
                // Permissions with a null resource match neither branch and are left out of the
                // index.
                if (resourceBase instanceof RBACResource) {
                    resourcePermissions.get(userRole.getName()).put(resourceBase.getName(), permission.getPermissionType());
                }
            });
        }
    }
}
