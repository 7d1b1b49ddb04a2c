/*
 * Turns a RADIUS server group and its member servers into ordered aaa-server CLI lines, appended
 * to the list held by the DeltaCliRuntime. generateDeltaCliLines chooses the path from the action.
 * Create writes the group block and then one block per server. Delete writes a "no" line for each
 * previously deployed host and then removes the group. Edit runs the delete path and then the
 * create path, so the old configuration is negated before the new one is written. Referenced
 * entities (realm, interface, servers) are resolved through the runtime before their fields are
 * read.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.ActiveDirectoryRealm;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.RadiusIdentitySource;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.List;

/**
 * Generates CLI Delta Lines for a RADIUS server group and the RADIUS servers it contains.
 */
public class RadiusIdentitySourceGroupCliGen extends GenericDeployingObjectCli<RadiusIdentitySourceGroup> {

	/**
	 * Group-level formats filled by String.format; the group name used here is also the first
	 * argument of the host and delete formats, which is what ties each host to its group.
	 */
	public static final String ADD_AAA_SERVER_GROUP_CLI_LINE = "aaa-server %s protocol radius";
	public static final String AAA_SERVER_GROUP_MAX_FAILED_ATTEMPTS_CLI_LINE = "max-failed-attempts %d";
	public static final String AAA_SERVER_GROUP_DEAD_TIME_CLI_LINE = "reactivation-mode depletion deadtime %d";
	public static final String AAA_SERVER_GROUP_REALM_ID_CLI_LINE = "realm-id %d";
	public static final String AAA_SERVER_GROUP_DYNAMIC_AUTHORIZATION_CLI_LINE = "dynamic-authorization port %d";
	public static final String EXIT_CLI_LINE = "exit";
	/**
	 * Host lines sit at zero indent; the variant with parentheses carries the interface name used
	 * to reach the server.
	 */
	public static final String ADD_AAA_SERVER_HOST_CLI_LINE = "aaa-server %s host %s";
	public static final String ADD_AAA_SERVER_WITH_INTERFACE_HOST_CLI_LINE = "aaa-server %s (%s) host %s";
	public static final String AAA_SERVER_TIMEOUT_CLI_LINE = "timeout %d";
	public static final String AAA_SERVER_KEY_CLI_LINE = "key %s";
	public static final String AAA_SERVER_AUTHENTICATION_PORT_CLI_LINE = "authentication-port %d";
	/**
	 * Delete formats take the group name, and for hosts also the host value, both read from the
	 * previously deployed entity.
	 */
	public static final String DELETE_AAA_SERVER_HOST_CLI_LINE = "no aaa-server %s host %s";
	public static final String DELETE_AAA_SERVER_GROUP_CLI_LINE = "no aaa-server %s protocol radius";
	public static final String DISABLE_AAA_SERVER_GROUP_DYNAMIC_AUTHORIZATION_CLI_LINE = "no dynamic-authorization";

	/**
	 * Constructor
	 *
	 * @param deployingEntity indicates entity in its latest implementation
	 * @param deployedEntity  indicates entity which was earlier deployed (possibly null)
	 * @param deployingAction indicates action type (create/edit/delete) related to the deploying entity
	 */
	public RadiusIdentitySourceGroupCliGen(RadiusIdentitySourceGroup deployingEntity, RadiusIdentitySourceGroup deployedEntity,
			ActionType deployingAction) {
		// generateDeleteLines reads deployedObject without a null check, so DEL and EDIT need a
		// deployed entity; CREATE works from deployingObject alone.
		this.deployingObject = deployingEntity;
		this.deployedObject = deployedEntity;
		this.deployingAction = deployingAction;
	}

