package com.cisco.ngfw.onbox.backend.repositories.auth;

/**
 * This is used to easily mock out the authentication required by pam-user-mgmt
 * for FDM.
 */
public class NGFWUserMgmtMockImpl extends NGFWDefaultUserMgmt {

    /**
     * Treat any local user present in the database as authenticated
     *
     * @param username
     *            username
     * @param password
     *            Encrypted password
     */
    @Override
    public boolean authenticateLocally(String username, String password) {
        // The password is ignored. Any user whose database User is local passes.
        return this.isLocalUserObjectInDatabase(username);
    }

    @Override
    protected boolean executeAuthenticateCmdLine(String username, String password) {
        // Used only by the corruption path in the parent, where the name "admin" counts as a valid
        // local login whatever the password.
        if (username.equals("admin")) {
            return true;
        }

        return false;
    }

    @Override
    public boolean changePassword(String username, String curPassword, String newPassword) {
        // No change is made. The call reports true exactly when the user is a local database user.
        return this.authenticateLocally(username, curPassword);
    }
}
