/*
 * Generates aaa-server CLI for a RADIUS identity source group. Create emits a group block and then
 * one host block per member source, using the latest entity versions. Delete removes every host
 * and then the group, using the original entity versions. Update emits the complete delete
 * followed by the complete create instead of a delta. Every command is owned by the group's UUID,
 * including the host lines.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.ravpn;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.RadiusIdentitySource;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class RadiusIdentitySourceGroupCliGenerator implements CliGenerator<RadiusIdentitySourceGroup> {

    /**
     * Templates filled through String.format: %s takes names and hosts, %d takes numeric settings.
     */
    private static final String ADD_AAA_SERVER_GROUP_CLI_LINE = "aaa-server %s protocol radius";
    private static final String AAA_SERVER_GROUP_MAX_FAILED_ATTEMPTS_CLI_LINE = "max-failed-attempts %d";
    private static final String AAA_SERVER_GROUP_DEAD_TIME_CLI_LINE = "reactivation-mode depletion deadtime %d";
    private static final String AAA_SERVER_GROUP_REALM_ID_CLI_LINE = "realm-id %d";
    private static final String AAA_SERVER_GROUP_DYNAMIC_AUTHORIZATION_CLI_LINE = "dynamic-authorization port %d";
    private static final String EXIT_CLI_LINE = "exit";

    private static final String ADD_AAA_SERVER_HOST_CLI_LINE = "aaa-server %s host %s";
    private static final String ADD_AAA_SERVER_WITH_INTERFACE_HOST_CLI_LINE = "aaa-server %s (%s) host %s";
    private static final String AAA_SERVER_TIMEOUT_CLI_LINE = "timeout %d";
    private static final String AAA_SERVER_KEY_CLI_LINE = "key %s";
    private static final String AAA_SERVER_AUTHENTICATION_PORT_CLI_LINE = "authentication-port %d";

    private static final String DELETE_AAA_SERVER_HOST_CLI_LINE = "no aaa-server %s host %s";
    private static final String DELETE_AAA_SERVER_GROUP_CLI_LINE = "no aaa-server %s protocol radius";

    private static final String DISABLE_AAA_SERVER_GROUP_DYNAMIC_AUTHORIZATION_CLI_LINE = "no dynamic-authorization";



    @Override
    public List<CliCommand> generateCreateCliCommands(RadiusIdentitySourceGroup committedObject,
                                                      DeltaGenContext context) {
        // The group block comes first, so every host block follows the group definition in the
        // returned list.
        List<CliCommand> cliCommands = new ArrayList<>(generateRadiusServerGroupCliCommands(committedObject));

        for (RadiusIdentitySource radiusIdentitySource : committedObject.getRadiusIdentitySources()) {
            // Each member is re-fetched by UUID as its latest version, since the group holds only
            // references.
            RadiusIdentitySource resolvedRadiusIdentitySource = context
                    .fetchLatestEntity(RadiusIdentitySource.class, radiusIdentitySource.getUuid());
            cliCommands.addAll(generateRadiusServerCliCommands(committedObject.getUuid(), resolvedRadiusIdentitySource,
                    committedObject.getName(), context));
        }
        return cliCommands;

    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(RadiusIdentitySourceGroup committedObject,
            RadiusIdentitySourceGroup deployedObject, DeltaGenContext context) {
        // Delete the current group and add it again
        return concatCommands(generateDeleteCliCommands(deployedObject, context),
                generateCreateCliCommands(committedObject, context));
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(RadiusIdentitySourceGroup deployedObject,
            DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();
        // A null or empty host list skips straight to the group deletion line.
        if (CollectionUtils.isNotEmpty(deployedObject.getRadiusIdentitySources())) {
            for (RadiusIdentitySource deployedHost : deployedObject.getRadiusIdentitySources()) {
                // The original version is used so the host name matches what was deployed.
                RadiusIdentitySource resolvedHost = context.fetchOriginalEntity(RadiusIdentitySource.class,
                        deployedHost.getUuid());
                // Hosts bound to an interface are tagged REMOVE_INTERFACE_REFS and the others
                // DELETE_OBJECT; the command text is the same in both cases.
                if (resolvedHost.getInterfaceObj() != null) {
                    cliCommands.add(CliCommand.newCommand(deployedObject.getUuid(),
                            CommandType.REMOVE_INTERFACE_REFS, String.format(DELETE_AAA_SERVER_HOST_CLI_LINE,
                            deployedObject.getName(), resolvedHost.getHost())));
                } else {
                    cliCommands.add(CliCommand.newCommand(deployedObject.getUuid(),
                            CommandType.DELETE_OBJECT, String.format(DELETE_AAA_SERVER_HOST_CLI_LINE,
                                    deployedObject.getName(), resolvedHost.getHost())));
                }
            }
        }
        // Adding cli for group deletion
        cliCommands.add(CliCommand.newCommand(deployedObject.getUuid(),
                CommandType.DELETE_OBJECT, String.format(DELETE_AAA_SERVER_GROUP_CLI_LINE,
                deployedObject.getName())));

        return cliCommands;
    }

    /**
     * Optional lines appear only for non-null settings, while the dynamic-authorization line is
     * always present. For example, a group "rad" with dead time 10 and 3 max failed attempts
     * yields "aaa-server rad protocol radius", "reactivation-mode depletion deadtime 10",
     * "max-failed-attempts 3", a dynamic-authorization line, and then "exit".
     */
    private List<CliCommand> generateRadiusServerGroupCliCommands(RadiusIdentitySourceGroup radiusGroupObject) {
        List<CliCommand> cliCommands = new ArrayList<>();
        CliCommand mainCommand = CliCommand.newCommand(radiusGroupObject.getUuid(), CommandType.NEW_OBJECT, String.format(ADD_AAA_SERVER_GROUP_CLI_LINE,
                radiusGroupObject.getName()));
        cliCommands.add(mainCommand);
        if (radiusGroupObject.getDeadTime() != null) {
            cliCommands.add(mainCommand.newSubCommand(String.format(AAA_SERVER_GROUP_DEAD_TIME_CLI_LINE,
                    radiusGroupObject.getDeadTime())));
        }
        if (radiusGroupObject.getMaxFailedAttempts() != null) {
            cliCommands.add(mainCommand.newSubCommand(String.format(AAA_SERVER_GROUP_MAX_FAILED_ATTEMPTS_CLI_LINE,
                    radiusGroupObject.getMaxFailedAttempts())));
        }
        if (radiusGroupObject.getActiveDirectoryRealm() != null) {
            cliCommands.add(mainCommand.newSubCommand(String.format(AAA_SERVER_GROUP_REALM_ID_CLI_LINE,
                    radiusGroupObject.getActiveDirectoryRealm().getRealmId())));
        }
        if (radiusGroupObject.isEnableDynamicAuthorization()) {
            cliCommands.add(mainCommand.newSubCommand(String.format(AAA_SERVER_GROUP_DYNAMIC_AUTHORIZATION_CLI_LINE,
                    radiusGroupObject.getDynamicAuthorizationPort())));
        } else {
            // Emitted when the feature is off, so the block always states the setting explicitly.
            cliCommands.add(mainCommand.newSubCommand(DISABLE_AAA_SERVER_GROUP_DYNAMIC_AUTHORIZATION_CLI_LINE));
        }
        cliCommands.add(mainCommand.newSubCommand(EXIT_CLI_LINE));
        return cliCommands;
    }

    /**
     * Host lines are tagged with the group UUID passed in, not the source's own UUID.
     */
    private List<CliCommand> generateRadiusServerCliCommands(String groupUuid, RadiusIdentitySource identitySource,
                                                             String radiusGroupName, DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();
        CliCommand mainCommand;
        if (!identitySource.isUseRoutingToSelectInterface()) {
            InterfaceBase interfaceBase = context.fetchLatestEntity(InterfaceBase.class,
                    identitySource.getInterfaceObj().getUuid());
            String interfaceName = interfaceBase.getName();
            mainCommand = CliCommand.newCommand(groupUuid, CommandType.NEW_OBJECT, String.format(ADD_AAA_SERVER_WITH_INTERFACE_HOST_CLI_LINE,
                    radiusGroupName, interfaceName, identitySource.getHost()));
        } else {
            mainCommand = CliCommand.newCommand(groupUuid, CommandType.NEW_OBJECT, String.format(ADD_AAA_SERVER_HOST_CLI_LINE,
                    radiusGroupName, identitySource.getHost()));
        }

        cliCommands.add(mainCommand);
        // The timeout and authentication-port lines are written for every host, while the key line
        // is conditional.
        cliCommands.add(mainCommand.newSubCommand(String.format(AAA_SERVER_TIMEOUT_CLI_LINE, identitySource
                .getTimeout())));
        if (identitySource.getServerSecretKey() != null) {
            // The stored secret is decrypted through EncryptionUtil and written into the key line;
            // no key line is emitted when no secret is set.
            cliCommands.add(mainCommand.newSubCommand(String.format(AAA_SERVER_KEY_CLI_LINE, EncryptionUtil
                    .decrypt(identitySource.getServerSecretKey().getEncryptedString()))));
        }
        cliCommands.add(mainCommand.newSubCommand(String.format(AAA_SERVER_AUTHENTICATION_PORT_CLI_LINE,
                identitySource.getServerAuthenticationPort())));
        // Closes the host block, as the group block is closed after its own settings.
        cliCommands.add(mainCommand.newSubCommand(EXIT_CLI_LINE));
        return cliCommands;
    }
}
