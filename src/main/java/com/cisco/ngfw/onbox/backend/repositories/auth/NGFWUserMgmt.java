package com.cisco.ngfw.onbox.backend.repositories.auth;

import com.cisco.ngfw.onbox.models.AuthenticationContext;

/**
 * User management operations, so that the pam-user-mgmt.pl based
 * implementation can be replaced by a mock.
 */

public interface NGFWUserMgmt {
    /**
     * Change the password of a local user
     *
     * @param username
     *            username
     * @param password
     *            Encrypted current password
     * @param newPassword
     *            New password
     */
    boolean changePassword(String username, String password, String newPassword);

    /**
     * Authenticate a given username and password against all configured
     * identity sources
     *
     * @param authenticationContext
     *            The AuthenticationContext holding the username and password
     * @return The AuthenticationContext object with the authentication result
     */

    AuthenticationContext authenticate(AuthenticationContext authenticationContext);

}
