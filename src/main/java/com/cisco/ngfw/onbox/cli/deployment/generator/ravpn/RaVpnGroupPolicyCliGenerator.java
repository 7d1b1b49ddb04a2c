/*
 * Produces CLI command lists for remote-access VPN group policy entities by delegating to a helper
 * and a differ. Create resolves the committed entity's children and asks the helper for the full
 * command set. Update resolves both the committed and the deployed entity and lets the differ emit
 * only the delta. Delete passes the deployed entity to the helper unresolved. Dependency changes
 * trigger regeneration only for first-level dependencies.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.ravpn;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.util.IncomingEntityMetadata;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpnGroupPolicy;

import java.util.List;

public class RaVpnGroupPolicyCliGenerator extends ConfigEntityCliGenerator<RaVpnGroupPolicy> {

    /**
     * Created once per generator instance; the differ serves only the update path, while the
     * helper below serves create and delete.
     */
    private final RaVpnGroupPolicyCliGenDiffer groupPolicyCliDiffer = new RaVpnGroupPolicyCliGenDiffer();
    private final RaVpnGroupPolicyCliGenHelper raVpnGroupPolicyCliGen = new RaVpnGroupPolicyCliGenHelper();

    @Override
    public List<CliCommand> generateCreateCliCommands(RaVpnGroupPolicy committedObject, DeltaGenContext context) {

        // The true flag matches the one the update path passes for its committed side, while the
        // deployed side there passes false.
        RaVpnGroupPolicy resolvedCommittedEntity = resolveEntity(RaVpnGroupPolicy.class, committedObject, context, true);
        return raVpnGroupPolicyCliGen.generateFullCliLines(resolvedCommittedEntity, context);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(RaVpnGroupPolicy committedObject, 
                                                        RaVpnGroupPolicy deployedObject, DeltaGenContext context) {
        // Resolve child entities in committed and deployed objects
        RaVpnGroupPolicy resolvedCommittedEntity = resolveEntity(RaVpnGroupPolicy.class, committedObject, context, true);
        RaVpnGroupPolicy resolvedDeployedEntity = resolveEntity(RaVpnGroupPolicy.class, deployedObject, context, false);
        return groupPolicyCliDiffer.diffDeltaCli(resolvedCommittedEntity, resolvedDeployedEntity, context);
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(RaVpnGroupPolicy deployedObject, DeltaGenContext context) {
        // No resolution step here, unlike create and update; the deployed object goes to the
        // helper exactly as received.
        return raVpnGroupPolicyCliGen.generateDeleteLines(deployedObject, context);
    }

    public <V extends ConfigEntity> boolean shouldGenerateOnDependencyChange(IncomingEntityMetadata affectedMetadata,
            V updatedChild, V originalChild, DeltaGenContext context) {
        // Regenerate only for first level dependencies of the group policy
        boolean x = isFirstLevelDependency(affectedMetadata);
        return x;
    }
}
