/*
 * Hooks a listener receives for each config entity and when regeneration ends.
 */
package com.cisco.ngfw.onbox.deploy.listeners.repopulate;

import com.cisco.ngfw.onbox.models.ConfigEntity;

public interface RegenerateDeploymentConfigListener {
    void beforeGeneration(ConfigEntity configEntity);

    void onRegenerationFinished();
}
