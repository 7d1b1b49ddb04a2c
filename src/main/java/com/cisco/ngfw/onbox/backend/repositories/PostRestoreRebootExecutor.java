/*
 * Contract for running the reboot that follows a restore; failures surface as
 * NGFWApplicationException.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

public interface PostRestoreRebootExecutor {
    /**
     * Executes post restore reboot flow.
     */
    void executePostRestoreReboot() throws NGFWApplicationException;
}
