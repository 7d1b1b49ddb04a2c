/*
 * Decides whether a change to the access policy forces the next deployment to be full instead of
 * incremental. Only an update can do so: it checks whether prefilter is enabled on the committed
 * policy and on the deployed policy, and returns true when the two flags differ. The outcome is
 * logged at info level either way. Creations, deletions and child updates never require a full
 * deployment.
 */
package com.cisco.ngfw.onbox.cli.deployment.inspector;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.cli.deployment.collector.AccessRulePrefilterResolver;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AccessPolicyFullCliDeploymentInspector implements FullCliDeploymentInspector<AccessPolicy> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AccessPolicyFullCliDeploymentInspector.class);

    @Override
    public boolean createdEntityNeedsFullDeployment(AccessPolicy committedEntity, DeltaGenContext context) {
        return false;
    }

    @Override
    public boolean updatedEntityNeedsFullDeployment(AccessPolicy committedEntity, AccessPolicy deployedEntity,
            DeltaGenContext context) {

        boolean prefilterDeploying = AccessRulePrefilterResolver.isPrefilterEnabled(committedEntity);
        boolean prefilterDeployed = AccessRulePrefilterResolver.isPrefilterEnabled(deployedEntity);
        // Either direction counts, so enabling and disabling prefilter both give true.
        boolean prefilterChanged = prefilterDeploying != prefilterDeployed;
        String message = prefilterChanged ? "Prefilter flag is changed. The next deployment will be full." : "Prefilter flag is not changed";
        LOGGER.info(message);
        return prefilterChanged;
    }

    @Override
    public boolean deletedEntityNeedsFullDeployment(AccessPolicy deployedEntity, DeltaGenContext context) {
        return false;
    }

    /**
     * Returning false means changes to child entities of the policy are not inspected here.
     */
    public <V extends ConfigEntity> boolean needsInspectOnChildUpdate(IncomingEntityMetadata affectedMetadata,
            V updatedChild,
            V deployedChild, DeltaGenContext context) {
        return false;
    }
}
