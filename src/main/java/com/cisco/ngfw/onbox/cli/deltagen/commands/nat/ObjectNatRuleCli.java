/*
 * Emits the delta CLI for one object NAT rule, which the device keeps under an "object network
 * <name>" header for the rule's original network. A change becomes a "no nat ..." line under the
 * deployed network's header, followed by a "nat ..." line under the deploying network's header.
 * The enabled flags decide which of the two halves appear, and a disabled rule produces no lines
 * at all. Each header goes at indent 0 tagged with a command type, and the rule body goes at
 * indent 1. getCliString builds the command text with NatRuleHelper.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.nat;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.GenericDeployingObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.commands.NetworkObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.ObjectNatRule;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.UDPPortObject;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectNatRuleCli extends GenericDeployingObjectCli<ObjectNatRule> {
    private static Logger logger = LoggerFactory.getLogger(ObjectNatRuleCli.class);

    @Override
    public void generateDeltaCliLines(DeltaCliRuntime deltaCliRuntime) {
        // Enabled to disabled only removes, disabled to enabled only creates, and a rule disabled
        // on both sides emits nothing.
        boolean removeOldRule = false;
        boolean createNewRule = false;

        if (deployingAction == ActionType.DEL || deployingAction == ActionType.DEL_CONTAINED) {
            // The NAT rule has been deleted, just remove the old one if needed
            if (deployedObject != null && NatRuleHelper.isTrue(deployedObject.getEnabled())) {
                removeOldRule = true;
            }
        } else if (deployedObject != null) {
            // Updating existing NAT rule; if inactive no need to update
            if (NatRuleHelper.isTrue(deployedObject.getEnabled())) {
                removeOldRule = true;
            }
            if (NatRuleHelper.isTrue(deployingObject.getEnabled())) {
                createNewRule = true;
            }
        } else {
            // This must be a newly added rule
            createNewRule = NatRuleHelper.isTrue(deployingObject.getEnabled());
        }

        // Removal lines are appended before creation lines, so the old command is withdrawn ahead
        // of its replacement in the output.
        if (removeOldRule) {
            removeOldRule(deltaCliRuntime);
        }
        if (createNewRule) {
            createNewRule(deltaCliRuntime);
        }
    }

    private void removeOldRule(DeltaCliRuntime deltaCliRuntime) {
        //get the network based on which created this rule
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        // Resolving with false uses the deployed configuration, so the header and the "no" line
        // match the rule as it is currently deployed.
        NetworkObject origNetworkDeployed = deltaCliRuntime.resolveReferencedEntity(
                deployedObject.getOriginalNetwork(), false);
        String headerLine = generateHeaderLine(NetworkObjectCli.
                getLinaCliName(origNetworkDeployed));
        CliLine header = new CliLine(0, headerLine, CliLine.CommandType.DELETE_OBJECT_NAT_RULE);
        cliLines.add(header);
        String deployedNatStr = getCliString(deployedObject, false, deltaCliRuntime);
        // The full deployed command is negated with a "no" prefix, because the entry is removed by
        // repeating its whole text.
        cliLines.add(new CliLine(1, "no " + deployedNatStr));
    }

    private void createNewRule(DeltaCliRuntime deltaCliRuntime) {
        List<CliLine> cliLines = deltaCliRuntime.getCliLines();
        // Resolving with true names the network from the deploying configuration, which may differ
        // from the deployed one when the rule moved.
        NetworkObject origNetworkDeploying = deltaCliRuntime.resolveReferencedEntity(
                deployingObject.getOriginalNetwork(), true);
        String headerLine = generateHeaderLine(NetworkObjectCli.
                getLinaCliName(origNetworkDeploying));
        CliLine header = new CliLine(0, headerLine, CliLine.CommandType.NEW_OBJECT_NAT_RULE);
        cliLines.add(header);
        String deployingNatStr = getCliString(deployingObject, true, deltaCliRuntime);
        cliLines.add(new CliLine(1, deployingNatStr));
    }

    protected String generateHeaderLine(String objectName)  {
        StringBuilder sb = new StringBuilder();
        sb.append("object network ").append(objectName);
        return sb.toString();
    }

    protected String getCliString(ObjectNatRule natRuleEntry, boolean isDeployingObj,
            DeltaCliRuntime deltaCliRuntime) {
        NatRuleHelper cliHelper = new NatRuleHelper(natRuleEntry, deltaCliRuntime, isDeployingObj);
        StringBuilder sb = new StringBuilder();

        sb.append("nat");
        cliHelper.appendInterfaceBlock(sb);
        // Only STATIC produces "static"; every other type produces "dynamic".
        String natTypeTok = NatRuleHelper.getNatTypeToken(natRuleEntry.getNatType());
        sb.append(" ").append(natTypeTok);

        // Add the mapped network object if one is referenced, and/or
        // add "interface" or "interface ipv6" if the rule translates to the interface.
        NetworkObjectBase transNetwork = deltaCliRuntime.resolveReferencedEntity(
                natRuleEntry.getTranslatedNetwork(), isDeployingObj);
        // At least one mapped target must be written. Both may appear: translated object OBJ plus
        // the interface flag with IPv6 gives " OBJ interface ipv6".
        boolean mappedNwFound = false;
        if (transNetwork != null) {
            sb.append(" ").append(NetworkObjectCli.getLinaCliName(transNetwork));
            mappedNwFound = true;
        }
        // The IPv6 flag is read only when the interface flag is true.
        if (NatRuleHelper.isTrue(natRuleEntry.getInterfaceInTranslatedNetwork())) {
            sb.append(" interface");
            if (NatRuleHelper.isTrue(natRuleEntry.getInterfaceIPv6())) {
                sb.append(" ipv6");
            }
            mappedNwFound = true;
        }
        // A rule with neither target cannot form a valid command, so it fails with
        // IllegalStateException instead of emitting a partial line.
        if (!mappedNwFound) {
            logger.error("Invalid Object NAT rule: translatedNetwork is NULL and interfaceInTranslatedNetwork is false - {}",
                         natRuleEntry.toString());
            throw new IllegalStateException("Invalid Object NAT rule: translatedNetwork is NULL" +
                                            " and interfaceInTranslatedNetwork is false");
        }
        // The service block comes before the option keywords. A full result looks like "nat
        // (inside,outside) static OBJ service tcp 80 8080 dns".
        appendServiceBlock(sb, natRuleEntry, isDeployingObj, deltaCliRuntime);
        cliHelper.appendOtherOptions(sb);
       return sb.toString();
    }

    private void appendServiceBlock(StringBuilder sb, ObjectNatRule natRuleEntry,
            boolean isDeployingObj, DeltaCliRuntime deltaCliRuntime) {
        // The service clause needs both ports, and if either is null the clause is omitted without
        // any error.
        if (natRuleEntry.getOriginalPort() == null || natRuleEntry.getTranslatedPort() == null) {
            return;
        }
        String protocol = null, realPort = null, mappedPort = null;
        ConfigEntity origPort = deltaCliRuntime.resolveReferencedEntity(natRuleEntry.getOriginalPort(),
                isDeployingObj);
        ConfigEntity transPort = deltaCliRuntime.resolveReferencedEntity(natRuleEntry.getTranslatedPort(),
                isDeployingObj);
        // Both ports must share a protocol. A mixed pair is logged and fails the rule, rather than
        // emitting it without the service clause.
        if (origPort instanceof TCPPortObject && transPort instanceof TCPPortObject) {
            protocol = "tcp";
            realPort = ((TCPPortObject)origPort).getPort();
            mappedPort = ((TCPPortObject)transPort).getPort();
        } else if (origPort instanceof UDPPortObject && transPort instanceof UDPPortObject) {
            protocol = "udp";
            realPort = ((UDPPortObject)origPort).getPort();
            mappedPort = ((UDPPortObject)transPort).getPort();

        } else {
            logger.error("Unknown port-object types for ObjectNatRule: originalPort type is {}, translatedPort type is {}",
                    origPort.getClass().getName(), transPort.getClass().getName());
            throw new IllegalStateException("Unknown port-object types for ObjectNatRule");
        }
        // The clause has the form " service <protocol> <original port> <translated port>".
        sb.append(" service ").append(protocol).append(" ").append(realPort).append(" ").append(mappedPort);
    }
}
