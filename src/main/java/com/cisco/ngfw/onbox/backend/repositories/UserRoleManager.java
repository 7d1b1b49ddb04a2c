/*
 * Resolves an authenticated user's role and the resource permissions that role grants.
 * getConfiguredAuthorizationType picks LOCAL for one fixed identity source id and RADIUS for any
 * other. setUserAuthorizationInAuthenticationContext then stores on the context either the admin
 * role or a role mapped from the RADIUS attribute values. getPermittedResources reads the role
 * from the context's User and, through getResourceToPermissions and
 * expandPermittedResourcesFromUserRole, turns the first row of a graph query into a
 * resource-to-PermissionType map. Each failure marks the context FAILED, adds a message key, logs
 * and throws.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.auth.AuthorizationType;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.AuthorizationRequestRejectException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.PermissionType;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.AuthenticationContext;
import com.cisco.ngfw.onbox.models.AuthenticationStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Transactional together with a class-based scoped proxy means callers get a subclass proxy that
 * opens the transaction; calls between methods of this class, such as getPermittedResources to
 * getResourceToPermissions, go straight to the target and not through that proxy.
 */
@Transactional
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
/**
 * This class used to manage the applied RBAC.
 *
 */
public class UserRoleManager extends ManagementEntityRepositoryImpl {

    /**
     * Runs every graph query in this class; queryResults() yields one map per returned row, keyed
     * by column name.
     */
    @Autowired
    protected NgfwTemplate ngfwTemplate;

    /**
     * The three AVP values are compared exactly and case-sensitively with each received attribute
     * string; the three role names are what gets stored on the context and matched as the UserRole
     * name in the query.
     */
    @Value("${fdm.authority.avp.admin}") String roleAdminAVP;
    @Value("${fdm.authority.avp.read.only}") String roleReadOnlyAvp;
    @Value("${fdm.authority.avp.read.write}") String roleReadWriteAvp;
    @Value("${fdm.authority.userrole.name.admin}") String roleAdmin;
    @Value("${fdm.authority.userrole.name.read.only}")String roleReadOnly;
    @Value("${fdm.authority.userrole.name.read.write}")String roleReadWrite;

    private static final String RESULT_MAP = "resultMap";
    private static final Logger LOGGER = LoggerFactory.getLogger(UserRoleManager.class);

    /**
     * Checks the user authorization type based on the configuration
     */
    public AuthorizationType getConfiguredAuthorizationType(AuthenticationContext authenticationContext) {
        // A null context or a context without an identity source ends in the log and
        // ApplicationException below, so callers never get a null type back.
        if (authenticationContext != null && authenticationContext.getIdentitySource() != null) {
            String identitySourceId = authenticationContext.getIdentitySource().getUuid();
            // Only a uuid equal to this one literal yields LOCAL; a null uuid or any other value
            // yields RADIUS.
            return identitySourceId != null &&
                    "e3e74c32-3c03-11e8-983b-95c21a1b6da9".equals(identitySourceId) ?
                    AuthorizationType.LOCAL : AuthorizationType.RADIUS;
        }
        LOGGER.error(String.format("Unable to set authorization type; was unable to find authentication source for user \"%s\"",
                authenticationContext != null ? authenticationContext.getUsername() : null));
        throw new ApplicationException(new MessageData("AAA.errorGettingPermissions", new String[]{}));
    }

