/*
 * Emits IKEv1 policy lines keyed by the policy priority, and acts only on policies whose enabled
 * flag is exactly Boolean.TRUE; a null flag counts as disabled. Create and update write the full
 * block through generateFullCliLines, while delete and disable write one negation line from
 * generateNegateLines. Because the priority is part of the command text, a priority change on a
 * policy that was enabled on both sides negates the old priority before the new block is written.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.sts;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.vpn.IkevOnePolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IkevOnePolicyCliGenerator extends ConfigEntityCliGenerator<IkevOnePolicy> {
    @Override
    public List<CliCommand> generateCreateCliCommands(IkevOnePolicy committedObject, DeltaGenContext context) {
        if (Boolean.TRUE.equals(committedObject.getEnabled())) {
            return generateFullCliLines(committedObject);
        }
        return Collections.emptyList();
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(IkevOnePolicy committedObject, IkevOnePolicy deployedObject, DeltaGenContext context) {
        boolean committedEnabled = Boolean.TRUE.equals(committedObject.getEnabled());
        boolean deployedEnabled = Boolean.TRUE.equals(deployedObject.getEnabled());

        List<CliCommand> cliCommands = new ArrayList<>();
        // When neither side is enabled, the result is an empty list. When only the committed side
        // is enabled, the deployed policy was never written, so only the full block is emitted.
        if (committedEnabled) {
            // If the priority changed, delete the old policy before adding the new one
            if (deployedEnabled && deployedObject.getPriority().intValue() != committedObject.getPriority().intValue()) {
                cliCommands.addAll(generateNegateLines(deployedObject));
            }

            // Add all of the sub-commands to the new policy entity.
            cliCommands.addAll(generateFullCliLines(committedObject));
        } else if (deployedEnabled) {
            // If enabled was once set, but is now false, just negate the policy.
            cliCommands.addAll(generateNegateLines(deployedObject));
        }

        return cliCommands;
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(IkevOnePolicy deployedObject, DeltaGenContext context) {
        // On delete, a policy with unsupported fields yields an empty list, just like a disabled
        // one.
        if (Boolean.TRUE.equals(deployedObject.getEnabled()) && !deployedObject.hasUnsupportedFields()) {
            return generateNegateLines(deployedObject);
        }
        return Collections.emptyList();
    }

    private List<CliCommand> generateFullCliLines(IkevOnePolicy ikevOnePolicy) {
        List<CliCommand> cliCommands = new ArrayList<>();

        // For priority 10 the head reads "crypto ikev1 policy 10", followed by the authentication,
        // encryption, hash, group and lifetime sub-commands in that order.
        CliCommand headCommand = CliCommand.newCommand(ikevOnePolicy.getUuid(), CommandType.VPN_IKE_POLICY, "crypto ikev1 policy " + ikevOnePolicy.getPriority());
        cliCommands.add(headCommand);
        cliCommands.add(headCommand.newSubCommand("authentication " + ikevOnePolicy.getAuthenticationType().getCliToken()));
        cliCommands.add(headCommand.newSubCommand("encryption " + ikevOnePolicy.getEncryptionType().getCliToken()));
        cliCommands.add(headCommand.newSubCommand("hash " + ikevOnePolicy.getHashType().getCliToken()));
        cliCommands.add(headCommand.newSubCommand("group " + ikevOnePolicy.getGroupType().getCliToken()));

        // A null lifetime is written as "lifetime none" rather than being left out.
        String policyLifeTime = ikevOnePolicy.getLifeTime() == null ? "none" : ikevOnePolicy.getLifeTime().toString();
        cliCommands.add(headCommand.newSubCommand("lifetime " + policyLifeTime));
        
        return cliCommands;
    }

    /**
     * The priority alone identifies the policy in the command, so the negation needs no other
     * field.
     */
    private List<CliCommand> generateNegateLines(IkevOnePolicy ikevOnePolicy) {
        return Collections.singletonList(
                CliCommand.newCommand(
                        ikevOnePolicy.getUuid(),
                        CommandType.NO_VPN_IKE_POLICY,
                        "no crypto ikev1 policy " + ikevOnePolicy.getPriority()));
    }
}
