/*
 * Role-based access voter for Spring Security's filter-level access decisions. It acts only on
 * requests authenticated with an NgfwAccessTokenAuth, and only on paths that NgfwUserRolesStore
 * marks as secured. For those, it looks up the permission of the token's user role for the path
 * and checks the HTTP method against it: NONE denies, READ allows only GET and HEAD, and WRITE
 * adds PUT, POST and DELETE. Denials are thrown as RBACAccessDeniedException rather than returned
 * as ACCESS_DENIED, and every other case abstains.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.models.PermissionType;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.FilterInvocation;
import org.springframework.stereotype.Component;

@Component
@Order(50)
public class NgfwRBACAccessVoter implements AccessDecisionVoter<FilterInvocation> {

    /**
     * Methods are matched case-sensitively against these sets, so a lower-case "get" counts as
     * neither a read nor a write.
     */
    public static final Set<String> READ_OPERATIONS = ImmutableSet.of("GET", "HEAD");
    /**
     * PATCH and OPTIONS are in neither set, so both READ and WRITE roles are refused them on
     * secured paths.
     */
    public static final Set<String> WRITE_OPERATIONS = ImmutableSet.of("PUT", "POST",  "DELETE");
    private static final Logger LOGGER = LoggerFactory.getLogger(NgfwRBACAccessVoter.class);

    @Autowired
    private NgfwUserRolesStore ngfwUserRolesStore;

    @Override
    public boolean supports(ConfigAttribute attribute) {
        // The voter never claims a configuration attribute; it decides from the request and the
        // token alone.
        return false;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        return true;
    }

    @Override
    public int vote(Authentication authentication, FilterInvocation filterInvocation, Collection<ConfigAttribute> attributes) {
        // The anonymous token made when no access token is present is not an NgfwAccessTokenAuth,
        // so it falls through to the final abstain.
        if (authentication instanceof NgfwAccessTokenAuth) {
            HttpServletRequest request = filterInvocation.getRequest();
            String method = request.getMethod();
            // getPathInfo gives the path after the servlet mapping, and that is the key the role
            // store is queried with; it is null when the request has no extra path.
            String resourcePath = request.getPathInfo();

            /* Abstain for paths where RBAC is not enforced */
            if (!ngfwUserRolesStore.isSecuredResource(resourcePath)) {
                return ACCESS_ABSTAIN;
            }

            // The parsed token is attached by NgfwAccessTokenAuthProvider after validation, so
            // this depends on the authentication having come from that provider.
            String userRole = ((NgfwAccessTokenAuth) authentication).getParsedToken().getUserRole();
            PermissionType userPermission  = ngfwUserRolesStore.getPermissionTypeForResource(userRole, resourcePath);

            switch(userPermission) {
                case NONE:
                    LOGGER.error("User role (" + userRole + ") does not have permission to access the path " + resourcePath);
                    throw new RBACAccessDeniedException("Access is denied due to User Role");
                case READ:
                    // Example: a READ role sending POST to a secured path is refused here with a
                    // thrown exception.
                    if (!READ_OPERATIONS.contains(method)) {
                        LOGGER.error("User role (" + userRole + ") does not have " + method +
                                " permission to access the path " + resourcePath);
                        throw new RBACAccessDeniedException("Access is denied due to User Role");
                    }
                    return ACCESS_GRANTED;
                case WRITE:
                    /* PUT/POST/DELETE are considered Write operations and are denoted by WRITE_OPERATIONS.
                     * GET/HEAD are considered Read operations and are denoted by READ_OPERATIONS.
                     *
                     * If the verb is not covered under WRITE or READ operations set, it is denied.
                     * All write permissions already have READ permissions.
                     */
                    if (!READ_OPERATIONS.contains(method) && !WRITE_OPERATIONS.contains(method)) {
                        LOGGER.error("User role (" + userRole + ") does not have " + method +
                                " permission to access the path " + resourcePath);
                        throw new RBACAccessDeniedException("Access is denied due to User Role");
                    }
                    return ACCESS_GRANTED;
                default:
                    // Any other PermissionType value abstains, which leaves the decision to the
                    // other voters.
                    return ACCESS_ABSTAIN;
            }
        }
        return ACCESS_ABSTAIN;
    }
}