	/**
	 * Return the Delta CLI Lines for the current entity being processed
	 *
	 * @param deltaCliRuntime an instance of the Delta CLI Runtime for managing relations
	 */
	@Override
	public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
		// A new group has no prior state, so only the full set of lines is written.
		if (deployingAction == ActionType.CREATE) {
			generateFullCliLines(deltaCliRuntime);
		} else if (deployingAction == ActionType.DEL) {
			generateDeleteLines(deltaCliRuntime);
		} else if (deployingAction == ActionType.EDIT) {
			// Removal comes first because the group-level "no aaa-server ... protocol radius" line
			// would negate the group just written if it were emitted after the new lines.
			generateDeleteLines(deltaCliRuntime);
			generateFullCliLines(deltaCliRuntime);
		} else {
			// Any action other than CREATE, DEL or EDIT is rejected rather than silently producing
			// no lines.
			throw new IllegalStateException("Invalid deployingAction: " + deployingAction.toString());
		}
	}

	/**
	 * Writes the group header at zero indent, then optional sub-commands at single indent, and
	 * closes with exit; every line is tagged NEW_OBJECT.
	 */
	private void generateRADIUSServerGroupCLILines(DeltaCliRuntime deltaCliRuntime,
			RadiusIdentitySourceGroup radiusGroupObject) {

		List<CliLine> cliLines = deltaCliRuntime.getCliLines();
		// aaa-server <SERVER-NAME> protocol radius
		cliLines.add(new CliLine(CliLine.ZERO_INDENT_LEVEL,
				String.format(ADD_AAA_SERVER_GROUP_CLI_LINE, radiusGroupObject.getName()), CliLine.CommandType.NEW_OBJECT));

		// reactivation-mode depletion deadtime <TIME-IN-MINUTES>
		if (radiusGroupObject.getDeadTime() != null) {
			// A null dead time or null max-failed-attempts leaves that line out entirely.
			cliLines.add(new CliLine(CliLine.SINGLE_INDENT_LEVEL,
					String.format(AAA_SERVER_GROUP_DEAD_TIME_CLI_LINE, radiusGroupObject.getDeadTime()),
					CliLine.CommandType.NEW_OBJECT));
		}

		// max-failed-attempts <NUMBER-OF-RETRIES>
		if (radiusGroupObject.getMaxFailedAttempts() != null) {
			cliLines.add(new CliLine(CliLine.SINGLE_INDENT_LEVEL,
					String.format(AAA_SERVER_GROUP_MAX_FAILED_ATTEMPTS_CLI_LINE,
							radiusGroupObject.getMaxFailedAttempts()),
					CliLine.CommandType.NEW_OBJECT));
		}

		// realm-id <REALM-ID>
		if (radiusGroupObject.getActiveDirectoryRealm() != null) {
			// The group holds only a reference to the realm, so the realm is resolved through the
			// runtime to get its numeric realm id.
			ActiveDirectoryRealm adRealm = deltaCliRuntime
					.resolveReferencedEntity(radiusGroupObject.getActiveDirectoryRealm(), true);
			cliLines.add(new CliLine(CliLine.SINGLE_INDENT_LEVEL,
					String.format(AAA_SERVER_GROUP_REALM_ID_CLI_LINE, adRealm.getRealmId()), CliLine.CommandType.NEW_OBJECT));
		}

		// dynamic-authorization port <PORT> | no dynamic-authorization
		if (radiusGroupObject.isEnableDynamicAuthorization()) {
			// Both states produce a line: enabled with port 1700 gives "dynamic-authorization port
			// 1700", while disabled writes the explicit negation.
			cliLines.add(new CliLine(CliLine.SINGLE_INDENT_LEVEL,
					String.format(AAA_SERVER_GROUP_DYNAMIC_AUTHORIZATION_CLI_LINE,
							radiusGroupObject.getDynamicAuthorizationPort()),
					CliLine.CommandType.NEW_OBJECT));
		} else {
			cliLines.add(new CliLine(CliLine.SINGLE_INDENT_LEVEL, DISABLE_AAA_SERVER_GROUP_DYNAMIC_AUTHORIZATION_CLI_LINE,
					CliLine.CommandType.NEW_OBJECT));
		}

		// exit
		cliLines.add(new CliLine(CliLine.SINGLE_INDENT_LEVEL, EXIT_CLI_LINE, CliLine.CommandType.NEW_OBJECT));
	}

	/**
	 * Writes one server block under the given group name; the host line opens the sub-mode and
	 * exit closes it.
	 */
	private void generateRADIUSServerCLILines(DeltaCliRuntime deltaCliRuntime, RadiusIdentitySource identitySource,
			String radiusGroupName) {
		List<CliLine> cliLines = deltaCliRuntime.getCliLines();

		// aaa-server <SERVER-NAME> [(INTERFACE-NAME)] host (HOSTNAME|IP-ADDRES)
		if (!identitySource.isUseRoutingToSelectInterface()) {
			InterfaceBase interfaceForConnectingToRadius = deltaCliRuntime
					.resolveReferencedEntity(identitySource.getInterfaceObj(), true);
			String interfaceName = interfaceForConnectingToRadius.getName();
			cliLines.add(new CliLine(CliLine.ZERO_INDENT_LEVEL, String.format(ADD_AAA_SERVER_WITH_INTERFACE_HOST_CLI_LINE,
					radiusGroupName, interfaceName, identitySource.getHost()), CliLine.CommandType.NEW_OBJECT));
		} else {
			cliLines.add(new CliLine(CliLine.ZERO_INDENT_LEVEL,
					String.format(ADD_AAA_SERVER_HOST_CLI_LINE, radiusGroupName, identitySource.getHost()),
					CliLine.CommandType.NEW_OBJECT));
		}

		// timeout 2
		cliLines.add(new CliLine(CliLine.SINGLE_INDENT_LEVEL,
				String.format(AAA_SERVER_TIMEOUT_CLI_LINE, identitySource.getTimeout()),
				CliLine.CommandType.NEW_OBJECT));

		// key <SECRET-KEY>
		if (identitySource.getServerSecretKey() != null) {
			// The stored secret is decrypted with EncryptionUtil and placed in the key line in
			// clear text; a null secret omits the line.
			cliLines.add(new CliLine(CliLine.SINGLE_INDENT_LEVEL,
					String.format(AAA_SERVER_KEY_CLI_LINE,
							EncryptionUtil.decrypt(identitySource.getServerSecretKey().getEncryptedString())),
					CliLine.CommandType.NEW_OBJECT));
		}

		// authentication-port 1812
		cliLines.add(new CliLine(CliLine.SINGLE_INDENT_LEVEL,
				String.format(AAA_SERVER_AUTHENTICATION_PORT_CLI_LINE, identitySource.getServerAuthenticationPort(),
						identitySource.getHost()),
				CliLine.CommandType.NEW_OBJECT));
		// exit
		cliLines.add(new CliLine(CliLine.SINGLE_INDENT_LEVEL, EXIT_CLI_LINE, CliLine.CommandType.NEW_OBJECT));
	}

	/**
	 * The group block is written before any server block so the host lines refer to an existing
	 * group; a null deployingObject writes nothing.
	 */
	private void generateFullCliLines(DeltaCliRuntime deltaCliRuntime) {
		if (deployingObject != null) {
			// send request to generate the CLI Lines for entity we are processing
			generateRADIUSServerGroupCLILines(deltaCliRuntime, deployingObject);

			for (RadiusIdentitySource radiusIdentitySource : deployingObject.getRadiusIdentitySources()) {

				// Servers in the group list are references, so each is resolved before its host,
				// timeout, key and port are read.
				RadiusIdentitySource resolvedRadiusIdentitySource = deltaCliRuntime
						.resolveReferencedEntity(radiusIdentitySource, true);
				generateRADIUSServerCLILines(deltaCliRuntime, resolvedRadiusIdentitySource, deployingObject.getName());
			}
		}
	}

	/**
	 * negate the old configuration for the hosts and the server group
	 * 
	 * @param deltaCliRuntime an instance of the Delta CLI Runtime for managing relations
	 */
	private void generateDeleteLines(DeltaCliRuntime deltaCliRuntime) {
		// Works from the deployed entity, so the hosts negated are those previously pushed, not
		// those in the edited list.
		List<CliLine> cliLines = deltaCliRuntime.getCliLines();
		RadiusIdentitySourceGroup deployedRadiusGroup = deployedObject;
		List<RadiusIdentitySource> deployedRadiusHosts = deployedObject.getRadiusIdentitySources();
		if (deployedRadiusHosts != null) {
			for (RadiusIdentitySource deployedHost : deployedRadiusHosts) {
				// Each host is resolved to read its host value, and one "no aaa-server <group>
				// host <host>" line is written per host.
				RadiusIdentitySource resolvedHost = deltaCliRuntime.resolveReferencedEntity(deployedHost, false);
				cliLines.add(new CliLine(CliLine.ZERO_INDENT_LEVEL,
						String.format(DELETE_AAA_SERVER_HOST_CLI_LINE, deployedRadiusGroup.getName(),
								resolvedHost.getHost()),
						CliLine.CommandType.DELETE_OBJECT));

			}
		}
		// The group is removed only after all of its hosts have been negated.
		cliLines.add(new CliLine(CliLine.ZERO_INDENT_LEVEL,
				String.format(DELETE_AAA_SERVER_GROUP_CLI_LINE, deployedRadiusGroup.getName()),
				CliLine.CommandType.DELETE_OBJECT));
	}
}
