/*
 * Requests a Snort deployment whenever committed IntrusionSettings are updated, and does nothing
 * when they are created or deleted. The injected configurator is the only state, held for the
 * bean's lifetime and shared by every call.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.postdelegates;

import com.cisco.ngfw.onbox.backend.repositories.CrudDeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.BaseDbOperations;
import com.cisco.ngfw.onbox.deploy.tasks.NextDeploymentConfigurator;
import com.cisco.ngfw.onbox.deployment.sqlite.PostSnortExportDelegate;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionSettings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

//Delegate class are used to conditionally trigger snort deltas based on the feature configuration changes
@Component
public class IntrusionSettingsPostSnortDelegate extends PostSnortExportDelegate<IntrusionSettings> {

    private final NextDeploymentConfigurator deploymentConfigurator;

    @Autowired
    public IntrusionSettingsPostSnortDelegate(NextDeploymentConfigurator deploymentConfigurator) {
        this.deploymentConfigurator = deploymentConfigurator;
    }

    /**
     * Creating intrusion settings requests no Snort deployment; none of the arguments are read.
     */
    @Override
    public void handlePostCreate(IntrusionSettings committedEntity, CrudDeltaGenContext context,
            BaseDbOperations dbOperations) {
    }

    @Override
    public void handlePostUpdate(IntrusionSettings committedEntity, IntrusionSettings deployedEntity,
            CrudDeltaGenContext context, BaseDbOperations dbOperations) {
        // Called on every update without comparing committedEntity to deployedEntity, so any
        // committed change enables Snort deployment.
        this.deploymentConfigurator.enableSnortDeployment();
    }

    /**
     * Deleting intrusion settings also requests no Snort deployment.
     */
    @Override
    public void handlePostDelete(IntrusionSettings committedEntity, CrudDeltaGenContext context,
            BaseDbOperations dbOperations) {
    }

}
