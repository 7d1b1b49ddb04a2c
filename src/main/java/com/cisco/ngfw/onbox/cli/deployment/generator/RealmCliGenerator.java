/*
 * Turns an LDAP realm into aaa-server CLI commands for create, update and delete. Creation emits a
 * protocol header with the realm ID, then, for every directory configuration, a host header
 * followed by sub-commands. These set port, base DN, scope, login password and login DN, plus
 * LDAPS, the attribute map, and naming attribute and server type for non-Active-Directory realms
 * when they apply. Deletion emits one negation of the protocol line, and update is deletion of the
 * deployed realm followed by creation of the committed one. All commands are owned by the realm's
 * UUID, with ADD_INTERFACE_REFS for additions and REMOVE_INTERFACE_REFS for the removal.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.CliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.ActiveDirectoryRealm;
import com.cisco.ngfw.onbox.models.DirectoryConfiguration;
import com.cisco.ngfw.onbox.models.EncryptionProtocol;
import com.cisco.ngfw.onbox.models.LDAPRealm;
import com.cisco.ngfw.onbox.models.vpn.ravpn.LdapAttributeMap;
import com.cisco.ngfw.onbox.utils.RealmServerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealmCliGenerator<T extends LDAPRealm> implements CliGenerator<T> {

    private static Logger logger = LoggerFactory.getLogger(RealmCliGenerator.class);
    /**
     * Prefix joined with the attribute map's name, e.g. "ldap-attribute-map MyMap".
     */
    private static final String LDAP_FOR_AAA_COMMAND = "ldap-attribute-map ";

    /**
     * Generate create CLI commands.
     * @param newRealm the new Realm
     * @param context not used
     * 
     * @return
     *   aaa-server commands if Directory is available; otherwise empty
     */
    @Override
    public List<CliCommand> generateCreateCliCommands(T newRealm, DeltaGenContext context) {
        List<DirectoryConfiguration> directoryConfigurations = newRealm.getDirectoryConfigurations();

        // A realm with no directory configurations gets no commands at all, not even the protocol
        // header.
        if (null != directoryConfigurations && !directoryConfigurations.isEmpty()) {
            List<CliCommand> commands = new ArrayList<>();
            // Example: realm "corp" with realm ID 3 yields "aaa-server corp protocol ldap" with
            // the sub-command "realm-id 3".
            CliCommand aaaServerProtocolHead = CliCommand.newCommand(newRealm.getUuid(), CommandType.ADD_INTERFACE_REFS,
                    String.format("aaa-server %s protocol ldap", newRealm.getName()));
            CliCommand aaaServerProtocolSub = aaaServerProtocolHead.newSubCommand(String.format("realm-id %d", newRealm.getRealmId()));
            commands.add(aaaServerProtocolHead);
            commands.add(aaaServerProtocolSub);

            // Each directory configuration adds its own host block, in list order.
            for (DirectoryConfiguration directoryConfig : directoryConfigurations) {
                commands.addAll(getCliCommandsFor(directoryConfig, newRealm));
            }

            return commands;
        } else {
            logger.error("Error while generating CLI lines for aaa-server, DirectoryConfiguration does not exist", newRealm);
            return Collections.emptyList();
        }
    }

    /**
     * Generate update CLI commands.
     * @param committedObject the new realm to be deployed
     * @param deployedObject the existing realm
     * @param context not used
     * 
     * @return
     *   remove aaa-server commands and then add aaa-server commands if Directory is available; otherwise empty
     */
    @Override
    public List<CliCommand> generateUpdateCliCommands(T committedObject, T deployedObject, DeltaGenContext context) {
        // Delete is built from the deployed realm and create from the committed one, and
        // concatenating in this order places the removal ahead of the re-creation. A side whose
        // realm has no directory configurations contributes an empty list.
        List<CliCommand> deleteCliCommands = generateDeleteCliCommands(deployedObject, context);
        List<CliCommand> createCliCommands = generateCreateCliCommands(committedObject, context);
        return concatCommands(deleteCliCommands, createCliCommands);
    }

    /**
     * Generate delete CLI commands.
     * @param deployedObject the existing realm
     * @param context not used
     * 
     * @return
     *   remove aaa-server commands if Directory is available; otherwise empty
     */
    @Override
    public List<CliCommand> generateDeleteCliCommands(T deployedObject, DeltaGenContext context) {
        List<DirectoryConfiguration> directoryConfigurations = deployedObject.getDirectoryConfigurations();

        // Mirrors the emptiness check used for creation.
        if (null != directoryConfigurations && 1 <= directoryConfigurations.size()) {
            String negateLine = String.format("no aaa-server %s protocol ldap", deployedObject.getName());
            // Only the protocol line is negated; no per-host removal lines are produced.
            CliCommand negateCommand = CliCommand.newCommand(deployedObject.getUuid(), CommandType.REMOVE_INTERFACE_REFS, negateLine);
            return Collections.singletonList(negateCommand);
        } else {            
            logger.error("Error while generating {} CLI lines for aaa-server, DirectoryConfiguration does not exist", CommandType.REMOVE_INTERFACE_REFS);
            return Collections.emptyList();
        }
    }

    private List<CliCommand> getCliCommandsFor(DirectoryConfiguration directoryConfig, T newRealm) {
        List<CliCommand> commands = new ArrayList<>();
        String ownerUuid = newRealm.getUuid();
        // extract the host or IP address from DirectoryConfiguration
        String hostnameOrIP = getHost(directoryConfig);
        String aaaServerHostLine = String.format("aaa-server %s host %s", newRealm.getName(), hostnameOrIP);
        CliCommand aaaServerHostHead = CliCommand.newCommand(ownerUuid, CommandType.ADD_INTERFACE_REFS, aaaServerHostLine);
        commands.add(aaaServerHostHead);
        String aaaServerPortSub = String.format("server-port %s", directoryConfig.getPort());
        commands.add(aaaServerHostHead.newSubCommand(aaaServerPortSub));
        String aaaServerLdapBaseDnSub = String.format("ldap-base-dn %s", newRealm.getBaseDN());
        commands.add(aaaServerHostHead.newSubCommand(aaaServerLdapBaseDnSub));
        commands.add(aaaServerHostHead.newSubCommand("ldap-scope subtree"));
        // The encrypted string is embedded in double quotes in the line and also passed to
        // markSecret on the same command.
        String sensitiveInfo = newRealm.getDirPassword().getEncryptedString();
        CliCommand aaaServerLdapLoginPasswordSub = CliCommand.Builder.newSubCommand(aaaServerHostHead)
                .command(String.format("ldap-login-password %s", RealmServerUtils.addDoubleQuotes(sensitiveInfo)))
                .markSecret(sensitiveInfo)
                .build();
        commands.add(aaaServerLdapLoginPasswordSub);
        String aaaServerLdapLoginDnSub = String.format("ldap-login-dn %s", newRealm.getDirUsername());
        commands.add(aaaServerHostHead.newSubCommand(aaaServerLdapLoginDnSub));
        // LDAPS is pushed as "ldap-over-ssl enable"
        if(directoryConfig.getEncryptionProtocol().equals(EncryptionProtocol.LDAPS)) {
            commands.add(aaaServerHostHead.newSubCommand("ldap-over-ssl enable"));
        }
        // The attribute-map line is added only when the realm references a map.
        LdapAttributeMap ldapAttributeMap = newRealm.getLdapAttributeMap();
        if(ldapAttributeMap != null) {
            commands.add(aaaServerHostHead.newSubCommand(LDAP_FOR_AAA_COMMAND + ldapAttributeMap.getName()));
        }
        // Realms other than Active Directory get an explicit naming attribute and server type.
        if(!ActiveDirectoryRealm.class.isAssignableFrom(newRealm.getClass())) {
            // The naming attribute is fixed to uid and the server type to auto-detect.
            String aaaServerLdapNamingAttrSub = String.format("ldap-naming-attribute %s", "uid");
            commands.add(aaaServerHostHead.newSubCommand(aaaServerLdapNamingAttrSub));
            String aaaServerTypeSub = String.format("server-type %s", "auto-detect");
            commands.add(aaaServerHostHead.newSubCommand(aaaServerTypeSub));
        }
        return commands;
    }
    /**
     * Uses the hostname only when no resolved IP is set; otherwise the resolved IP wins.
     */
    private  String getHost(DirectoryConfiguration directoryConfiguration) {
        String hostnameOrIP;
        if (directoryConfiguration.getResolvedIP() == null) {
            logger.debug("resolvedIP is null");
            hostnameOrIP = directoryConfiguration.getHostname();
        } else {
            logger.debug("resolvedIP is " + directoryConfiguration.getResolvedIP());
            hostnameOrIP = directoryConfiguration.getResolvedIP();
        }
        logger.debug("hostnameOrIP is " + hostnameOrIP);
        return hostnameOrIP;
    }
}
