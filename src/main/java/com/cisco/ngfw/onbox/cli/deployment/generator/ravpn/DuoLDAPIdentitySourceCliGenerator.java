/*
 * Builds the CLI commands that deploy a Duo LDAP identity source as an LDAP aaa-server group
 * holding one host. Creating emits the group (entered and exited right away), then the host head
 * command followed by its mode sub-commands. Updating deletes what the deployed object produced
 * and then recreates from the committed object. Deleting removes the host line and then the group
 * line. Whenever the source names an interface, that interface's current name is looked up through
 * the DeltaGenContext and written into the host line.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.ravpn;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DuoLDAPIdentitySource;
import com.cisco.ngfw.onbox.models.InterfaceBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Generic over DuoLDAPIdentitySource subtypes so one generator serves each of them; all fields are
 * static constants, so an instance holds no state between calls.
 */
public class DuoLDAPIdentitySourceCliGenerator<T extends DuoLDAPIdentitySource> implements CliGenerator<T> {
    private static final String ADD_AAA_SERVER_GROUP_CLI_LINE = "aaa-server %s protocol ldap";
    private static final String EXIT_CLI_LINE = "exit";
    private static final String ADD_AAA_SERVER_HOST_CLI_LINE = "aaa-server %s host %s";
    /**
     * In the interface form, the interface name goes in parentheses between the group name and the
     * host, for example "aaa-server duo (outside) host h1".
     */
    private static final String ADD_AAA_SERVER_WITH_INTERFACE_HOST_CLI_LINE =
                                                                            "aaa-server %s (%s) host %s";
    private static final String AAA_SERVER_TIMEOUT_CLI_LINE = "timeout %d";
    private static final String DELETE_AAA_SERVER_HOST_CLI_LINE = "no aaa-server %s host %s";
    private static final String DELETE_AAA_SERVER_GROUP_CLI_LINE = "no aaa-server %s protocol ldap";
    private static final String DELETE_AAA_SERVER_WITH_INTERFACE_HOST_CLI_LINE =
                                                                               "no aaa-server %s (%s) host %s";
    private static final String AAA_SERVER_PORT_CLI_LINE = "server-port %s";
    private static final String AAA_SERVER_BASE_DN_CLI_LINE = "ldap-base-dn %s";
    private static final String AAA_SERVER_LOGIN_DN_CLI_LINE = "ldap-login-dn %s";
    private static final String AAA_SERVER_LOGIN_PASSWORD_CLI_LINE = "ldap-login-password %s";
    private static final String AAA_SERVER_LDAPS_CLI_LINE = "ldap-over-ssl enable";
    private static final String AAA_SERVER_NAMING_ATTRIBUTE_CLI_LINE = "ldap-naming-attribute %s";
    private static final String AAA_SERVER_TYPE_CLI_LINE = "server-type %s";
    private static final String DC = "dc=";
    private static final String COM = "com";
    private static final String DUO_SECURITY = "duosecurity";
    /**
     * Appended after "dc=" plus the integration key to form both the base DN and the login DN;
     * with key ABC the result is "dc=ABC,dc=duosecurity,dc=com".
     */
    private static final String DC_DUO_SECURITY_COM = ",dc=duosecurity,dc=com";

