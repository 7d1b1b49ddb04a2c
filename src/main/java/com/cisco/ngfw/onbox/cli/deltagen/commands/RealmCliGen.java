/*
 * Renders an LDAP realm as an LDAP aaa-server group, with one host block for each directory
 * configuration. Create writes the group header with its realm id and then the host blocks. Delete
 * writes a single group-level "no" line. Edit runs delete and then create on the same shared line
 * list. A realm with no directory configurations logs an error and adds no lines. Each password
 * line is also recorded in the runtime's real-to-masked line map.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.ActiveDirectoryRealm;
import com.cisco.ngfw.onbox.models.DirectoryConfiguration;
import com.cisco.ngfw.onbox.models.EncryptionProtocol;
import com.cisco.ngfw.onbox.models.LDAPRealm;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.RealmServerUtils;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates CLI Delta Lines for an LDAP realm as an LDAP aaa-server with one host per directory configuration.
 */
public class RealmCliGen<T extends LDAPRealm> extends GenericDeployingObjectCli<T> {
    /**
     * Records error and debug output for this generator.
     */
    private static Logger logger = LoggerFactory.getLogger(RealmCliGen.class);

    /**
     * Constructor
     *
     * @param deployingEntity indicates entity in its latest implementation
     * @param deployedEntity  indicates entity which was earlier deployed (possibly null)
     * @param deployingAction indicates action type (create/edit/delete) related to the deploying entity
     */
    public RealmCliGen(T deployingEntity, T deployedEntity, ActionType deployingAction) {
        // negateDeployedRealmServer reads deployedObject without a null check, so DEL and EDIT
        // need a deployed entity.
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
        // Both branches append to this one list, which keeps the removal lines ahead of the new
        // lines when an edit is processed.
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        if (deployingAction == ActionType.CREATE) {
            generateFullCliLines(deltaCliRuntime, cliLines);
        } else if (deployingAction == ActionType.DEL) {
            negateDeployedRealmServer(deltaCliRuntime, cliLines);
        } else if (deployingAction == ActionType.EDIT) {
            // The whole previous group is negated first and then rewritten from the deploying
            // entity.
            negateDeployedRealmServer(deltaCliRuntime, cliLines);
            generateFullCliLines(deltaCliRuntime, cliLines);
        } else {
            throw new IllegalStateException("Invalid deployingAction: " + deployingAction.toString());
        }
    }

    /**
     * Unlike per-host negation, one group-level line is written here, tagged
     * REMOVE_INTERFACE_REFS.
     */
    private void negateDeployedRealmServer(DeltaCliRuntime deltaCliRuntime, List<CliLine> cliLines) {

        List<DirectoryConfiguration> directoryConfigurations = deployedObject.getDirectoryConfigurations();
        // The removal line is written only when the deployed realm has at least one directory
        // configuration; a null or empty list only logs.
        if (null != directoryConfigurations && 1 <= directoryConfigurations.size()) {
            cliLines.add(new CliLine(CliLine.ZERO_INDENT_LEVEL,
                    String.format("no aaa-server %s protocol ldap", deployedObject.getName()),
                    CliLine.CommandType.REMOVE_INTERFACE_REFS));
        } else {
            logger.error("Error while generating deployment config for aaa-server for action {}, DirectoryConfiguration does not exist", deployingAction);
        }
    }

