/*
 * Runs password changes when the "ssp-platform" profile is active. The current password is first
 * decrypted and checked through local PAM authentication. If that check passes, the plain-text old
 * and new passwords are sent to the user service as a JSON user object. The method returns false
 * when authentication fails or the service raises an ApplicationException, and true otherwise.
 */
package com.cisco.ngfw.onbox.backend.repositories.auth;

import com.cisco.ngfw.onbox.backend.services.PamAuthenticationUtil;
import com.cisco.ngfw.onbox.backend.services.UserPasswordChangeListener;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.ssp.service.UserService;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("ssp-platform")
public class SSPUserProfileChangeListener implements UserPasswordChangeListener {

    @Autowired
    UserService userService;
    private PamAuthenticationUtil pamAuthenticationUtil;

    private static Logger LOGGER = LoggerFactory.getLogger(SSPUserProfileChangeListener.class);

    @Autowired
    public SSPUserProfileChangeListener(PamAuthenticationUtil pamAuthenticationUtil) {
        this.pamAuthenticationUtil = pamAuthenticationUtil;
    }

    @Override
    public boolean changePassword(String username, EncryptedString curPassword, EncryptedString newPassword){

        // A wrong current password stops here and returns false, so the user service is never
        // called.
        if(!pamAuthenticationUtil.authenticateLocally(username, EncryptionUtil.decrypt(curPassword.getEncryptedString()))){
            LOGGER.error(
                    "Failed to change password for user");
            return false;
        };

        // User password change API expects both the User name and the Password to be in clear text
        User updatedUser = new User();
        updatedUser.setName(username);
        // The current password is decrypted a second time because the service needs both old and
        // new passwords in clear text on the same User object.
        updatedUser.setPassword(new EncryptedString(EncryptionUtil.decrypt(curPassword.getEncryptedString())));
        updatedUser.setNewPassword(new EncryptedString(EncryptionUtil.decrypt(newPassword.getEncryptedString())));

        try {
            // Only ApplicationException is turned into false; any other runtime exception thrown
            // during conversion or the call goes up to the caller.
            userService.replaceObjects(userService.objectToJson(updatedUser));
        } catch (ApplicationException ae) {
            LOGGER.error("Unable to change password", ae);
            return false;
        }
        return true;
    }

}
