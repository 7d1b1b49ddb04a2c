/*
 * Emits at most one captive-portal line per call, depending on whether the access policy's
 * identity policy holds any identity rule whose action is ACTIVE. For a CREATE action or a
 * non-delta runtime, only the deploying state is checked, and an enable line is added if active
 * auth is present. Otherwise, the deploying and deployed identity policies are compared: a "no"
 * line is added when active auth disappears, and an enable line when it appears or its port
 * changes. Rule lookups go through the runtime's container-contained UUID info and its deploy
 * entries processor, and the line is appended to the runtime's CLI lines.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.accesspolicy;

import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntriesProcessor;
import com.cisco.ngfw.onbox.backend.util.ConfigEntityDeployEntry;
import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.AuthAction;
import com.cisco.ngfw.onbox.models.IdentityPolicy;
import com.cisco.ngfw.onbox.models.IdentityRule;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.Iterator;
import java.util.List;

/**
 * CLI generator for captive-portal command.
 */
public class CaptivePortalCliGenerator {

	/**
	 * Generate captive-portal CLI lines, full or delta depending on the runtime and action.
	 */
	public void generateCliLines(DeltaCliRuntime deltaCliRuntime, AccessPolicy deployingAccessPolicy,
			AccessPolicy deployedAccessPolicy, ActionType deployingAction) {
		// A CREATE has no deployed state to compare with, and a non-delta runtime emits the full
		// configuration, so both take the full path.
		if (deployingAction == ActionType.CREATE || !deltaCliRuntime.isDeltaCli()) {
			generateLinesForFullDeployment(deltaCliRuntime, deployingAccessPolicy);
		} else {
			generateDeltaLines(deltaCliRuntime, deployingAccessPolicy, deployedAccessPolicy, deployingAction);
		}

	}

	private void generateLinesForFullDeployment(DeltaCliRuntime deltaCliRuntime, AccessPolicy deployingAccessPolicy) {
		IdentityPolicy idPolicy = resolveIdentityPolicy(deployingAccessPolicy, deltaCliRuntime, true);
		if (idPolicy == null) {
			return;
		}

		// With forDeployingOnly true, the array normally has one element, and only index 0 is
		// read.
		boolean[] hasActiveAuthFlags = findContainsActiveAuthFlags(idPolicy.getUuid(), deltaCliRuntime, true);
		boolean deployingHasActiveAuth = hasActiveAuthFlags[0];

		if (!deployingHasActiveAuth) {
			return;
		}

		int authPort = idPolicy.getActiveAuthPort();

		String line = getCaptivePortalCliLine(authPort, false);
		CliLine cliLine = new CliLine(0, line, CliLine.CommandType.OTHER_COMMAND);
		deltaCliRuntime.getCliLines().add(cliLine);
	}

	private IdentityPolicy resolveIdentityPolicy(AccessPolicy accessPolicy, DeltaCliRuntime deltaCliRuntime,
			boolean isForDeploying) {
		IdentityPolicy idPolicy = accessPolicy.getIdentityPolicy();
		if (idPolicy == null) {
			return null;
		}
		// The reference is first resolved in the chosen view, and then its first-level references
		// are resolved too, so that the rule data and port are available.
		idPolicy = deltaCliRuntime.resolveReferencedEntity(idPolicy, isForDeploying);

		idPolicy = (IdentityPolicy) deltaCliRuntime.resolveFirstLevelReferences(idPolicy, isForDeploying);

		return idPolicy;
	}

	private String getCaptivePortalCliLine(int authPort, boolean prependNo) {
		StringBuilder sb = new StringBuilder("");

		if (prependNo) {
			sb.append("no ");
		}
		// The default port leaves out the port keyword. For example, port 8443 with prependNo
		// gives "no captive-portal global port 8443", while the default port gives "captive-portal
		// global".
		if (authPort == IdentityPolicy.DEFAULT_ACTIVE_AUTH_PORT) {
			sb.append("captive-portal global");
		} else {
			sb.append("captive-portal global port ");
			sb.append(authPort);
		}

		return sb.toString();
	}

