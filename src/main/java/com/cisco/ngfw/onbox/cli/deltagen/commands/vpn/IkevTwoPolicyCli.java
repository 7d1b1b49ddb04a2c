/*
 * Turns an IKEv2 policy change into CLI lines appended to the runtime's shared line list, with the
 * policy identified by its priority. The action handling matches the IKEv1 policy: CREATE writes
 * the block only for an enabled policy, DEL negates only an enabled deployed policy, and EDIT
 * negates first when the priority moves. The block differs because four of its sub-commands list
 * several algorithm types on one line. Each of those lines is built by a helper that joins the
 * element tokens after a keyword.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.vpn.IkevTwoPolicy;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

public class IkevTwoPolicyCli extends GenericDeployingObjectCli<IkevTwoPolicy> {

    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {

        if (deployingAction == ActionType.CREATE) {

            // A disabled policy on CREATE produces no lines.
            if (isTrue(deployingObject.getEnabled())) {
                generateFullCliLines(deltaCliRuntime, false);
            }
        } else if (deployingAction == ActionType.DEL) {

            // if the deployed policy is not enabled, no negate command is generated.
            if (deployedObject != null && isTrue(deployedObject.getEnabled()))
                generateNegateLines(deltaCliRuntime);

        } else if (deployingAction == ActionType.EDIT) {

            // EDIT dereferences deployedObject without a null check, so it must be present for
            // this action.
            final boolean deployingEnabled = isTrue(deployingObject.getEnabled());
            final boolean deployedEnabled = isTrue(deployedObject.getEnabled());

            if (deployingEnabled) {
                // Example: both enabled, deployed priority 5 and new priority 7. This emits "no
                // crypto ikev2 policy 5" and then the full block under "crypto ikev2 policy 7".
                // With equal priorities, only the block is re-emitted.
                if (deployedEnabled && (deployedObject.getPriority().intValue() != deployingObject.getPriority().intValue())) {
                    // priority was changed. Nuke the old one.
                    generateNegateLines(deltaCliRuntime);
                }
                // always generate regardless
                generateFullCliLines(deltaCliRuntime, true);
            } else { // disabling
                // Disabling a policy that was already disabled emits nothing.
                if (deployedEnabled)
                    generateNegateLines(deltaCliRuntime);
            }

        } else {
            // Any action other than CREATE, DEL or EDIT ends generation with this exception.
            throw new IllegalStateException("Invalid deployingAction: " + deployingAction.toString());
        }
    }

    private void generateFullCliLines(DeltaCliRuntime deltaCliRuntime, boolean isForDeltaCli) {
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();

        // since there are no updatable vars, for delta and full, the command lines are the same
        cliLines.add(new CliLine(0, "crypto ikev2 policy " + deployingObject.getPriority(), CliLine.CommandType.VPN_IKE_POLICY));
        // Sub-lines go at level 1 under the policy line, in the order encryption, integrity,
        // group, prf, lifetime.
        cliLines.add(getEncryptionLine(deployingObject));
        cliLines.add(getIntegrityLine(deployingObject));
        cliLines.add(getGroupLine(deployingObject));
        cliLines.add(getPrfLine(deployingObject));
        // A null lifetime is written as "lifetime seconds none".
        cliLines.add(new CliLine(1, "lifetime seconds " + (deployingObject.getLifeTime() == null ? "none" : deployingObject.getLifeTime().toString())));
    }

    private void generateNegateLines(DeltaCliRuntime deltaCliRuntime) {
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        // The negate takes its priority from the deployed object, so it targets the entry as last
        // deployed.
        cliLines.add(new CliLine(0, "no crypto ikev2 policy " + deployedObject.getPriority(), CliLine.CommandType.NO_VPN_IKE_POLICY));
    }

    /**
     * Tokens are appended in list order, each preceded by a space. Example: two types with tokens
     * a and b give "encryption a b". An empty list yields just "encryption".
     */
    private CliLine getEncryptionLine(IkevTwoPolicy ikevTwoPolicy) {
        final StringBuilder stringBuilder = new StringBuilder("encryption");
        for (IkevTwoPolicy.IkevTwoEncryptionType type : ikevTwoPolicy.getEncryptionTypes()) {
            stringBuilder.append(" ").append(type.getCliToken());
        }
        return new CliLine(1, stringBuilder.toString());
    }

    private CliLine getIntegrityLine(IkevTwoPolicy ikevTwoPolicy) {
        // Built the same way as the encryption line, starting from the keyword "integrity".
        final StringBuilder stringBuilder = new StringBuilder("integrity");
        for (IkevTwoPolicy.IntegrityType type : ikevTwoPolicy.getIntegrityTypes()) {
            stringBuilder.append(" ").append(type.getCliToken());
        }
        return new CliLine(1, stringBuilder.toString());
    }

    private CliLine getGroupLine(IkevTwoPolicy ikevTwoPolicy) {
        // Built the same way, with "group" as the keyword.
        final StringBuilder stringBuilder = new StringBuilder("group");
        for (IkevTwoPolicy.IkevTwoGroupType type : ikevTwoPolicy.getGroupTypes()) {
            stringBuilder.append(" ").append(type.getCliToken());
        }
        return new CliLine(1, stringBuilder.toString());
    }

    private CliLine getPrfLine(IkevTwoPolicy ikevTwoPolicy) {
        // Built the same way, with "prf" as the keyword.
        final StringBuilder stringBuilder = new StringBuilder("prf");
        for (IkevTwoPolicy.PrfType type : ikevTwoPolicy.getPrfTypes()) {
            stringBuilder.append(" ").append(type.getCliToken());
        }
        return new CliLine(1, stringBuilder.toString());
    }
}
