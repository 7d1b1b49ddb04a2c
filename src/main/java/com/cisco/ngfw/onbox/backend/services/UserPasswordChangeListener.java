package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.models.EncryptedString;

/**
 * Called once per listener, in order, when an MGMT user changes password; returning false stops
 * the change.
 */
public interface UserPasswordChangeListener {

    /**
     * The user's password will be only updated after all change listeners indicate that the
     * password change was successful
     */
    boolean changePassword(String userName,
                                 EncryptedString currentPassword,
                                 EncryptedString newPassword);
}