	private void generateDeltaLines(DeltaCliRuntime deltaCliRuntime, AccessPolicy deployingAccessPolicy,
			AccessPolicy deployedAccessPolicy, ActionType deployingAction) {
		if (deployedAccessPolicy == null) {
			// When one side is missing, the other side is used for both, so the missing side is
			// treated as identical to the present one.
			deployedAccessPolicy = deployingAccessPolicy;
		} else if (deployingAccessPolicy == null) {
			deployingAccessPolicy = deployedAccessPolicy;
		}

		IdentityPolicy idPolicyDeploying = resolveIdentityPolicy(deployingAccessPolicy, deltaCliRuntime, true);

		IdentityPolicy idPolicyDeployed = resolveIdentityPolicy(deployedAccessPolicy, deltaCliRuntime, false);

		String line = null;
		boolean deployingEnabled = false;
		boolean deployedEnabled = false;

		// Called with forDeployingOnly false so that both flags exist; a null identity policy
		// gives {false, false}.
		boolean[] hasActiveAuthFlags = findContainsActiveAuthFlags(idPolicyDeploying == null ? null
				: idPolicyDeploying.getUuid(), deltaCliRuntime, false);
		deployingEnabled = hasActiveAuthFlags[0];

		// If both sides reference the same identity policy, its deployed flag at index 1 is reused
		// instead of looking it up a second time.
		if (idPolicyDeployed != null && idPolicyDeploying != null
				&& idPolicyDeployed.getUuid().equals(idPolicyDeploying.getUuid())) {
			// if deployed identity policy is same as deploying one, use the result from above
			deployedEnabled = hasActiveAuthFlags[1];
		} else if (idPolicyDeployed != null) {
			// deployed identity policy is different from deploying one
			boolean[] hasActiveAuthFlagsDeployed = findContainsActiveAuthFlags(idPolicyDeployed.getUuid(),
					deltaCliRuntime, false);
			// A different deployed policy is looked up separately, and only its deployed flag is
			// used.
			deployedEnabled = hasActiveAuthFlagsDeployed[1];
		}

		// deployedEnabled can be true only when idPolicyDeployed is non-null, and deployingEnabled
		// only when idPolicyDeploying is non-null, so the port reads below never dereference null.
		// If both are enabled with equal ports, no line is produced. If the ports differ, only the
		// new enable line is emitted, with no "no" line for the old port.
		if (!deployingEnabled) {
			if (deployedEnabled) {
				line = getCaptivePortalCliLine(idPolicyDeployed.getActiveAuthPort(), true);
			}
		} else {
			if (deployedEnabled) {
				if (idPolicyDeploying.getActiveAuthPort() != idPolicyDeployed.getActiveAuthPort()) {
					line = getCaptivePortalCliLine(idPolicyDeploying.getActiveAuthPort(), false);
				}
			} else {
				line = getCaptivePortalCliLine(idPolicyDeploying.getActiveAuthPort(), false);
			}
		}

		if (line != null) {
			CliLine cliLine = new CliLine(0, line, CliLine.CommandType.OTHER_COMMAND);
			deltaCliRuntime.getCliLines().add(cliLine);
		}
	}

	/**
	 * Find out if there are rules with active auth.
	 * 
	 * @param identityPolicyUuid
	 *            The identity policy uuid.
	 * @param deltaCliRuntime
	 * @param forDeployingOnly
	 *            If only return flag array with first element indicate if deploying list contains active-auth.
	 * @return A Flag array indicate if deploying and deployed lists contain active-auth rule. In case of forDeplying
	 *         Only, the array will contain only one element.
	 */
	protected boolean[] findContainsActiveAuthFlags(String identityPolicyUuid, DeltaCliRuntime deltaCliRuntime,
			boolean forDeployingOnly) {
		// A null UUID returns two flags even when forDeployingOnly is set, so callers should rely
		// only on index 0 in that case.
		if (identityPolicyUuid == null) {
			return new boolean[] { false, false };
		}

		ConfigEntityDeployEntriesProcessor.ContainerContainedUuidInfo uuidInfo = deltaCliRuntime.getContainerContainedUuidInfo(identityPolicyUuid);
		List<String> deployingRuleUuids = uuidInfo.getDeployingContainedUuids();
		List<String> deployedRuleUuids = uuidInfo.getDeployedContainedUuids();
		boolean deployingHasActiveAuth = false;

		// Deploying rules are checked on their deploying entity, falling back to the deployed one,
		// and every entry is scanned even after a match. Each entity is cast to IdentityRule.
		Iterator<ConfigEntityDeployEntry> it = deltaCliRuntime.getConfigEntityDeployEntriesProcessor()
				.getEntriesByUuids(deployingRuleUuids.toArray(new String[deployingRuleUuids.size()]));
		while (it.hasNext()) {
			ConfigEntityDeployEntry entry = it.next();
			IdentityRule rule = (IdentityRule) entry.getDeployingOrDeployedEntity();
			if (AuthAction.ACTIVE == rule.getAction()) {
				deployingHasActiveAuth = true;
			}
		}

		if (forDeployingOnly) {
			return new boolean[] { deployingHasActiveAuth };
		}

		boolean deployedHasActiveAuth = false;
		// Deployed rules are checked only on their deployed entity, so edits that are still
		// pending do not affect this flag.
		it = deltaCliRuntime.getConfigEntityDeployEntriesProcessor().getEntriesByUuids(
				deployedRuleUuids.toArray(new String[deployedRuleUuids.size()]));
		while (it.hasNext()) {
			ConfigEntityDeployEntry entry = it.next();
			IdentityRule rule = (IdentityRule) entry.getDeployedEntity();
			if (AuthAction.ACTIVE == rule.getAction()) {
				deployedHasActiveAuth = true;
			}
		}

		return new boolean[] { deployingHasActiveAuth, deployedHasActiveAuth };
	}
}
