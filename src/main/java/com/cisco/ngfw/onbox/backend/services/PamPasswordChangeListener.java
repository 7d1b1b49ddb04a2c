/*
 * Changes a local user's password by first verifying the current password through the script's
 * authenticate action. It then runs the script's change-password action with the decrypted
 * passwords on standard input. For the "admin" user, a successful change also creates a marker
 * file at the relocated passwdChanged.file path if that file does not yet exist. The bean is
 * active only when the ssp-platform profile is not.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.utils.Utils;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Listener that is invoked for password changes. PAM utility unique to PAM authentication.
 */
@Component
@Profile("!ssp-platform")
public class PamPasswordChangeListener implements UserPasswordChangeListener {
    private static Logger logger = LoggerFactory.getLogger(PamPasswordChangeListener.class);

    private static final String ADMIN = "admin";

    private PamAuthenticationUtil pamAuthenticationUtil;

    @Value("${passwdChanged.file}")
    private String passwordFile;

    @Autowired
    public PamPasswordChangeListener(PamAuthenticationUtil pamAuthenticationUtil) {
        this.pamAuthenticationUtil = pamAuthenticationUtil;
    }

    @Override
    public boolean changePassword(String username,
                                  EncryptedString curPassword,
                                  EncryptedString newPassword) {
        // The marker is written only after the change succeeded, so its presence does
        // prove a successful change.
        boolean result = changePasswordOnDevice(username, curPassword, newPassword);

        /* Write a marker file only for the case of the "admin" user */
        File changePasswordFile = getPasswordChangeFile();
        // The name match is exact and case-sensitive, and an existing marker is left untouched. A
        // failure to create the marker is only logged, so the returned result still reflects the
        // change itself.
        if (result && ADMIN.equals(username) && !changePasswordFile.exists()) {
            try {
                FileUtils.touch(changePasswordFile);
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
        }
        return result;
    }

    private boolean changePasswordOnDevice(String username,
                                   EncryptedString curPassword,
                                   EncryptedString newPassword) {
        /* First authenticate the user with current password before proceeding with change password */
        if (!pamAuthenticationUtil.authenticateLocally(username,
                                                  EncryptionUtil.decrypt(curPassword.getEncryptedString()))) {
            logger.error("Failed to change password for user");
            return false;
        }

        String newPassordStr = EncryptionUtil.decrypt(newPassword.getEncryptedString());
        // The script reads four lines in this order: username, current password, new password, and
        // the new password again.
        String[] cmdLineInput = new String[]{username,
                                             EncryptionUtil.decrypt(curPassword.getEncryptedString()),
                                             newPassordStr,
                                             newPassordStr };
        int exitCode =
                pamAuthenticationUtil.execute(PamAuthenticationUtil.NGFWAuthenticationProviderAction.CHANGE_PASSWORD,
                                         cmdLineInput,
                                         PamAuthenticationUtil.CMD_EXEC_TIMEOUT_MSECS);

        // Any nonzero code, including -1 when the process could not be run or was interrupted, is
        // reported as a failed change.
        return (0 == exitCode);
    }

    private File getPasswordChangeFile() {
        // The path is resolved on every call, so the marker location follows whatever relocateFile
        // returns at that moment.
        String filePath = Utils.relocateFile(this.passwordFile);
        return new File(filePath);
    }
}
