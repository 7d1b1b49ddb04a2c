/*
 * Wraps another authentication manager and, after a successful login on a high-availability
 * standby node, reconciles the local user record with the peer's copy before attaching it to the
 * context. Blank roles default to ROLE_READ_ONLY and an external "admin" is mapped as on the
 * active side. The node state comes from the HA status entity "default"; when it is missing or not
 * standby, the context is returned without a user being set here. syncUserWithActiveUnit asks the
 * peer for the user, prefers the peer record when it matches by name and identity source, and
 * otherwise falls back to the local record.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.UserRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAMessagingClientRepository;
import com.cisco.ngfw.onbox.models.AuthenticationContext;
import com.cisco.ngfw.onbox.models.AuthenticationStatus;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;
import com.cisco.ngfw.onbox.utils.UserUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;

public class StandbyUnitUserSyncDecorator implements NgfwAuthenticationManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(StandbyUnitUserSyncDecorator.class);

    private NgfwAuthenticationManager authenticationManager;

    private HAMessagingClientRepository haMessagingClientRepository;

    private HAStatusRepository haStatusRepository;

    private UserRepository userRepository;

    public StandbyUnitUserSyncDecorator(NgfwAuthenticationManager authenticationManager,
                                        HAMessagingClientRepository haMessagingClientRepository,
                                        HAStatusRepository haStatusRepository,
                                        UserRepository userRepository) {
        this.authenticationManager = authenticationManager;
        this.haMessagingClientRepository = haMessagingClientRepository;
        this.haStatusRepository = haStatusRepository;
        this.userRepository = userRepository;
    }

    @Override
    public AuthenticationContext authenticate(final AuthenticationContext context) throws BadCredentialsException {
        AuthenticationContext updatedContext = authenticationManager.authenticate(context);

        if (updatedContext.getAuthenticationStatus() == AuthenticationStatus.SUCCESSFUL) {
            if (StringUtils.isBlank(updatedContext.getUserRole())) {
                LOGGER.warn("User role is not populated in the authentication context, defaulting to ROLE_READ_ONLY role");
                updatedContext.setUserRole("ROLE_READ_ONLY");
            }

            String currentUserName = updatedContext.getUsername();
            // An "admin" from a non-local identity source is stored as "ext_admin"
            if ("admin".equals(currentUserName)
                    && !"e3e74c32-3c03-11e8-983b-95c21a1b6da9".equals(updatedContext.getIdentitySource().getUuid())) {
                currentUserName = "ext_admin";
            }

            // Read with a plain RepositoryParam, unlike the internal parameter used for the user
            // operations.
            HAStatus haStatus = haStatusRepository.getEntity("default", new RepositoryParam());
            // A null status or any state other than HA_STANDBY_NODE skips syncing entirely.
            if (haStatus != null && haStatus.getNodeState() == HANodeState.HA_STANDBY_NODE) {
                User standbyUnitUser = syncUserWithActiveUnit(currentUserName, updatedContext.getIdentitySource().getUuid(), updatedContext.getUserRole(), RepositoryParam.internal());
                updatedContext.setUser(standbyUnitUser);
                return updatedContext;
            }
        }

        return updatedContext;
    }

    @Override
    public void setProviders(List<NgfwAuthenticationProvider> providers) {
        this.authenticationManager.setProviders(providers);
    }

    /**
     * Returns the user to attach: an existing, updated or newly created local record, or an
     * unsaved candidate when neither side has one. The context role always wins over any stored
     * role.
     */
    private User syncUserWithActiveUnit(String userName, String identitySourceId, String userRole, RepositoryParam repositoryParam) {
        User standbyUser = userRepository.getObjectByNameAndIdentitySourceId(userName,
            identitySourceId, repositoryParam);
        // Candidate built from the login data; it is both the peer query and the fallback result.
        User currentUser = UserUtils.mgmtUserBuilder()
            .withName(userName)
            .withIdentitySourceId(identitySourceId)
            .withUserRole(userRole)
            .build();

        User activeUser = haMessagingClientRepository.getRequestedUserFromPeer(currentUser);
        if (activeUser != null) {
            // The peer answer counts only when both name and identity source equal the requested
            // ones; any mismatch is treated like no answer and handled from local data alone.
            if (activeUser.getName() != null && activeUser.getIdentitySourceId() != null && activeUser.getName().equals(userName) && activeUser.getIdentitySourceId().equals(identitySourceId)) {
                // Overriding the peer's role first means a role change alone makes the records
                // differ and triggers an update.
                activeUser.setUserRole(userRole);

                if (standbyUser != null) {
                    // A non-zero compareTo overwrites the local copy with the peer record; equal
                    // records are reused without a write.
                    if (standbyUser.compareTo(activeUser) != 0) {
                        currentUser = userRepository.update(activeUser, repositoryParam);
                    } else {
                        currentUser = standbyUser;
                    }
                } else {
                    // No local copy yet, so the peer's record is persisted here.
                    currentUser = userRepository.create(activeUser, repositoryParam);
                }
            } else {
                if (standbyUser != null && !standbyUser.getUserRole().equals(userRole)) {
                    standbyUser.setUserRole(userRole);
                    currentUser = userRepository.update(standbyUser, repositoryParam);
                } else if (standbyUser != null) {
                    currentUser = standbyUser;
                } else {
                    // Neither a local record nor a usable peer record exists, so the unsaved
                    // candidate is returned with this fixed uuid and nothing is persisted.
                    currentUser.setUuid("00000022-0000-0000-0000-000000000022");
                }
            }
        } else {
            // Same fallback as the mismatch branch: update the local role if it differs, reuse the
            // local record, or return the candidate.
            if (standbyUser != null && !standbyUser.getUserRole().equals(userRole)) {
                standbyUser.setUserRole(userRole);
                currentUser = userRepository.update(standbyUser, repositoryParam);
            } else if (standbyUser != null) {
                currentUser = standbyUser;
            } else {
                currentUser.setUuid("00000022-0000-0000-0000-000000000022");
            }
        }
        return currentUser;
    }
}
