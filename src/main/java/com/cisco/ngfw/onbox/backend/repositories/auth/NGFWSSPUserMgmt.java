/*
 * Keeps the inherited authentication but changes passwords through UserService, not by running the
 * script's change-password action.
 */
package com.cisco.ngfw.onbox.backend.repositories.auth;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.ssp.service.UserService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class NGFWSSPUserMgmt extends NGFWDefaultUserMgmt  {

    @Autowired
    UserService userService;
    private static Logger logger = LoggerFactory.getLogger(NGFWSSPUserMgmt.class);

    @Override
    public boolean changePassword(String username, String curPassword, String newPassword) {

        // Same precondition as the parent: the user must be local and the current password must
        // pass the script's authenticate action.
        if (!this.authenticateLocally(username, curPassword)) {
            logger.error("Failed to change password for user");
            return false;
        }

        // The User carries the name with the current and new passwords as EncryptedString values
        // and is serialized to JSON for replaceObjects.
        User updatedUser = new User();
        updatedUser.setName(username);
        updatedUser.setPassword(new EncryptedString(curPassword));
        updatedUser.setNewPassword(new EncryptedString(newPassword));

        try {
            userService.replaceObjects(userService.objectToJson(updatedUser));
            return true;
        } catch (ApplicationException ae) {
            logger.error("Unable to change password", ae);
            return false;
        }
    }
}
