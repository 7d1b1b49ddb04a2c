/*
 * Generates the CLI for the device-wide SNMP server settings: location, contact, community, enable
 * state, listen port and enabled traps. Creation first emits the three default v3 security groups
 * from SNMPSecurityGroupCliHelper and then a line for every setting. An update compares the
 * committed and deployed objects field by field and emits lines only for settings that changed.
 * Trap changes are computed as set differences of enum names and mapped to CLI keywords through a
 * fixed table. Disable and trap-removal lines carry SNMP_SERVER_NEGATE; the group lines use
 * SNMP_USER_SECURITY_GROUP and the rest use SNMP_SERVER.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.snmp.SNMPSecurityLevel;
import com.cisco.ngfw.onbox.models.snmp.SNMPServer;
import com.cisco.ngfw.onbox.models.snmp.SNMPTrap;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SNMPServerCliGenerator extends ConfigEntityCliGenerator<SNMPServer> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SNMPServerCliGenerator.class);
    /**
     * The location, contact, enable-traps and community prefixes end with a space because the
     * value is appended directly. The listen-port constant is a format template instead, and the
     * bare enable text is used alone or after no.
     */
    private static final String SNMP_SERVER_LOCATION = "snmp-server location ";
    private static final String SNMP_SERVER_CONTACT = "snmp-server contact ";
    private static final String SNMP_SERVER_ENABLE = "snmp-server enable";
    private static final String SNMP_SERVER_ENABLE_TRAPS = "snmp-server enable traps ";
    private static final String SNMP_SERVER_LISTEN_PORT = "snmp-server listen-port %d"; // port
    private static final String SNMP_SERVER_COMMUNITY = "snmp-server community ";


    /**
     * Maps each trap to the keyword text that follows snmp-server enable traps; it holds 16
     * entries, and the Guava builder rejects a duplicate key when build runs. A trap with no entry
     * makes the add and delete builders append the text null, since StringBuilder appends a null
     * String that way.
     */
    private static final ImmutableMap<SNMPTrap, String> SNMP_TRAP_STRING_IMMUTABLE_MAP =
        ImmutableMap.<SNMPTrap,String>builder()
            .put(SNMPTrap.SYSLOG, "syslog")
            .put(SNMPTrap.SNMP_AUTHENTICATION, "snmp authentication")
            .put(SNMPTrap.SNMP_LINKUP, "snmp linkup")
            .put(SNMPTrap.SNMP_LINKDOWN, "snmp linkdown")
            .put(SNMPTrap.SNMP_COLDSTART, "snmp coldstart")
            .put(SNMPTrap.SNMP_WARMSTART, "snmp warmstart")
            .put(SNMPTrap.CONNECTION_LIMIT_REACHED,   "connection-limit-reached")
            .put(SNMPTrap.NAT_PACKET_DISCARD, "nat packet-discard")
            .put(SNMPTrap.CPU_THRESHOLD_RISING, "cpu threshold rising")
            .put(SNMPTrap.MEM_THRESHOLD, "memory-threshold")
            .put(SNMPTrap.FAILOVER, "failover-state")
            .put(SNMPTrap.CLUSTER, "cluster-state")
            .put(SNMPTrap.FRU_INSERT, "entity fru-insert")
            .put(SNMPTrap.FRU_REMOVE, "entity fru-remove")
            .put(SNMPTrap.CONFIG_CHANGE, "entity config-change")
            .put(SNMPTrap.PEER_FLAP, "peer-flap")
            .build();


    @Override
    public List<CliCommand> generateCreateCliCommands(SNMPServer committedObject,
                                                      DeltaGenContext context) {
        LOGGER.info("SNMPServer generateCreateCliCommands");
        return generateCreateCommands(committedObject);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(SNMPServer committedObject,
                                                      SNMPServer deployedObject,
                                                      DeltaGenContext context) {
        LOGGER.info("SNMPServer generateUpdateCliCommands");
        return generateUpdateCommands(committedObject, deployedObject, context);
    }
    @Override
    public List<CliCommand> generateDeleteCliCommands(SNMPServer deployedObject,
                                                      DeltaGenContext context) {
        LOGGER.info("SNMPServer generateDeleteCliCommands");
        return generateDeleteCommands(deployedObject);
    }

    /**
     * Emits commands in a fixed order: the three security groups, location, contact, community,
     * enable or disable, listen port, then one line per committed trap. Every setting is written
     * whatever its value, so a create always produces at least eight lines.
     */
    private List<CliCommand> generateCreateCommands(SNMPServer committedObject) {
        LOGGER.info("SNMPServer generateCreateCommands");
        List<CliCommand> cliCommands = new ArrayList<>();
        configDefaultSecurityGroups(committedObject, cliCommands);
        configServerLocation(committedObject, cliCommands);
        configServerContact(committedObject, cliCommands);
        configServerCommunity(committedObject, cliCommands);
        configServerToggle(committedObject, cliCommands);
        configServerListenPort(committedObject, cliCommands);
        configServerTraps(committedObject, cliCommands);

        return cliCommands;

    }

    /**
     * Adds the NOAUTH, AUTH and PRIV groups in that order, all tied to the server's UUID, for
     * example snmp-server group NOAUTH v3 noauth. The update path does not emit these lines again.
     */
    private void configDefaultSecurityGroups(SNMPServer committedObject,
                                             List<CliCommand> cliCommands) {
        String noauthCli = SNMPSecurityGroupCliHelper.buildSecurityGroupCliLine(SNMPSecurityLevel.NOAUTH);
        String authCli = SNMPSecurityGroupCliHelper.buildSecurityGroupCliLine(SNMPSecurityLevel.AUTH);
        String privCli = SNMPSecurityGroupCliHelper.buildSecurityGroupCliLine(SNMPSecurityLevel.PRIV);
        CliCommand noauthCliCmd = CliCommand.newCommand(committedObject.getUuid(),
                                                        CommandType.SNMP_USER_SECURITY_GROUP,
                                                        noauthCli);
        cliCommands.add(noauthCliCmd);
        CliCommand authCliCmd = CliCommand.newCommand(committedObject.getUuid(),
                                                      CommandType.SNMP_USER_SECURITY_GROUP,
                                                      authCli);
        cliCommands.add(authCliCmd);
        CliCommand privCliCmd = CliCommand.newCommand(committedObject.getUuid(),
                                                      CommandType.SNMP_USER_SECURITY_GROUP,
                                                      privCli);
        cliCommands.add(privCliCmd);

    }

    private void configServerLocation(SNMPServer committedObject,
                                     List<CliCommand> cliCommands) {
        String location = committedObject.getLocation();
        // A blank location (null, empty or whitespace only) is written as the literal token null.
        // For example, a location of three spaces yields snmp-server location null.
        String locationCliToken = StringUtils.isBlank(location) ? "null" : location;

        LOGGER.info("SNMPserver Location updated to {}", locationCliToken);
        String commandText = SNMP_SERVER_LOCATION +
            locationCliToken;
        CliCommand updatedLocation = CliCommand.newCommand(committedObject.getUuid(),
                                                          CommandType.SNMP_SERVER,
                                                          commandText);
        cliCommands.add(updatedLocation);
    }

    private void configServerContact(SNMPServer committedObject,
                                     List<CliCommand> cliCommands) {
        String contact = committedObject.getContact();
        // Uses the same blank handling as location: a null, empty or whitespace-only contact
        // becomes snmp-server contact null.
        String contactCliToken = StringUtils.isBlank(contact) ? "null" : contact;

        LOGGER.info("SNMPserver Contact updated to {}", contactCliToken);
        String commandText = SNMP_SERVER_CONTACT +
            contactCliToken;
        CliCommand updatedContact = CliCommand.newCommand(committedObject.getUuid(),
                                                          CommandType.SNMP_SERVER,
                                                          commandText);
        cliCommands.add(updatedContact);
    }

    private void configServerCommunity(SNMPServer committedObject,
                                       List<CliCommand> cliCommands) {
        // The stored community is passed through EncryptionUtil.decrypt, and the result is placed
        // directly after the community prefix in the command text. On create this line is written
        // even if the community matches what was deployed.
        String committedCommunity = EncryptionUtil.decrypt(
                committedObject.getCommunity().getEncryptedString());
        LOGGER.info("SNMPServer Community updated");
        StringBuilder sb = new StringBuilder();
        sb.append(SNMP_SERVER_COMMUNITY).append(committedCommunity);
        CliCommand command = CliCommand.newCommand(committedObject.getUuid(),
                                                   CommandType.SNMP_SERVER,
                                                   sb.toString());
        cliCommands.add(command);
    }

    private void genSNMPServerEnable(SNMPServer committedObject,
                                     List<CliCommand> cliCommands) {
        LOGGER.info("SNMPServer enabled in commit");
        CliCommand command = CliCommand.newCommand(committedObject.getUuid(),
                                                   CommandType.SNMP_SERVER,
                                                   SNMP_SERVER_ENABLE);
        cliCommands.add(command);
    }

    private void genSNMPServerDisable(SNMPServer committedObject,
                                      List<CliCommand> cliCommands) {
        LOGGER.info("SNMPServer disabled in commit");
        StringBuilder sb = new StringBuilder();
        // The disable line is the enable text prefixed with no, giving no snmp-server enable, and
        // it is typed SNMP_SERVER_NEGATE, unlike the enable line.
        sb.append("no ").append(SNMP_SERVER_ENABLE);
        CliCommand command = CliCommand.newCommand(committedObject.getUuid(),
                                                   CommandType.SNMP_SERVER_NEGATE,
                                                   sb.toString());
        cliCommands.add(command);
    }

    private void configServerToggle(SNMPServer committedObject,
                                    List<CliCommand> cliCommands) {
        // On create the enable state is always written, either as enable or as its negation, not
        // only when it is true.
        if (committedObject.getEnabled()) {
            genSNMPServerEnable(committedObject, cliCommands);
        } else {
            genSNMPServerDisable(committedObject, cliCommands);
        }
    }

    private void configServerListenPort(SNMPServer committedObject,
                                        List<CliCommand> cliCommands) {
        LOGGER.info("SNMPServer ListenPort updated: " +committedObject.getListenPort());
        // %d renders the port as a decimal integer; for example, a port of 1161 gives snmp-server
        // listen-port 1161.
        String cmd = String.format(SNMP_SERVER_LISTEN_PORT,committedObject.getListenPort());
        CliCommand command = CliCommand.newCommand(committedObject.getUuid(),
                                                   CommandType.SNMP_SERVER,
                                                   cmd);
        cliCommands.add(command);
    }

    private Set<String> trapNamesOf(SNMPServer snmpServer) {
        // A null trap collection becomes an empty set, so both callers can take differences
        // without null checks. Collecting the enum names into a set drops duplicates, and
        // Collectors.toSet gives no defined iteration order, so the order of emitted trap lines is
        // not fixed.
        Set<String> trapNames =
            snmpServer
                .getTraps() == null ?
            Collections.emptySet() :
            snmpServer
                .getTraps()
                .stream()
                .map(Enum::name)
                .collect(Collectors.toSet());
        return trapNames;
    }

    private void configServerTraps(SNMPServer committedObject,
                                        List<CliCommand> cliCommands) {
        Set<String> committedTraps = trapNamesOf(committedObject);
        // Create adds one enable line per committed trap and removes nothing, since no deployed
        // state is considered here.
        committedTraps
            .stream()
            .forEach(trap ->  generateAddTrapCli(committedObject,
                                                 cliCommands,
                                                 SNMPTrap.valueOf(trap)));
    }

    /**
     * Each helper compares one setting and appends lines only when the committed and deployed
     * values differ, so identical objects produce an empty list. The helpers run in the same order
     * as the create path, without the security groups.
     */
    private List<CliCommand> generateUpdateCommands(SNMPServer committedObject,
                                                    SNMPServer deployedObject,
                                                    DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();
        LOGGER.info("SNMPServer generateUpdateCommands");
        updateServerLocation(committedObject, deployedObject,cliCommands);
        updateServerContact(committedObject, deployedObject,cliCommands);
        updateServerCommunity(committedObject, deployedObject,cliCommands);
        toggleServer(committedObject, deployedObject,cliCommands);
        updateListenPort(committedObject, deployedObject,cliCommands);
        updateTraps(committedObject, deployedObject,cliCommands);
        return cliCommands;

    }

    private List<CliCommand> generateDeleteCommands(SNMPServer deployedObject) {
        List<CliCommand> cliCommands = new ArrayList<>();
        return cliCommands;
    }

    private void updateServerLocation(SNMPServer committedObject,
                                     SNMPServer deployedObject,
                                     List<CliCommand> cliCommands) {
        // StringUtils.equals is null-safe but treats null and empty as different. For example,
        // deployed null against a committed empty string still emits snmp-server location null.
        if (StringUtils.equals(committedObject.getLocation(), deployedObject.getLocation())) {
            return;
        }
        configServerLocation(committedObject, cliCommands);
    }

    private void updateServerContact(SNMPServer committedObject,
                                     SNMPServer deployedObject,
                                     List<CliCommand> cliCommands) {
        if (StringUtils.equals(committedObject.getContact(), deployedObject.getContact())) {
            return;
        }
        configServerContact(committedObject, cliCommands);
    }

    private void updateServerCommunity(SNMPServer committedObject,
                                       SNMPServer deployedObject,
                                       List<CliCommand> cliCommands) {
        String deployedCommunity = EncryptionUtil.decrypt(deployedObject.getCommunity()
                                                                          .getEncryptedString());
        String committedCommunity = EncryptionUtil.decrypt(committedObject.getCommunity()
                                                                            .getEncryptedString());
        // Both communities are decrypted before comparing, so the comparison runs on the decrypted
        // values. A change emits the same single community line that create produces.
        if (!StringUtils.equals(committedCommunity, deployedCommunity)) {
            LOGGER.info("SNMPServer Community updated");
            StringBuilder sb = new StringBuilder();
            sb.append(SNMP_SERVER_COMMUNITY).append(committedCommunity);
            CliCommand command = CliCommand.newCommand(committedObject.getUuid(),
                                                       CommandType.SNMP_SERVER,
                                                       sb.toString());
            cliCommands.add(command);
        }
    }

    private void toggleServer(SNMPServer committedObject, SNMPServer deployedObject,
                              List<CliCommand> cliCommands) {
        // Boolean.compare(true, false) is 1, which emits snmp-server enable, and
        // Boolean.compare(false, true) is -1, which emits no snmp-server enable. Equal states give
        // 0 and no line at all.
        int compareEnabled = Boolean.compare(committedObject.getEnabled(), deployedObject.getEnabled());

        if (compareEnabled > 0) { // When not enabled on deployed, but enabled on committed
            genSNMPServerEnable(committedObject,cliCommands);
        }
        if (compareEnabled < 0 ) { // when   enabled  on deployed, but not enabled on committed
            genSNMPServerDisable(committedObject,cliCommands);
        }
    }

    private void updateListenPort(SNMPServer committedObject,
                                 SNMPServer deployedObject,
                                 List<CliCommand> cliCommands) {
        int newListenPort = committedObject.getListenPort();
        int deployedListenPort = deployedObject.getListenPort();
        // The ports are compared as int values, and only a difference re-emits the listen-port
        // line through the create helper.
        if (newListenPort == deployedListenPort) {
            return;
        }
        configServerListenPort(committedObject,cliCommands);

    }

    private void updateTraps(SNMPServer committedObject,
                             SNMPServer deployedObject,
                             List<CliCommand> cliCommands) {
        // Removals come before additions. For example, deployed {SYSLOG, FAILOVER} and committed
        // {SYSLOG, CLUSTER} give no snmp-server enable traps failover-state, then snmp-server
        // enable traps cluster-state; SYSLOG, present in both, produces nothing.
        Set<String> committedTraps = trapNamesOf(committedObject);
        Set<String> deployedTraps = trapNamesOf(deployedObject);
        deployedTraps.stream()
            .filter(trap -> !committedTraps.contains(trap))
            .forEach(trap -> generateDeleteTrapCli(deployedObject,
                                                        cliCommands,
                                                        SNMPTrap.valueOf(trap)));
        committedTraps.stream()
            .filter(trap -> !deployedTraps.contains(trap))
            .forEach(trap -> generateAddTrapCli(committedObject,
                                                      cliCommands,
                                                      SNMPTrap.valueOf(trap)));
    }

    /**
     * Appends the mapped keyword to the enable-traps prefix, tied to the committed object's UUID.
     * For example, SNMP_LINKUP gives snmp-server enable traps snmp linkup.
     */
    static void generateAddTrapCli(SNMPServer committedObject,
                                          List<CliCommand> cliCommands,
                                          SNMPTrap trapName)
    {
        StringBuilder sb = new StringBuilder();
        LOGGER.info("generateAddTrapCli called for " + trapName);
        sb.append(SNMP_SERVER_ENABLE_TRAPS).append(SNMP_TRAP_STRING_IMMUTABLE_MAP.get(trapName));
        CliCommand command = CliCommand.newCommand(committedObject.getUuid(),
                                                   CommandType.SNMP_SERVER,
                                                   sb.toString());
        cliCommands.add(command);
    }

    /**
     * Mirrors the add builder, with a no prefix and the SNMP_SERVER_NEGATE type, tied to the
     * deployed object's UUID. For example, NAT_PACKET_DISCARD gives no snmp-server enable traps
     * nat packet-discard.
     */
    static void generateDeleteTrapCli(SNMPServer deployedObject,
                                          List<CliCommand> cliCommands,
                                          SNMPTrap trapName)
    {
        StringBuilder sb = new StringBuilder();
        LOGGER.info("generateDeleteTrapCli called for " + trapName);
        sb.append("no ").append(SNMP_SERVER_ENABLE_TRAPS).append(SNMP_TRAP_STRING_IMMUTABLE_MAP.get(trapName));
        CliCommand command = CliCommand.newCommand(deployedObject.getUuid(),
                                                   CommandType.SNMP_SERVER_NEGATE,
                                                   sb.toString());
        cliCommands.add(command);
    }
}