    @Override
    public List<CliCommand> generateCreateCliCommands(T committedObject, DeltaGenContext context) {
        return generateCreateCommands(committedObject, context);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(T committedObject,
                                                      T deployedObject,
                                                      DeltaGenContext context) {
        // Delete commands come before create commands for the same object; the order of the
        // returned list is the order in which the commands are emitted.
        List<CliCommand> createCliCommands = generateCreateCommands(committedObject, context);
        // The delete list is formatted from the deployed object's name, interface and host, so a
        // changed group name or hostname removes the old lines and not the new ones.
        List<CliCommand> deleteCliCommands = generateDeleteCommands(deployedObject, context);

        return concatCommands(deleteCliCommands, createCliCommands);
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(T deployedObject, DeltaGenContext context) {
        return generateDeleteCommands(deployedObject, context);
    }

    /**
     * The group commands come before the host commands in the result, so the group line is emitted
     * before any host line that refers to the group by name.
     */
    private List<CliCommand> generateCreateCommands(T committedObject, DeltaGenContext context) {
        List<CliCommand> cliCommandsAAAServerGroup = generateAAAServerGroupCliCommands(committedObject);
        List<CliCommand> cliCommandsAAAServer = generateAAAServerCliCommands(committedObject, context);

        return concatCommands(cliCommandsAAAServerGroup, cliCommandsAAAServer);
    }

    /**
     * The host line is removed before the group line, and the commands are returned in that order;
     * all three possible commands carry the deployed object's UUID and the REMOVE_INTERFACE_REFS
     * type.
     */
    private List<CliCommand> generateDeleteCommands(T deployedObject, DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();

        // Delete the AAA Server Host
        if (Objects.nonNull(deployedObject.getInterfaceObj())) {
            // The interface name comes from the context's latest entity for the referenced UUID,
            // fetched as a ConfigEntity, and not from the reference object itself.
            String interfaceName = context
                  .fetchLatestEntity(ConfigEntity.class, deployedObject.getInterfaceObj().getUuid())
                  .getName();
            cliCommands.add(CliCommand.newCommand(
                  deployedObject.getUuid(), CommandType.REMOVE_INTERFACE_REFS,
                  String.format(DELETE_AAA_SERVER_WITH_INTERFACE_HOST_CLI_LINE,
                                deployedObject.getName(),
                                interfaceName,
                                deployedObject.getApiHostname())));
        } else {
            // Without an interface the delete line omits the parenthesised part, matching the host
            // line form that create emits in the same case.
            cliCommands.add(CliCommand.newCommand(deployedObject.getUuid(),
                                                  CommandType.REMOVE_INTERFACE_REFS,
                                                  String.format(DELETE_AAA_SERVER_HOST_CLI_LINE,
                                                                deployedObject.getName(),
                                                                deployedObject.getApiHostname())));
        }

        // Delete the AAA Server Group
        cliCommands.add(CliCommand.newCommand(deployedObject.getUuid(),
                                              CommandType.REMOVE_INTERFACE_REFS,
                                              String.format(DELETE_AAA_SERVER_GROUP_CLI_LINE,
                                                            deployedObject.getName())));
        return cliCommands;
    }

    /**
     * Only the group head and an exit are emitted, so group mode is entered and left at once with
     * no group-level settings.
     */
    private List<CliCommand> generateAAAServerGroupCliCommands(DuoLDAPIdentitySource duoLDAPIdentitySource) {

        List<CliCommand> cliCommands = new ArrayList<>();

        CliCommand headCommand =
                CliCommand.newCommand(duoLDAPIdentitySource.getUuid(),
                                      CommandType.ADD_INTERFACE_REFS,
                                      String.format(ADD_AAA_SERVER_GROUP_CLI_LINE, duoLDAPIdentitySource.getName()));
        cliCommands.add(headCommand);

        cliCommands.add(headCommand.newSubCommand(EXIT_CLI_LINE));

        return cliCommands;
    }

    private List<CliCommand> generateAAAServerCliCommands(DuoLDAPIdentitySource duoLDAPIdentitySource,
                                                          DeltaGenContext context) {

        List<CliCommand> cliCommands = new ArrayList<>();

        CliCommand headCommand;

        // The same choice as in delete picks which host line form is used; here the interface is
        // fetched as an InterfaceBase to read its name.
        if (duoLDAPIdentitySource.getInterfaceObj() != null) {
            String interfaceName = context.fetchLatestEntity(InterfaceBase.class, duoLDAPIdentitySource
                  .getInterfaceObj()
                  .getUuid())
                  .getName();

            headCommand =
                    CliCommand.newCommand(duoLDAPIdentitySource.getUuid(),
                                          CommandType.ADD_INTERFACE_REFS,
                                          String.format(ADD_AAA_SERVER_WITH_INTERFACE_HOST_CLI_LINE,
                                                        duoLDAPIdentitySource.getName(),
                                                        interfaceName,
                                                        duoLDAPIdentitySource.getApiHostname()));
            cliCommands.add(headCommand);
        } else {
            headCommand = CliCommand.newCommand(duoLDAPIdentitySource.getUuid(), CommandType.ADD_INTERFACE_REFS,
                                                String.format(ADD_AAA_SERVER_HOST_CLI_LINE,
                                                              duoLDAPIdentitySource.getName(),
                                                              duoLDAPIdentitySource.getApiHostname()));
            cliCommands.add(headCommand);
        }

        // Every following sub-command is attached to the host head command; the timeout uses %d,
        // so getTimeout must yield an integral value, while the port uses %s and takes any value.
        cliCommands.add(headCommand.newSubCommand(String.format(AAA_SERVER_TIMEOUT_CLI_LINE,
                                                                duoLDAPIdentitySource.getTimeout())));
        cliCommands.add(headCommand.newSubCommand(String.format(AAA_SERVER_PORT_CLI_LINE,
                                                                duoLDAPIdentitySource.getPort())));
        cliCommands.add(headCommand.newSubCommand(String.format(AAA_SERVER_BASE_DN_CLI_LINE,
                                                                DC + duoLDAPIdentitySource.getIntegrationKey()
                                                                + DC_DUO_SECURITY_COM)));
        // The naming attribute is always the fixed value cn, whatever the identity source holds.
        cliCommands.add(headCommand.newSubCommand(String.format(AAA_SERVER_NAMING_ATTRIBUTE_CLI_LINE,
                "cn")));
        // getSecretKey must be non-null here; the password line carries the key's encrypted
        // string, not a plain value.
        String encryptedSecretKey = duoLDAPIdentitySource.getSecretKey().getEncryptedString();
        String pwdLine = String.format(AAA_SERVER_LOGIN_PASSWORD_CLI_LINE, encryptedSecretKey);
        // Built through the Builder instead of newSubCommand so that the encrypted string can be
        // registered with markSecret on the same sub-command.
        CliCommand secretCommand = CliCommand.Builder.newSubCommand(headCommand)
                       .command(pwdLine)
                       .markSecret(encryptedSecretKey)
                       .build();
        cliCommands.add(secretCommand);
        // The login DN is built exactly like the base DN, so both point at the same
        // integration-key entry.
        cliCommands.add(headCommand.newSubCommand(String.format(AAA_SERVER_LOGIN_DN_CLI_LINE, DC
                                                                + duoLDAPIdentitySource.getIntegrationKey()
                                                                + DC_DUO_SECURITY_COM)));
        // LDAP over SSL is always enabled, and server-type is always auto-detect; neither is read
        // from the identity source.
        cliCommands.add(headCommand.newSubCommand(AAA_SERVER_LDAPS_CLI_LINE));
        cliCommands.add(headCommand.newSubCommand(String.format(AAA_SERVER_TYPE_CLI_LINE,
                                                                "auto-detect")));
        // Leaves host sub-mode so that commands emitted after this list are not applied inside it.
        cliCommands.add(headCommand.newSubCommand(EXIT_CLI_LINE));

        return cliCommands;
    }
}
