/*
 * Builds the role-based access data at bootstrap. parseAppContextFile reads an XML file with a SAX
 * handler and fills four shared fields: resources by name with their URLs, groups by name,
 * dependency names per resource, and the HA standby whitelist. bootstrapEntities then stores
 * resources, then groups rebuilt from the stored resources, then links dependencies by name. After
 * that, parseRoleFile reads a YAML file into UserRole entities with READ or WRITE permissions, and
 * saveHaStandbyUrlWhitelist stores the whitelist. Each step looks up what earlier steps stored, so
 * the order matters. On a delta bootstrap, existing resources, groups and roles are deleted first,
 * and any exception ends the run as an NGFWApplicationException.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Permission;
import com.cisco.ngfw.onbox.models.PermissionType;
import com.cisco.ngfw.onbox.models.RBACResource;
import com.cisco.ngfw.onbox.models.RBACResourceBase;
import com.cisco.ngfw.onbox.models.RBACResourceGroup;
import com.cisco.ngfw.onbox.models.UserRole;
import com.cisco.ngfw.onbox.models.ha.HAStandbyUrlWhitelist;
import com.cisco.ngfw.onbox.utils.ClassPathContextFileFormatHandler;
import com.cisco.ngfw.onbox.utils.NgfwResourceFinderXmlEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.yaml.snakeyaml.Yaml;

@Component
public class UserRoleBootstrap extends EntityBootstrap {

    /**
     * Path of the XML file that parseAppContextFile opens as a File and parses.
     */
    @Value("${applicationcontext.location}")
    public String appContextFilepath;

    private static Logger logger = LoggerFactory.getLogger(UserRoleBootstrap.class);


    @Autowired
    ManagementEntityService managementEntityService;


    /**
     * Path of the roles YAML file; parseRoleFile tries it as a filesystem path first, then as a
     * classpath resource relative to this class.
     */
    @Value("${userroles.location}")
    public String userRolesLocation;

    private static final String ACCESS = "access";
    private static final String RESOURCE = "resource";
    private static final String PERMISSION = "permission";
    private static final String UUID= "uuid";

    /**
     * Group name to group, filled by parseAppContextFile; the groups hold unsaved RBACResource
     * objects until bootstrapEntities swaps them for stored copies.
     */
    HashMap<String, RBACResourceGroup> rbacResourceGroupMap;
    /**
     * Resource name to resource, whose URL set merges the paths of all XML entries with that
     * resource name.
     */
    HashMap<String, RBACResource> rbacResourceMap;
    /**
     * Keyed by the unsaved resource object from parseAppContextFile; the dependency names are
     * resolved against stored entities only after all resources and groups exist.
     */
    HashMap<RBACResourceBase, List<String>> resourceToDependencyMap;
    /**
     * Resource names, not paths, of entries whose metadata sets ha_standby_url_whitelist to
     * "true"; the sorted set drops repeats.
     */
    TreeSet<String> haStandbyUrlWhitelist;

    /**
     * One parameter object, with an empty user name and not flagged as a client request, is shared
     * by every service call in this class.
     */
    private ServiceParam serviceParam = new ServiceParam().userName("").fromClientRequest(false);

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // Delta bootstrap deletes the stored resources, groups and roles first, so the full set
        // below is recreated.
        if (deltaBootstrap) {
            logger.info("In delta bootstrap logic");
            clearRBACResourcesAndUserRoles();
        }
        try {
            // We need to parse the appcontext.xml file to put together a resource list
            parseAppContextFile();

            // We can create the resources here and then create Resource Groups and the User Role
            for (String resource : rbacResourceMap.keySet()) {
                // Only the name and URLs are copied into a fresh object; the map's own object
                // stays unsaved and is still referenced by the group map and the dependency map.
                RBACResource rbacResource = new RBACResource();
                rbacResource.setName(resource);
                rbacResource.setUrls(rbacResourceMap.get(resource).getUrls());
                managementEntityService.create(RBACResource.class, rbacResource, serviceParam);
            }

            for (String resourceGroup : rbacResourceGroupMap.keySet()) {
                RBACResourceGroup rbacResourceGroup = rbacResourceGroupMap.get(resourceGroup);
                rbacResourceGroup.setName(resourceGroup);
                // The group's members are replaced by the stored RBACResource copies fetched by
                // name, which exist because the loop above created every resource first; members
                // that are not RBACResource instances are dropped.
                SortedSet<RBACResourceBase> resources = new TreeSet<>();
                for (RBACResourceBase resource : rbacResourceGroup.getResources()) {
                    if (resource instanceof RBACResource) {
                        RBACResource rbacResource = managementEntityService.getObjectByName(RBACResource.class,
                                resource.getName(), serviceParam);
                        resources.add(rbacResource);
                    }
                }
                rbacResourceGroup.setResources(resources);
                managementEntityService.create(RBACResourceGroup.class, rbacResourceGroup, serviceParam);
            }

            // Dependencies are linked only after all resources and groups are stored, and the
            // lookup uses RBACResourceBase, so a dependency name may refer to either a resource or
            // a group.
            for (RBACResourceBase resource : resourceToDependencyMap.keySet()) {
                RBACResource resourceFromDB = managementEntityService.getObjectByName(RBACResource.class,
                        resource.getName(), serviceParam);
                List<RBACResourceBase> dependentResources = new ArrayList<>();

                if (resourceFromDB != null) {
                    // Names that match no stored entity are skipped: dependencies ["A", "X"] with
                    // only A stored give a list holding just A.
                    for (String dependency : resourceToDependencyMap.get(resource)) {
                        RBACResourceBase resourceBase = managementEntityService.getObjectByName(RBACResourceBase.class,
                                dependency, serviceParam);
                        if (resourceBase != null) {
                            dependentResources.add(resourceBase);
                        }
                    }
                    if (dependentResources != null) {
                        resourceFromDB.setDependentResources(dependentResources);
                    }
                    // The update runs only for resources found by name; a resource missing from
                    // storage is skipped without error.
                    managementEntityService.update(RBACResource.class, resourceFromDB, serviceParam);
                }
            }

            // Parse the YAML file for the roles and permissions
            parseRoleFile();

            // Save the HA whitelisted URLs
            saveHaStandbyUrlWhitelist();

        } catch (Exception e) {
            logger.error("Unable to parse applicationContext.xml or userroles.yaml file");
            // The wrapped ApplicationException carries the caught exception's message and its
            // cause.
            throw new NGFWApplicationException(new ApplicationException(e.getMessage(), e.getCause()));
        }
    }

    /**
     * Deletes every stored RBACResource, then every RBACResourceGroup, then every UserRole, each
     * by fetching all entities and deleting them one by one by UUID.
     */
    private void clearRBACResourcesAndUserRoles() throws NGFWApplicationException {

        EntityList<RBACResource> rbacResources = null;
        rbacResources = managementEntityService.getAll(RBACResource.class, serviceParam);
        logger.info("Clearing the RBACResources");
        for (RBACResource rbacResource : rbacResources.getEntities()) {
            managementEntityService.delete(RBACResource.class, rbacResource.getUuid(), serviceParam);
        }

        EntityList<RBACResourceGroup> rbacResourceGroups = null;
        logger.info("Clearing the RBACResourceGroups");
        rbacResourceGroups = managementEntityService.getAll(RBACResourceGroup.class, serviceParam);
        for (RBACResourceGroup rbacResourceGroup : rbacResourceGroups.getEntities()) {
            managementEntityService.delete(RBACResourceGroup.class, rbacResourceGroup.getUuid(), serviceParam);
        }

        EntityList<UserRole> userRoles = null;
        logger.info("Clearing the User Roles");
        userRoles = managementEntityService.getAll(UserRole.class, serviceParam);
        for (UserRole userRole : userRoles.getEntities()) {
            managementEntityService.delete(UserRole.class, userRole.getUuid(), serviceParam);
        }
    }

    /**
     * Each YAML document maps role names to a map holding "uuid" and an "access" list of entries
     * with "resource" and "permission". For example, access [{resource: X, permission: READ}]
     * gives the role one READ permission on the stored entity named X. If no path is set, or
     * neither the file nor the classpath lookup gives a stream, no roles are created.
     */
    public void parseRoleFile() throws Exception {
        InputStream input = null;
        if (this.userRolesLocation != null) {
            try {
                input = new FileInputStream(this.userRolesLocation);
            } catch (FileNotFoundException fe) {
                input = this.getClass().getResourceAsStream(this.userRolesLocation);
            }
        }
        Yaml yaml = new Yaml();
        if (input != null) {
            // loadAll reads the documents one at a time as the loop advances, so every document in
            // the file is processed.
            Iterable<Object> yamlFileData = yaml.loadAll(input);
            for (Object data : yamlFileData) {
                Map<String, Map<String, Object>> filterData = (Map<String, Map<String, Object>>) data;
                // Spring's StringUtils.isEmpty is true only for null or the empty string, so this
                // throws when a document loads as null, such as an empty document.
                if (StringUtils.isEmpty(filterData)) {
                    logger.error("UserRole YAML file is empty.");
                    throw new ApplicationException(
                            "UserRole YAML file is empty, unable to get User Role Information");
                }

                for (String role : filterData.keySet()) {
                    UserRole userRole = new UserRole();
                    userRole.setName(role);
                    logger.info("Creating the UserRole "+role);
                    // The role's UUID comes from the YAML "uuid" value rather than being
                    // generated.
                    userRole.setUuid((filterData.get(role).get(UUID)).toString());
                    for (Map<String, Object> roleEntry : (List<Map<String, Object>>)filterData.get(role).get(ACCESS)) {
                        // The lookup by name covers both resources and groups, which
                        // bootstrapEntities must have stored already; an unknown name aborts the
                        // whole run.
                        RBACResourceBase resourceBase = managementEntityService.getObjectByName(
                                RBACResourceBase.class, roleEntry.get(RESOURCE).toString(), serviceParam);
                        if (resourceBase == null) {
                            logger.error("Resource Base is empty, ensure that we have the right name for the resource group" + roleEntry.get(RESOURCE));
                            throw new ApplicationException(
                                    "Resource does not exist - "+roleEntry.get(RESOURCE).toString());
                        }

                        // The permission must equal "WRITE" or "READ" exactly, case included; any
                        // other value throws and stops the bootstrap.
                        if (roleEntry.get(PERMISSION).equals("WRITE")) {
                            Permission writePermission = new Permission();
                            writePermission.setPermissionType(PermissionType.WRITE);
                            writePermission.setPermittedResource(resourceBase);
                            userRole.addPermission(writePermission);
                        } else if (roleEntry.get(PERMISSION).equals("READ")){
                            Permission readPermission = new Permission();
                            readPermission.setPermissionType(PermissionType.READ);
                            readPermission.setPermittedResource(resourceBase);
                            userRole.addPermission(readPermission);
                        } else {
                            throw new ApplicationException(
                                    "Invalid Permission Type for Object "+resourceBase.getName());
                        }

                        logger.info(String.format("Added resource/resource group \"%s\" with \"%s\" access to permitted resources",
                                resourceBase.getName(),roleEntry.get(PERMISSION).toString()));
                    }
                    // A role is saved only after all of its access entries pass, so a bad entry
                    // leaves that role unsaved while roles already created stay stored.
                    managementEntityService.create(UserRole.class, userRole, serviceParam);
                }
            }
        }
    }

    // Load the Application Context file and get the list of resources to add to the DB
    protected void parseAppContextFile() throws Exception {
        // All four collections are rebuilt on each call, so a rerun does not carry over data from
        // an earlier parse.
        rbacResourceGroupMap = new HashMap<>();
        rbacResourceMap = new HashMap<>();
        resourceToDependencyMap = new HashMap<>();
        haStandbyUrlWhitelist = new TreeSet<>();
        // Both external-entity features are turned off before the parser is built, so entity
        // declarations in the file are not fetched.
        SAXParserFactory parserFactor = SAXParserFactory.newInstance();
        // Do not resolve external entities
        parserFactor.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parserFactor.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser parser = parserFactor.newSAXParser();
        ClassPathContextFileFormatHandler handler = new ClassPathContextFileFormatHandler();
        File file = new File(appContextFilepath);
        handler.setFileName(file.getName());
        parser.parse(file, handler);
        List<NgfwResourceFinderXmlEntry> applicationEntries = handler.get();

        // The first entry for a resource name creates the resource and fixes its group and
        // dependencies. Later entries with the same name only add their path: entries (R, /a,
        // group G) then (R, /b, group H) give R the URLs {/a, /b}, and R is placed in G only.
        for (NgfwResourceFinderXmlEntry applicationEntry : applicationEntries) {
            RBACResource existingResource = rbacResourceMap.get(applicationEntry.getResourceName());
            Set<String> urls = new TreeSet<>();
            if (existingResource == null) {
                RBACResource resource = new RBACResource();
                urls.add(applicationEntry.getPath());
                resource.setUrls(urls);
                resource.setName(applicationEntry.getResourceName());
                rbacResourceMap.put(resource.getName(), resource);
                if (applicationEntry.getResourceGroup() != null) {
                    RBACResourceGroup rbacResourceGroup;
                    if (rbacResourceGroupMap.containsKey(applicationEntry.getResourceGroup())) {
                        rbacResourceGroup = rbacResourceGroupMap.get(applicationEntry.getResourceGroup());
                        rbacResourceGroup.addResource(resource);
                    } else {
                        rbacResourceGroup = new RBACResourceGroup();
                        // A new group receives its first member through the set returned by
                        // getResources, which is then set back on the group.
                        SortedSet<RBACResourceBase> treeSet = rbacResourceGroup.getResources();
                        treeSet.add(resource);
                        rbacResourceGroup.setResources(treeSet);
                    }
                    // The put is repeated for an existing group, which stores the same object
                    // again.
                    rbacResourceGroupMap.put(applicationEntry.getResourceGroup(), rbacResourceGroup);
                }
                if (applicationEntry.getResourceDependencies() != null) {
                    resourceToDependencyMap.put(resource, applicationEntry.getResourceDependencies());
                }
            } else {
                urls.add(applicationEntry.getPath());
                // A new TreeSet merges the new path with the stored ones, sorted and without
                // duplicates.
                urls.addAll(existingResource.getUrls());
                existingResource.setUrls(urls);
                rbacResourceMap.put(existingResource.getName(), existingResource);
            }
            // The whitelist check runs for every entry, repeats included, and stores the resource
            // name.
            if (applicationEntry.hasMetadata("ha_standby_url_whitelist", "true")) {
                haStandbyUrlWhitelist.add(applicationEntry.getResourceName());
            }
        }
    }

    /**
     * Keeps a single whitelist entity: it is created when none is stored, and otherwise the first
     * stored entity is updated.
     */
    private void saveHaStandbyUrlWhitelist() throws NGFWApplicationException {
        // Note that there will only be one whitelist per device, which would contain all allowed URLs
        // Using a collection/list to maintain consistency with other getAll() calls that follow
        EntityList<HAStandbyUrlWhitelist> haWhitelist = managementEntityService.getAll(
                HAStandbyUrlWhitelist.class, serviceParam);

        // A count of zero means no whitelist is stored yet, so a new one is created with the
        // parsed names.
        if (haWhitelist.getCount() == 0) {
            HAStandbyUrlWhitelist newList = new HAStandbyUrlWhitelist();
            newList.setUrls(haStandbyUrlWhitelist);

            managementEntityService.create(HAStandbyUrlWhitelist.class, newList, serviceParam);
        } else {
            // Basically an upgrade scenario, list will already exist and only needs to be updated, not overwritten
            HAStandbyUrlWhitelist existingList = haWhitelist.getEntities().iterator().next();

            // The existing entity is kept and its URLs are set to the set just parsed, so names no
            // longer marked in the XML drop out.
            existingList.setUrls(haStandbyUrlWhitelist);

            managementEntityService.update(HAStandbyUrlWhitelist.class, existingList, serviceParam);
        }

    }
}
