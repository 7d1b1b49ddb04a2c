/*
 * Turns an IKEv1 policy change into CLI lines appended to the runtime's shared line list, with the
 * policy identified by its priority. generateDeltaCliLines decides for each action whether to emit
 * the full policy block, one negate line, or a negate followed by the block. A policy that is not
 * enabled never gets a block of its own.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.vpn;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.vpn.IkevOnePolicy;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

public class IkevOnePolicyCli extends GenericDeployingObjectCli<IkevOnePolicy> {

	@Override
	public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {

		// A disabled policy on CREATE adds no lines at all. It is written only when a later EDIT
		// enables it.
		if (deployingAction == ActionType.CREATE) {

			if (isTrue(deployingObject.getEnabled())) {
				generateFullCliLines(deltaCliRuntime, false);
			}
		} else if (deployingAction == ActionType.DEL) {

			// if the deployed policy is not enabled, no negate command is generated.
			if (deployedObject != null && isTrue(deployedObject.getEnabled()))
				generateNegateLines(deltaCliRuntime);

		} else if (deployingAction == ActionType.EDIT) {

            // EDIT reads both objects without a null check, so deployedObject must be set for this
            // action.
            final boolean deployingEnabled = isTrue(deployingObject.getEnabled());
            final boolean deployedEnabled = isTrue(deployedObject.getEnabled());

			if (deployingEnabled) {
			    // Example: both enabled, deployed priority 10 and new priority 20. This emits "no
			    // crypto ikev1 policy 10" and then the block under "crypto ikev1 policy 20". When
			    // the priorities are equal, the block is re-emitted with no negate.
			    if (deployedEnabled && (deployedObject.getPriority().intValue() != deployingObject.getPriority().intValue())) {
			        // priority was changed. Nuke the old one.
			        generateNegateLines(deltaCliRuntime);
			    }
			    // always generate regardless
				generateFullCliLines(deltaCliRuntime, true);
			} else { // disabling
				// Disabling a policy that was already disabled adds nothing.
				if (deployedEnabled)
					generateNegateLines(deltaCliRuntime);
			}

		} else {
			// Any action other than CREATE, DEL or EDIT stops generation with this exception.
			throw new IllegalStateException("Invalid deployingAction: " + deployingAction.toString());
		}
	}

	private void generateFullCliLines(DeltaCliRuntime deltaCliRuntime, boolean isForDeltaCli) {
		List<CliLine> cliLines = deltaCliRuntime.getCliLines();

		// since there are no updatable vars, for delta and full, the command lines are the same
		cliLines.add(new CliLine(0, "crypto ikev1 policy " + deployingObject.getPriority(), CliLine.CommandType.VPN_IKE_POLICY));
		// Sub-commands go at level 1 beneath the level-0 policy line, in a fixed order:
		// authentication, encryption, hash, group, lifetime.
		cliLines.add(new CliLine(1, "authentication " + deployingObject.getAuthenticationType().getCliToken()));
		cliLines.add(new CliLine(1, "encryption " + deployingObject.getEncryptionType().getCliToken()));
		cliLines.add(new CliLine(1, "hash " + deployingObject.getHashType().getCliToken()));
		cliLines.add(new CliLine(1, "group " + deployingObject.getGroupType().getCliToken()));
		// A null lifetime is written as "lifetime none" rather than being omitted.
		cliLines.add(new CliLine(1, "lifetime " + (deployingObject.getLifeTime() == null ? "none" : deployingObject.getLifeTime().toString())));
	}

	private void generateNegateLines(DeltaCliRuntime deltaCliRuntime) {
		List<CliLine> cliLines = deltaCliRuntime.getCliLines();

		// The negate uses the deployed priority, so it names the policy as it was last deployed,
		// even when EDIT is moving it to a new priority.
		cliLines.add(new CliLine(0, "no crypto ikev1 policy " + deployedObject.getPriority(), CliLine.CommandType.NO_VPN_IKE_POLICY));
	}
}