    /**
     * retrieves the user's RBAC for the authenticationContext.
     * If the user is authenticated by local then the RBAC from config possible(i.e. admin roll)
     * If the authentication is from third party then the authorization needs to be derived based on the authorization passed from third party.
     */
    public AuthenticationContext setUserAuthorizationInAuthenticationContext(AuthenticationContext authenticationContext) {

        // Throws first for a null context or identity source, so the context can be dereferenced
        // safely from here on.
        AuthorizationType authorizationType = getConfiguredAuthorizationType(authenticationContext);

        String username = authenticationContext.getUsername();
        String userRole = null;

        if (AuthorizationType.LOCAL.equals(authorizationType)) {
            // Locally authenticated users always get the admin role; their attributes are not
            // read.
            userRole = this.roleAdmin;
        } else if (AuthorizationType.RADIUS.equals(authorizationType)) {
            userRole = extractUserRoleFromAuthorizationAVP(authenticationContext);
        } else {
            authenticationContext.setAuthenticationStatus(AuthenticationStatus.FAILED);
            authenticationContext.addErrorMessage(new MessageData("AAA.couldNotResolveAuthorization", new String[]{}));
            LOGGER.error(String.format("Authorization type \"%s\" indicated for user \"%s\" was not recognized by the system. Authentication failed.", userRole == null ? "<Empty>" : userRole, username));
            throw new AuthorizationRequestRejectException(new MessageData("AAA.couldNotResolveAuthorization", new String[]{}));
        }

        // Every failure path above throws first, so the role is set only after a successful
        // resolution.
        authenticationContext.setUserRole(userRole);

        return authenticationContext;

    }

    /**
     * Returns the Map with resource->access type for the user authenticated in the authentication context
     */
    public  Map<String, PermissionType> getPermittedResources(AuthenticationContext authenticationContext) {
        // Each check below mutates the context (FAILED status plus a message key) before throwing,
        // so a caller that catches the exception can still inspect the recorded failure.
        User currentUser = authenticationContext.getUser();
        if (currentUser == null) {
            authenticationContext.setAuthenticationStatus(AuthenticationStatus.FAILED);
            authenticationContext.addErrorMessage(new MessageData("AAA.couldNotResolveAuthorization", new String[]{}));
            LOGGER.error("Could not find authenticated user in authentication context." +
                    "Unable to resolve the authorization profile for this user.");
            throw new AuthorizationRequestRejectException(new MessageData("AAA.couldNotResolveAuthorization", new String[]{}));
        }

        // The role is read from the User object here, not from the userRole field set by
        // setUserAuthorizationInAuthenticationContext.
        String userRole = currentUser.getUserRole();
        if (userRole == null) {
            authenticationContext.setAuthenticationStatus(AuthenticationStatus.FAILED);
            authenticationContext.addErrorMessage(new MessageData("AAA.couldNotResolveAuthorization", new String[]{}));
            LOGGER.error(String.format("Critical! User role was not found for user \"%s\".", currentUser.getName()));
            throw new AuthorizationRequestRejectException(new MessageData("AAA.couldNotResolveAuthorization", new String[]{}));
        }

        // Null here means the role query returned no row, for example when no UserRole node
        // carries this name.
        Map<String, PermissionType> resourcePermissions = this.getResourceToPermissions(userRole);
        if(null == resourcePermissions) {
            authenticationContext.setAuthenticationStatus(AuthenticationStatus.FAILED);
            authenticationContext.addErrorMessage(new MessageData("AAA.errorGettingPermissions", new String[]{}));
            LOGGER.error("Critical! Could not get the access rights for the user.");
            throw new AuthorizationRequestRejectException(new MessageData("AAA.errorGettingPermissions", new String[]{}));
        }
        return resourcePermissions;
    }

