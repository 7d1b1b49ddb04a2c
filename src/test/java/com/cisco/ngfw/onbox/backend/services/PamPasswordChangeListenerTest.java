/*
 * Checks that the PAM password change path refuses a change when local authentication fails, and
 * that it then leaves no marker file.
 */
package com.cisco.ngfw.onbox.backend.services;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PamPasswordChangeListenerTest {

    /**
     * An admin password change that fails (here the current password is wrong) leaves no marker, so
     * the first-login change is still asked for.
     */
    @Test
    void failedAdminChangeWritesNoMarker(@TempDir Path dir) throws Exception {
        // authenticateLocally always answers false, so any current password counts as wrong.
        PamAuthenticationUtil wrongPassword = new PamAuthenticationUtil() {
            @Override
            public boolean authenticateLocally(String username, String password) {
                return false;
            }
        };
        PamPasswordChangeListener listener = new PamPasswordChangeListener(wrongPassword);
        String marker = dir.resolve("passwdChanged").toString();
        // The private passwordFile field is pointed into the temporary directory by reflection, so
        // only that directory can receive a marker.
        Field passwordFile = PamPasswordChangeListener.class.getDeclaredField("passwordFile");
        passwordFile.setAccessible(true);
        passwordFile.set(listener, marker);

        // Both passwords are empty encrypted strings; the refusal comes from the failed
        // authentication.
        assertFalse(listener.changePassword("admin", new EncryptedString(""), new EncryptedString("")));
        // The marker is looked for at the path Utils.relocateFile maps the configured path to.
        assertFalse(new File(Utils.relocateFile(marker)).exists());
    }
}
