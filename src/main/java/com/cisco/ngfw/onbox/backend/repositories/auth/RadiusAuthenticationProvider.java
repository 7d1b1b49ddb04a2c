/*
 * Authenticates a login against a RADIUS identity source group. It makes sure the group has
 * dead-time state and skips the RADIUS call while the group is in dead time. Otherwise it
 * delegates to RadiusIdentitySourceManager and, on success, fills in user authorization through
 * UserRoleManager. Dead time yields a FAILED status with a message, and any other identity source
 * type raises ApplicationException.
 */
package com.cisco.ngfw.onbox.backend.repositories.auth;

import com.cisco.ngfw.onbox.backend.repositories.RadiusIdentitySourceManager;
import com.cisco.ngfw.onbox.backend.repositories.UserRoleManager;
import com.cisco.ngfw.onbox.backend.services.AAAIdentitySourceStatusManager;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AuthenticationContext;
import com.cisco.ngfw.onbox.models.AuthenticationStatus;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.RadiusIdentitySource;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.rest.auth.NgfwAuthenticationProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RadiusAuthenticationProvider implements NgfwAuthenticationProvider {

    @Autowired
    public RadiusIdentitySourceManager radiusIdentitySourceManager;

    @Autowired
    public AAAIdentitySourceStatusManager aaaIdentitySourceStatusManager;

    @Autowired
    UserRoleManager userRoleManager;

    /**
     * Synchronized, so only one authentication runs at a time on this bean. The returned context
     * is dropped, so callers see only changes made on the object they passed in.
     */
    @Override
    public synchronized void authenticate(AuthenticationContext authenticationContext) {
        authenticateAgainstIdentitySourceGroup(authenticationContext);
    }

    @Override
    public boolean supports(IdentitySourceBase identitySourceBase) {
        return identitySourceBase instanceof RadiusIdentitySource || identitySourceBase instanceof RadiusIdentitySourceGroup;
    }

    protected AuthenticationContext authenticateAgainstIdentitySourceGroup(AuthenticationContext authenticationContext) {
        IdentitySourceBase identitySource = authenticationContext.getIdentitySource();
        if (identitySource instanceof RadiusIdentitySourceGroup) {
            //Initialize the dead time cache for the group if no status is present yet.
            aaaIdentitySourceStatusManager.reinitializeDeadTimeCacheIfStatusNotPresent((RadiusIdentitySourceGroup) identitySource);
            // Dead-time state is looked up by the group's UUID, after the previous call has
            // ensured an entry exists for it.
            if (!aaaIdentitySourceStatusManager.isInDeadTime(identitySource.getUuid())){
                //authentication of a user against a RADIUS Identity Source Group.
                authenticationContext = radiusIdentitySourceManager.authenticate(authenticationContext);
                //Set the authorization settings if the authentication is successful.
                if (authenticationContext.getAuthenticationStatus().equals(AuthenticationStatus.SUCCESSFUL)){
                    // Only SUCCESSFUL results get authorization; any other status is returned
                    // exactly as the manager produced it.
                    return userRoleManager.setUserAuthorizationInAuthenticationContext(authenticationContext);
                }
                return authenticationContext;
            } else {
                // In dead time no RADIUS request is made, and the message and FAILED status are
                // set on the caller's own context.
                authenticationContext.addErrorMessage(new MessageData("AAA.currentlyInDeadTime"));
                authenticationContext.setAuthenticationStatus(AuthenticationStatus.FAILED);
                return authenticationContext;
            }
        } else {
            // Reached by every source other than a group, including a null source, because
            // instanceof is false for null.
            throw new ApplicationException("VAL.aaaSpecifiedAuthIdentitySourceNotSupported");
        }
    }
}