    private void generateFullCliLines(DeltaCliRuntime deltaCliRuntime, List<CliLine> cliLines) {

        List<DirectoryConfiguration> directoryConfigurations = deployingObject.getDirectoryConfigurations();
        Map<String,String> realToMaskedLineMap = deltaCliRuntime.getRealLineToMaskedLineMap();
        // The same guard applies here: with no directory configurations, not even the group header
        // is written.
        if (null != directoryConfigurations && 1 <= directoryConfigurations.size()) {
            Iterator<DirectoryConfiguration> iter = directoryConfigurations.iterator();
            DirectoryConfiguration directoryConfiguration = null;
            // The header and realm-id line are written once, before the loop that writes one host
            // block per configuration.
            cliLines.add(new CliLine(CliLine.ZERO_INDENT_LEVEL,
                    String.format("aaa-server %s protocol ldap", deployingObject.getName()),
                    CliLine.CommandType.ADD_INTERFACE_REFS));
            cliLines.add(new CliLine(CliLine.SINGLE_INDENT_LEVEL,
                    String.format("realm-id %d", deployingObject.getRealmId()),
                    CliLine.CommandType.ADD_INTERFACE_REFS));

            while (iter.hasNext()) {
                directoryConfiguration = iter.next();
                String hostnameOrIP=null;
                if(directoryConfiguration.getResolvedIP()==null) {
                    logger.debug("resolvedIP is null");
                    hostnameOrIP=directoryConfiguration.getHostname();
                } else {
                    logger.debug("resolvedIP is "+directoryConfiguration.getResolvedIP());
                    hostnameOrIP=directoryConfiguration.getResolvedIP();
                }
                logger.debug("hostnameOrIP is "+hostnameOrIP);
                cliLines.add(new CliLine(CliLine.ZERO_INDENT_LEVEL,
                        String.format("aaa-server %s host %s", deployingObject.getName(), hostnameOrIP),
                        CliLine.CommandType.ADD_INTERFACE_REFS));
                cliLines.add(new CliLine(CliLine.SINGLE_INDENT_LEVEL,
                        String.format("server-port %s", directoryConfiguration.getPort()),
                        CliLine.CommandType.ADD_INTERFACE_REFS));
                // Base DN, scope, login DN and password are realm-wide values, repeated under
                // every host block.
                cliLines.add(new CliLine(CliLine.SINGLE_INDENT_LEVEL,
                        String.format("ldap-base-dn %s", deployingObject.getBaseDN()),
                        CliLine.CommandType.ADD_INTERFACE_REFS));
                cliLines.add(new CliLine(CliLine.SINGLE_INDENT_LEVEL,
                        "ldap-scope subtree",
                        CliLine.CommandType.ADD_INTERFACE_REFS));
                // The decrypted password is wrapped in double quotes, and the exact line is mapped
                // to a version with a masked value in the runtime's map, so each real line has a
                // masked counterpart.
                String pwdLine = String.format("ldap-login-password %s", RealmServerUtils.addDoubleQuotes(EncryptionUtil.decrypt(deployingObject.getDirPassword().getEncryptedString())));
                String maskedLine = String.format("ldap-login-password %s", RealmServerUtils.addDoubleQuotes("*********"));
                realToMaskedLineMap.put(pwdLine, maskedLine);
                cliLines.add(new CliLine(CliLine.SINGLE_INDENT_LEVEL,
                        pwdLine,
                        CliLine.CommandType.ADD_INTERFACE_REFS));
                cliLines.add(new CliLine(CliLine.SINGLE_INDENT_LEVEL,
                        String.format("ldap-login-dn %s", deployingObject.getDirUsername()),
                        CliLine.CommandType.ADD_INTERFACE_REFS));
                // SSL is enabled per host, based on that directory configuration's protocol.
                if (directoryConfiguration.getEncryptionProtocol().equals(EncryptionProtocol.LDAPS)) {
                    cliLines.add(new CliLine(CliLine.SINGLE_INDENT_LEVEL,
                            "ldap-over-ssl enable",
                            CliLine.CommandType.ADD_INTERFACE_REFS));
                }
                // The naming-attribute and server-type lines are added only for realms that are
                // not ActiveDirectoryRealm or one of its subclasses.
                if (!ActiveDirectoryRealm.class.isAssignableFrom(deployingObject.getClass())) {
                    cliLines.add(new CliLine(CliLine.SINGLE_INDENT_LEVEL,
                            String.format("ldap-naming-attribute %s", "uid"),
                            CliLine.CommandType.ADD_INTERFACE_REFS));
                    cliLines.add(new CliLine(CliLine.SINGLE_INDENT_LEVEL,
                            String.format("server-type %s", "auto-detect"),
                            CliLine.CommandType.ADD_INTERFACE_REFS));
                }
            }
        } else {
            // Logs the action being processed when the deploying realm has no directory
            // configurations; no lines are added.
            logger.error("Error while generating deployment config for aaa-server for action {}, DirectoryConfiguration does not exist", deployingAction);
        }
    }
}
