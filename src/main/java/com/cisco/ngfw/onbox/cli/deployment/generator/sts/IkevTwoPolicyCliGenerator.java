/*
 * Emits IKEv2 policy lines keyed by priority, and acts only when the enabled flag is exactly
 * Boolean.TRUE. The public context-taking methods apply the enabled checks, then hand off to
 * private overloads of the same names that take only the model objects; the context is never read.
 * A create writes a head line plus encryption, integrity, group, prf and lifetime sub-commands. An
 * update re-sends that whole block, negating the deployed priority first when it differs.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.sts;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.vpn.IkevTwoPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.javers.common.collections.Lists;

public class IkevTwoPolicyCliGenerator extends ConfigEntityCliGenerator<IkevTwoPolicy> {
    private static final String DELIMITER = " ";

    @Override
    public List<CliCommand> generateCreateCliCommands(IkevTwoPolicy committedObject, DeltaGenContext context) {
        if (isEnabled(committedObject)) {
            return generateCreateCliCommands(committedObject);
        }
        return Collections.emptyList();
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(IkevTwoPolicy committedObject, IkevTwoPolicy deployedObject, DeltaGenContext context) {
        // There are four cases. Both sides enabled, or only the committed side enabled, re-sends
        // the block. Only the deployed side enabled negates it. Neither side enabled gives an
        // empty list.
        boolean committedEnabled = isEnabled(committedObject);
        boolean deployedEnabled = isEnabled(deployedObject);

        if (committedEnabled) {
            return generateUpdateCliCommands(committedObject, deployedObject);
        } else if (deployedEnabled) {
            // This disable path calls the private delete directly, so unlike the public delete
            // below it does not consult hasUnsupportedFields.
            return generateDeleteCliCommands(deployedObject);
        }
        return Collections.emptyList();
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(IkevTwoPolicy deployedObject, DeltaGenContext context) {
        if (isEnabled(deployedObject) && !deployedObject.hasUnsupportedFields()) {
            return generateDeleteCliCommands(deployedObject);
        }
        return Collections.emptyList();
    }

    private List<CliCommand> generateCreateCliCommands(IkevTwoPolicy ikevTwoPolicy) {
        List<CliCommand> cliCommands = new ArrayList<>();
        // A null lifetime becomes "lifetime seconds none".
        String policyLifeTime = Objects.nonNull(ikevTwoPolicy.getLifeTime()) ? ikevTwoPolicy.getLifeTime().toString() : "none";

        CliCommand headCommand = CliCommand.newCommand(ikevTwoPolicy.getUuid(), CommandType.VPN_IKE_POLICY, "crypto ikev2 policy " + ikevTwoPolicy.getPriority());
        cliCommands.add(headCommand);
        cliCommands.add(headCommand.newSubCommand(getEncryptionLine(ikevTwoPolicy)));
        cliCommands.add(headCommand.newSubCommand(getIntegrityLine(ikevTwoPolicy)));
        cliCommands.add(headCommand.newSubCommand(getGroupLine(ikevTwoPolicy)));
        cliCommands.add(headCommand.newSubCommand(getPrfLine(ikevTwoPolicy)));
        cliCommands.add(headCommand.newSubCommand("lifetime seconds " + policyLifeTime));

        return cliCommands;
    }

    private List<CliCommand> generateUpdateCliCommands(IkevTwoPolicy committedObject, IkevTwoPolicy deployedObject) {
        // Re-issue the full policy, deleting the deployed one first if its priority changed.
        List<CliCommand> cliCommands = new ArrayList<>();
        boolean deployedEnabled = isEnabled(deployedObject);
        // ObjectUtils.notEqual compares null-safely, so a priority going from null to 5 counts as
        // a change. If the deployed copy was disabled, there is nothing on the device to negate.
        if (deployedEnabled && ObjectUtils.notEqual(deployedObject.getPriority(), committedObject.getPriority())) {
            cliCommands.addAll(generateDeleteCliCommands(deployedObject));
        }
        // The create block is appended on every call, even when no field differs, since no
        // per-field comparison is made.
        cliCommands.addAll(generateCreateCliCommands(committedObject));
        return cliCommands;
    }

    private List<CliCommand> generateDeleteCliCommands(IkevTwoPolicy ikevTwoPolicy) {
        // For priority 5 this is the single line "no crypto ikev2 policy 5".
        CliCommand cliCommand = CliCommand.newCommand(ikevTwoPolicy.getUuid(), CommandType.NO_VPN_IKE_POLICY, "no crypto ikev2 policy " + ikevTwoPolicy.getPriority());
        return Lists.asList(cliCommand);
    }

    /**
     * Starts from the keyword and appends each type's token after a space, so two types with
     * tokens a and b give "encryption a b", and an empty list leaves just "encryption". The
     * integrity, group and prf builders below follow the same pattern.
     */
    private String getEncryptionLine(IkevTwoPolicy policy) {
        StringBuilder stringBuilder = new StringBuilder("encryption");
        for (IkevTwoPolicy.IkevTwoEncryptionType type : policy.getEncryptionTypes()) {
            stringBuilder.append(DELIMITER).append(type.getCliToken());
        }
        return stringBuilder.toString();
    }

    private String getIntegrityLine(IkevTwoPolicy policy) {
        StringBuilder stringBuilder = new StringBuilder("integrity");
        for (IkevTwoPolicy.IntegrityType type : policy.getIntegrityTypes()) {
            stringBuilder.append(DELIMITER).append(type.getCliToken());
        }
        return stringBuilder.toString();
    }

    private String getGroupLine(IkevTwoPolicy policy) {
        StringBuilder stringBuilder = new StringBuilder("group");
        for (IkevTwoPolicy.IkevTwoGroupType type : policy.getGroupTypes()) {
            stringBuilder.append(DELIMITER).append(type.getCliToken());
        }
        return stringBuilder.toString();
    }

    private String getPrfLine(IkevTwoPolicy policy) {
        StringBuilder stringBuilder = new StringBuilder("prf");
        for (IkevTwoPolicy.PrfType type : policy.getPrfTypes()) {
            stringBuilder.append(DELIMITER).append(type.getCliToken());
        }
        return stringBuilder.toString();
    }

    private boolean isEnabled(IkevTwoPolicy committedObject) {
        return Boolean.TRUE.equals(committedObject.getEnabled());
    }
}
