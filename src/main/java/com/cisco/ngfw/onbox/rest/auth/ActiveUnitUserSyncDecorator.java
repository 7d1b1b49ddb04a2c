/*
 * Wraps another authentication manager and, after a successful login, makes sure a local user
 * record exists for the authenticated name and identity source and carries the role from the
 * context. The delegate always runs first, and a failed status passes straight through. On success
 * a blank role becomes ROLE_READ_ONLY, the stored user is looked up, its role is updated only when
 * it is an external user with a different role, and a new record is created when none is found.
 * The resulting user is attached to the context; setProviders just forwards to the delegate.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.UserRepository;
import com.cisco.ngfw.onbox.models.AuthenticationContext;
import com.cisco.ngfw.onbox.models.AuthenticationStatus;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.utils.UserUtils;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;

public class ActiveUnitUserSyncDecorator implements NgfwAuthenticationManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ActiveUnitUserSyncDecorator.class);

    private NgfwAuthenticationManager authenticationManager;

    private UserRepository userRepository;

    public ActiveUnitUserSyncDecorator(NgfwAuthenticationManager authenticationManager,
                                       UserRepository userRepository) {
        this.authenticationManager = authenticationManager;
        this.userRepository = userRepository;
    }

    @Override
    public AuthenticationContext authenticate(final AuthenticationContext context) throws BadCredentialsException {

        // A BadCredentialsException from the delegate propagates untouched, so no user record is
        // read or written.
        final AuthenticationContext updatedContext = authenticationManager.authenticate(context);


        if (updatedContext.getAuthenticationStatus() == AuthenticationStatus.SUCCESSFUL) {
            // Filled in before any lookup or create, so a user created below never gets a blank
            // role.
            if (StringUtils.isBlank(updatedContext.getUserRole())) {
                LOGGER.warn("User role is not populated in the authentication context, defaulting to ROLE_READ_ONLY role");
                updatedContext.setUserRole("ROLE_READ_ONLY");
            }
            String currentUserName = updatedContext.getUsername();
            // An "admin" from a non-local identity source is stored as "ext_admin"
            if ("admin".equals(currentUserName)
                    && !"e3e74c32-3c03-11e8-983b-95c21a1b6da9".equals(updatedContext.getIdentitySource().getUuid())) {
                LOGGER.info("External user with name admin is logging in");
                currentUserName = "ext_admin";
            }

            // Looked up by the mapped name, so an external "admin" finds the "ext_admin" record.
            User currentUser = userRepository.getObjectByNameAndIdentitySourceId(currentUserName,
                    updatedContext.getIdentitySource().getUuid(), RepositoryParam.internal());

            // Local users are skipped by the isExternalUser filter, so their stored role is never
            // overwritten from the context; an external user whose role already matches causes no
            // write.
            Optional.ofNullable(currentUser)
                    .filter(UserUtils::isExternalUser)
                    .filter(u -> !StringUtils.equals(u.getUserRole(), updatedContext.getUserRole()))
                    .ifPresent(u -> {
                        u.setUserRole(updatedContext.getUserRole());
                        userRepository.update(u, RepositoryParam.internal());
                    });
            if(currentUser == null) {
                // The new record uses the mapped name, the context's identity source uuid and its
                // role, and replaces the null so the context gets the created user.
                currentUser = userRepository.create(UserUtils.mgmtUserBuilder()
                        .withName(currentUserName)
                        .withIdentitySourceId(updatedContext.getIdentitySource().getUuid())
                        .withUserRole(updatedContext.getUserRole())
                        .build(), RepositoryParam.internal(), true);
            }

            updatedContext.setUser(currentUser);
        }

        return updatedContext;
    }

    @Override
    public void setProviders(List<NgfwAuthenticationProvider> providers) {
        this.authenticationManager.setProviders(providers);
    }

}
