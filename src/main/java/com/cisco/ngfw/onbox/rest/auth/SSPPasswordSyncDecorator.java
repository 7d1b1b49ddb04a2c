/*
 * Wraps another authentication manager and returns its result unchanged. After a successful
 * authentication it also asks the user service to touch a file when no password change is
 * required.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.models.AuthenticationContext;
import com.cisco.ngfw.onbox.models.AuthenticationStatus;
import com.cisco.ngfw.onbox.ssp.service.UserService;

import java.util.List;
import java.util.Objects;

import org.springframework.security.authentication.BadCredentialsException;

public class SSPPasswordSyncDecorator implements NgfwAuthenticationManager {

    private NgfwAuthenticationManager authenticationManager;
    private UserService userService;

    public SSPPasswordSyncDecorator(NgfwAuthenticationManager authenticationManager, UserService userService) {
        this.authenticationManager = authenticationManager;
        this.userService = userService;
    }

    public AuthenticationContext authenticate(AuthenticationContext context) throws BadCredentialsException {

        // A BadCredentialsException from the wrapped manager passes straight through, so the file
        // is not touched on failed logins.
        AuthenticationContext updatedContext = authenticationManager.authenticate(context);

        // Both a null result and any status other than SUCCESSFUL skip the file touch.
        if (Objects.nonNull(updatedContext) && updatedContext.getAuthenticationStatus() == AuthenticationStatus.SUCCESSFUL) {

            userService.fileTouchIfPasswordChangeIsNotRequired();
        }
        return updatedContext;

    }

    /**
     * Providers are held only by the wrapped manager.
     */
    public void setProviders(List<NgfwAuthenticationProvider> providers) {
        authenticationManager.setProviders(providers);
    }


}