    /**
     * Validates that the attributes exists in the the authenticationContext and returns the matching RBAC for the user based on the config
     */
    private String extractUserRoleFromAuthorizationAVP(AuthenticationContext authenticationContext) {

        // A null map, a missing key, or an empty value list all skip the block below and end in
        // the no-authorization failure at the end of the method.
        Map<String, ArrayList<String>> attributes = authenticationContext.getAvpAttributes();
        ArrayList<String> userRoles = new ArrayList<>(1);

        if (attributes != null) {
            ArrayList<String> ciscoAttributes = attributes.get("Cisco-AVPair");

            if (null != ciscoAttributes && ciscoAttributes.size() > 0) {
                // Every value is checked in turn; values matching none of the three configured
                // AVPs are ignored, and duplicates add the same role again.
                for (String attr : ciscoAttributes) {
                    String ciscoAVPValue = attr;
                    LOGGER.info(String.format("Received Cisco-AVPair attribute from RADIUS provider for user \"%s\": %s=%s",
                            authenticationContext.getUsername(), attr, ciscoAVPValue));

                    if (roleReadOnlyAvp.equals(ciscoAVPValue)) {
                        userRoles.add(roleReadOnly);
                    } else if (roleReadWriteAvp.equals(ciscoAVPValue)) {
                        userRoles.add(roleReadWrite);
                    } else if (roleAdminAVP.equals(ciscoAVPValue)) {
                        userRoles.add(roleAdmin);
                    }
                }

                // True when at least one role was found and all found roles equal the first one,
                // ignoring case; e.g. two read-only AVPs give [readOnly, readOnly] and count as a
                // single role.
                boolean userRolesAVPEqual = !userRoles.isEmpty() && userRoles.stream().allMatch(userRoles.get(0)::equalsIgnoreCase);

                // One role, or several identical ones, resolves the user; e.g. [readOnly] or
                // [readOnly, readOnly] returns readOnly.
                if (userRoles.size() == 1 || userRolesAVPEqual)     {
                    String userRoleName = userRoles.get(0);
                    LOGGER.info(String.format("User \"%s\" authorization obtained by RADIUS provider group \"%s\":%s cisco-av-pair matching FDM user role \"%s\"",
                            authenticationContext.getUsername(),
                            authenticationContext.getIdentitySource().getName(),
                            authenticationContext.getIdentitySource().getUuid(),
                            userRoleName));
                    return userRoleName;
                } else if(userRoles.size() >= 2 && ! userRolesAVPEqual) {
                    authenticationContext.setAuthenticationStatus(AuthenticationStatus.FAILED);
                    authenticationContext.addErrorMessage(new MessageData("AAA.conflictingAuthorizationFoundFromProvider",
                            new String[]{}));
                    LOGGER.error(String.format("Conflicting authorization cisco-av-pairs were received from RADIUS provider " +
                                    "group \"%s\":%s for user \"%s\"; unable to resolve the FDM user role for this user." +
                                    " cisco-av-pairs found were: \"%s\" and \"%s\"",
                            authenticationContext.getIdentitySource().getName(),
                            authenticationContext.getIdentitySource().getUuid(),
                            authenticationContext.getUsername(),
                            userRoles.get(0),
                            userRoles.get(1)));
                    throw new AuthorizationRequestRejectException(new MessageData("AAA.conflictingAuthorizationFoundFromProvider",
                            new String[]{}));
                } else {
                    authenticationContext.setAuthenticationStatus(AuthenticationStatus.FAILED);
                    authenticationContext.addErrorMessage(new MessageData("VAL.invalidOrMissingUserRole", new String[]{}));
                    LOGGER.error(String.format("No FDM user role could be obtained from identity source response for external user;"
                            + "likely due to user missing required cisco-av-pair FDM user role assignment on their identity source"));
                    throw new AuthorizationRequestRejectException(new MessageData("VAL.invalidOrMissingUserRole", new String[]{}));
                }
            }
        }
        // Reached only when no attribute values were received at all.
        authenticationContext.setAuthenticationStatus(AuthenticationStatus.FAILED);
        authenticationContext.addErrorMessage(new MessageData("AAA.noAuthorizationFoundForUser", new String[]{}));
        LOGGER.error(String.format("User \"%s\" has no FDM-specified authorization sent from RADIUS provider" +
                " matching any FDM user roles; unable to authorize user", authenticationContext.getUsername()));
        throw new AuthorizationRequestRejectException(new MessageData("AAA.noAuthorizationFoundForUser", new String[]{}));
    }

    /**
     * Converts one dimension LinkedList to array and if input obj is not linked list then it return array which has a single input obj
     */
    private Object[] toArray(Object obj) {
        if(obj == null) {
            return null;
        }
        Object[] objA = (obj instanceof LinkedList) ? ((LinkedList) obj).toArray() : new Object[] {obj};
        return objA;
    }

