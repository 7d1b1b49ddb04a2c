/*
 * Handles create, update and delete events for flex config objects but produces commands only for
 * updates. Create and delete yield nothing here. An update becomes negate-then-redeploy commands
 * through FlexConfigObjectCliGeneratorHelper, but only when the object is listed in the deployed
 * FlexConfigPolicy.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.smartcli;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigObject;
import com.cisco.ngfw.onbox.models.cli.flexconfig.FlexConfigPolicy;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * FlexConfigObjectCliGenerator is a ConfigEntityCliGenerator that intended to generate CliCommand for the FlexConfigPolicy embedded
 * FlexConfigObjects.
 */
public class FlexConfigObjectCliGenerator extends ConfigEntityCliGenerator<FlexConfigObject> {

    @Override
    public List<CliCommand> generateCreateCliCommands(FlexConfigObject committedObject, DeltaGenContext context) {
        return Collections.emptyList();
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(FlexConfigObject committedObject, FlexConfigObject deployedObject, DeltaGenContext ctx) {
        // Looks up the deployed policies; when none is deployed, nothing is emitted.
        Collection<FlexConfigPolicy> deployedPolicies = ctx.getConfigurationEntityRepository().getAllDeployedObjectsOfType(FlexConfigPolicy.class, RepositoryParam.internal());
        if (deployedPolicies.isEmpty()) {
            return Collections.emptyList();
        }

        // Only the first policy returned is checked, and membership is decided by uuid equality.
        FlexConfigPolicy deployedPolicy = deployedPolicies.iterator().next();
        boolean isUsedInDeployedPolicy = deployedPolicy.getFlexConfigObjects().stream().anyMatch(deployedObj -> deployedObj.getUuid().equals(committedObject.getUuid()));
        if (isUsedInDeployedPolicy) {
            // Creates a new helper on each call, and that helper holds its own line resolver.
            return new FlexConfigObjectCliGeneratorHelper().generateUpdateCliCommands(committedObject, deployedObject, ctx);
        } else { // if this FlexConfigObject is not referenced by deployed FlexConfigPolicy, then skip updating
            return Collections.emptyList();
        }
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(FlexConfigObject deployedObject, DeltaGenContext context) {
        return Collections.emptyList();
    }

}
