/*
 * Turns a DHCP relay service configuration into device CLI lines for create, update and delete
 * deploys. All three entry points funnel into generateCli, which compares a committed object
 * against a deployed one, either of which may be null. Timeout lines are emitted first. Server and
 * agent lines follow, computed as set differences of wrapper objects whose equals and hashCode
 * compare only the fields that reach the CLI. Removals are appended before additions, and servers
 * before agents. Before wrapping, the deployed copy's nested network object and interface
 * references are replaced through resolveEntity.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator;

import static com.cisco.ngfw.onbox.cli.deployment.common.CommandType.ADD_INTERFACE_REFS;
import static com.cisco.ngfw.onbox.cli.deployment.common.CommandType.DELETE_OBJECT;
import static com.cisco.ngfw.onbox.cli.deployment.common.CommandType.EDIT_OBJECT;
import static com.cisco.ngfw.onbox.cli.deployment.common.CommandType.NEW_OBJECT;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.models.DHCPRelayAgent;
import com.cisco.ngfw.onbox.models.DHCPRelayServer;
import com.cisco.ngfw.onbox.models.DHCPRelayService;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DHCPRelayCliGenerator extends ConfigEntityCliGenerator<DHCPRelayService> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DHCPRelayCliGenerator.class);
    /**
     * Fragments joined into commands such as "dhcprelay timeout 60" or "ipv6 dhcprelay timeout
     * 60".
     */
    private static final String DHCP_RELAY = "dhcprelay";
    private static final String TIMEOUT = "timeout";
    private static final String IPV6 = "ipv6";

    /**
     * With no deployed object, generateCli emits both timeouts as NEW_OBJECT lines and every
     * committed server and agent as an addition.
     */
    @Override
    public List<CliCommand> generateCreateCliCommands(DHCPRelayService committedObject, DeltaGenContext context) {
        return generateCli(committedObject, null, context);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(DHCPRelayService committedObject, DHCPRelayService deployedObject, DeltaGenContext context) {
        // The deployed object goes through resolveEntity here, and its nested references are
        // resolved again inside generateCli before diffing.
        return generateCli(committedObject, resolveEntity(DHCPRelayService.class, deployedObject, context, FALSE), context);
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(DHCPRelayService deployedObject, DeltaGenContext context) {
        // With no committed object, generateCli emits "no" timeout lines and a removal for every
        // deployed server and agent.
        return generateCli(null, resolveEntity(DHCPRelayService.class, deployedObject, context, FALSE), context);
    }

    /**
     * Gives agents value equality over interface name, interface UUID and the three relay flags.
     * Sets.difference therefore treats an agent whose flag changed as one removal plus one
     * addition.
     */
    protected static class DHCPRelayAgentWrapper {
         protected DHCPRelayAgent agent;

        public DHCPRelayAgentWrapper(@NotNull DHCPRelayAgent agent) {
            this.agent = agent;
        }

        @Override
        public int hashCode() {
            // Hashes the same five fields that equals compares, so wrappers that compare equal
            // land in the same bucket.
            return Objects.hash(agent.getIntf().getName(), agent.isEnableIpv4Relay(), agent.isEnableIpv6Relay(), agent.isSetRoute(), agent.getIntf().getUuid());
        }

        @Override
        public boolean equals(Object obj) {
            if (obj != null && (obj instanceof DHCPRelayAgentWrapper)) {
                if (obj == this)
                    return true;

                DHCPRelayAgentWrapper otherObj = (DHCPRelayAgentWrapper) obj;
                return otherObj.agent.getIntf() != null && Objects.equals(otherObj.agent.getIntf().getUuid(), agent.getIntf().getUuid()) && Objects.equals(otherObj.agent.getIntf().getName(), agent.getIntf().getName()) &&
                        otherObj.agent.isEnableIpv4Relay() == agent.isEnableIpv4Relay() && otherObj.agent.isEnableIpv6Relay() == agent.isEnableIpv6Relay() && otherObj.agent.isSetRoute()== agent.isSetRoute();
            }
            return false;
        }
    }

    /**
     * Gives servers value equality over the network object's value and the interface name and
     * UUID. A server moved to another interface shows up as one removed server and one added
     * server.
     */
    protected static class DHCPRelayServerWrapper {
         protected DHCPRelayServer relayServer;

        public DHCPRelayServerWrapper(@NotNull DHCPRelayServer server) {
            this.relayServer = server;
        }

        @Override
        public int hashCode() {
            // Hashes exactly the fields equals compares.
            return Objects.hash(relayServer.getServer().getValue(), relayServer.getIntf().getName(), relayServer.getIntf().getUuid());
        }

        @Override
        public boolean equals(Object obj) {
            if (obj != null && (obj instanceof DHCPRelayServerWrapper)) {
                if (this == obj)
                    return true;

                DHCPRelayServerWrapper otherObj = (DHCPRelayServerWrapper) obj;
                return otherObj.relayServer.getIntf() != null && otherObj.relayServer.getServer() != null && Objects.equals(otherObj.relayServer.getServer().getValue(), relayServer.getServer().getValue()) && Objects.equals(otherObj.relayServer.getIntf().getUuid(), relayServer.getIntf().getUuid()) && Objects.equals(otherObj.relayServer.getIntf().getName(), relayServer.getIntf().getName());
            }
            return false;
        }
    }

    /**
     * Expects at least one of the two objects to be non-null. The null one picks the branch:
     * deployed null means create, committed null means delete, and both present means edit only
     * what changed.
     */
    private List<CliCommand>  generateCli(DHCPRelayService committedObject,
                                          DHCPRelayService deployedObject,
                                          DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();
        // For example, committed timeouts of 60 and 90 yield "dhcprelay timeout 60" and then "ipv6
        // dhcprelay timeout 90".
        if (deployedObject == null) {
             // first time deploying dhcp relay - send object creation cli
            cliCommands.add(CliCommand.newCommand(committedObject.getUuid(),
                                                  NEW_OBJECT,
                                                  String.format("%s %s %d", DHCP_RELAY, TIMEOUT, committedObject.getIpv4RelayTimeout())));
            cliCommands.add(CliCommand.newCommand(committedObject.getUuid(),
                                                  NEW_OBJECT,
                                                  String.format("%s %s %s %d", IPV6, DHCP_RELAY, TIMEOUT, committedObject.getIpv6RelayTimeout())));
        } else if (committedObject == null) {
            // cleaning up dhcp relay on FTD
             cliCommands.add(CliCommand.newCommand(deployedObject.getUuid(),
                                                   DELETE_OBJECT,
                                                   String.format("no %s %s %d", DHCP_RELAY, TIMEOUT, deployedObject.getIpv4RelayTimeout())));
            cliCommands.add(CliCommand.newCommand(deployedObject.getUuid(),
                                                  DELETE_OBJECT,
                                                  String.format("no %s %s %s %d", IPV6, DHCP_RELAY, TIMEOUT, deployedObject.getIpv6RelayTimeout())));
        } else {
            // A timeout that did not change emits no line; each changed one emits a single
            // EDIT_OBJECT line carrying the committed value.
            if (deployedObject.getIpv4RelayTimeout() != committedObject.getIpv4RelayTimeout()) {
                cliCommands.add(CliCommand.newCommand(committedObject.getUuid(),
                                                      EDIT_OBJECT,
                                                      String.format("%s %s %d", DHCP_RELAY, TIMEOUT, committedObject.getIpv4RelayTimeout())));
            }

            if (deployedObject.getIpv6RelayTimeout() != committedObject.getIpv6RelayTimeout()) {
                cliCommands.add(CliCommand.newCommand(committedObject.getUuid(),
                                                      EDIT_OBJECT,
                                                      String.format("%s %s %s %d", IPV6, DHCP_RELAY, TIMEOUT, committedObject.getIpv6RelayTimeout())));
            }
        }

        // generate clis for adding/removing agents/servers
        Set<DHCPRelayServerWrapper> committedServers = new HashSet<>(), deployedServers =new HashSet<>();
        Set<DHCPRelayAgentWrapper> committedAgents = new HashSet<>(), deployedAgents = new HashSet<>();
        // Starts empty and is overwritten first by the committed UUID and then by the deployed
        // one. On update, server and agent lines carry the deployed UUID.
        String uuid = "";
        if (committedObject != null) {
            committedObject.getServers().stream().forEach(e -> committedServers.add(new DHCPRelayServerWrapper(e)));
            committedObject.getAgents().stream().forEach(e -> committedAgents.add(new DHCPRelayAgentWrapper(e)));
            uuid = committedObject.getUuid();
        }

        if (deployedObject != null) {
            //generate clis for these because we resolved deployed copy which has resolved copies of dependent objects
            resolveDeployedCopyReferences(deployedObject, context);
            deployedObject.getServers().stream().forEach(e -> deployedServers.add(new DHCPRelayServerWrapper(e)));
            deployedObject.getAgents().stream().forEach(e -> deployedAgents.add(new DHCPRelayAgentWrapper(e)));
            uuid = deployedObject.getUuid();
        }

        //clis for removing agent/servers that have been deleted and adding new ones
        addServerCli(Sets.difference(deployedServers, committedServers), FALSE, uuid, cliCommands);
        addServerCli(Sets.difference(committedServers, deployedServers), TRUE, uuid, cliCommands);

        // Same removal-then-addition diff for agents, appended after all server lines.
        addAgentsCli(Sets.difference(deployedAgents, committedAgents), FALSE, uuid, cliCommands);
        addAgentsCli(Sets.difference(committedAgents, deployedAgents), TRUE, uuid, cliCommands);

        LOGGER.debug("dhcp relay delta cli size: {}", cliCommands.size());
        return cliCommands;
    }

    /**
     * Replaces each nested reference in the given service with the entity that resolveEntity
     * returns for it; a null service is left untouched.
     */
    private void resolveDeployedCopyReferences(DHCPRelayService entity, DeltaGenContext context) {
        if (entity == null) {
            return;
        }
        //service servers
        for (DHCPRelayServer server : entity.getServers()) {
            // we need to resolve the references because the deployed copy has older copies
            server.setServer(resolveEntity(NetworkObject.class, server.getServer(), context, FALSE));
            server.setIntf(resolveEntity(InterfaceBase.class, server.getIntf(), context, FALSE));
        }

        //service agents
        for (DHCPRelayAgent agent : entity.getAgents()) {
            // Agents hold only an interface reference, which is the one thing their wrapper reads
            // besides flags.
            agent.setIntf(resolveEntity(InterfaceBase.class, agent.getIntf(), context, FALSE));
        }
    }

    /**
     * Emits up to three lines per agent, one for each enabled flag, so an agent with all flags
     * false produces nothing. Example: removing an agent on inside with IPv4 relay and setroute
     * yields "no dhcprelay enable inside" and "no dhcprelay setroute inside".
     */
    private void addAgentsCli(Collection<DHCPRelayAgentWrapper> agents, boolean isAdd, String uuid, List<CliCommand> cliCommands) {
        for (DHCPRelayAgentWrapper wrapper : agents) {
            // Additions and removals differ only in command type and the "no " prefix; the line
            // bodies are identical.
            CommandType commandType = isAdd ? ADD_INTERFACE_REFS : CommandType.REMOVE_INTERFACE_REFS;
            String prefix = isAdd ? "" : "no ";
            if (wrapper.agent.isEnableIpv4Relay()) {
                cliCommands.add(CliCommand.newCommand(uuid, commandType, String.format("%s%s enable %s", prefix, DHCP_RELAY, wrapper.agent.getIntf().getName())));
            }

            if (wrapper.agent.isEnableIpv6Relay()) {
                cliCommands.add(CliCommand.newCommand(uuid, commandType, String.format("%s%s %s enable %s", prefix, IPV6, DHCP_RELAY, wrapper.agent.getIntf().getName())));
            }

            if (wrapper.agent.isSetRoute()) {
                cliCommands.add(CliCommand.newCommand(uuid, commandType, String.format("%s%s setroute %s", prefix, DHCP_RELAY, wrapper.agent.getIntf().getName())));
            }

        }
    }

    private void addServerCli(Collection<DHCPRelayServerWrapper> servers, boolean isAdd, String uuid, List<CliCommand> cliCommands) {
        for (DHCPRelayServerWrapper wrapper : servers) {
            // Removal lines start with "no ", so the optional IPv6 prefix lands after it, e.g. "no
            // ipv6 dhcprelay server ...".
            StringBuilder sb = isAdd ? new StringBuilder() : new StringBuilder("no ");
            // Any server whose object is not flagged IPv4 gets the ipv6 prefix, giving for example
            // "ipv6 dhcprelay server 2001:db8::1 outside".
            if (!wrapper.relayServer.getServer().getIsIPV4()) {
                sb.append(IPV6);
                sb.append(' ');
            }

            // The object value is trimmed so surrounding whitespace does not end up inside the
            // command.
            sb.append(String.format("%s server %s %s", DHCP_RELAY, wrapper.relayServer.getServer().getValue().trim(), wrapper.relayServer.getIntf().getName()));
            CommandType commandType = isAdd ? ADD_INTERFACE_REFS : CommandType.REMOVE_INTERFACE_REFS;
            cliCommands.add(CliCommand.newCommand(uuid, commandType, sb.toString()));
        }
    }
}