    /**
     * Based on user role a target user populated from the RBAC object tree in the DB and a map returned,
     * keyed by resource name, each value being a list whose second element is the permission type.
     * Returns null if no mapping is found for the user role.
     */
    public Map<String, Object> expandPermittedResourcesFromUserRole(String userRole) {
        // The anonymous HashMap subclass captures userRole and binds it to the {userRole} query
        // parameter.
        final Map<String, Object> parameterMap = new HashMap<String, Object>(1) {
            {
                put("userRole", userRole);
            }
        };

        // The query matches the UserRole node by name and lets the stored procedure build a single
        // resultMap column describing that role's resources.
        final String query =  "MATCH (a:UserRole{name: {userRole} }) CALL cisco.permissions.populate(a) YIELD resultMap RETURN resultMap";

        final Iterable<Map<String, Object>> resultMap = ngfwTemplate.query(query, parameterMap).queryResults();
        // Only the first row is read; any further rows are ignored.
        if(null != resultMap && resultMap.iterator().hasNext()) {
            final Map<String, Object> resourcePermissions = resultMap.iterator().next();
            // Each entry maps a resource name to a list whose element at index 1 is a permission
            // name, as getResourceToPermissions expects.
            Map<String, Object> resourceMap = (Map<String, Object>) resourcePermissions.get(RESULT_MAP);
            return resourceMap;
        }

        LOGGER.error(String.format("Failed to get resources -> permissions mapping for the user role \"%s\"", userRole));
        return null;
    }

  /**
   * Return map of resources to their permission type
   * {
   *  Resource_1: WRITE,
   *  Resource_2: NONE
   * }
   */
  public Map<String, PermissionType> getResourceToPermissions(String userRole) {
      // Null from the query is passed on, which getPermittedResources turns into an authorization
      // failure.
      Map<String, Object> expandedResources = expandPermittedResourcesFromUserRole(userRole);
      if (expandedResources == null) {
          return null;
      }
      // Keys come from a map, so toMap sees no duplicates; valueOf throws IllegalArgumentException
      // if the string at index 1 is not a PermissionType constant, e.g. a list ["x", "WRITE"] maps
      // to WRITE.
      return expandedResources
        .entrySet()
        .stream()
        .collect(Collectors.toMap(
            e -> e.getKey(),
            e -> PermissionType.valueOf((String)((List<Object>)e.getValue()).get(1))
        ));
  }

    /**
     * This method return a list of resources which has no valid permission for a given {@code userRole}, results can be expanded
     * or not according to {@code expanded} parameter.
     * @param userRole userRole name
     * @param expanded true if children nodes included; otherwise false
     * @return list of resources which has a {@code none} permission type.
     */
    public Map<String, Object> getResourcesWithNoneAccess(final String userRole, final boolean expanded) {
        final Map<String, Object> parameterMap = new HashMap<String, Object>(2) {
            {
                put("userRole", userRole);
                put("expanded", expanded);
            }
        };

        // Selects resource nodes that no path leads to from the named role and that have no
        // incoming RESOURCES edge. The procedure then expands each one, including children when
        // expanded is true.
        final String query =  "MATCH (n:RBACResourceBase) WHERE NOT EXISTS ((n)<-[*]-(:UserRole{name:{userRole}})) " +
                "AND NOT ((n)<-[:RESOURCES]-())" +
                "CALL cisco.permissions.populate.none.access(n, {expanded}) YIELD resultMap RETURN resultMap";
        // Each matched node yields its own row, so results are merged below.
        final Iterable<Map<String, Object>> resultMap = ngfwTemplate.query(query, parameterMap).queryResults();
        if(resultMap == null) {
            LOGGER.error(String.format("Failed to get resources -> permissions mapping for the user role \"%s\"", userRole));
            return null;
        }
        // With no matching rows an empty map is returned, not null; when two rows share a resource
        // key, the later row's value wins.
        Map<String, Object> resourceMap = new HashMap<>();
        if(null != resultMap) {
            for(Map<String, Object> results :  resultMap) {
                resourceMap.putAll((Map<String, Object>) results.get(RESULT_MAP));
            }
        }
        return resourceMap;
    }
}
