package com.cisco.ngfw.onbox.cli.deployment.generator.nat;

import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ConfigEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.cli.deployment.generator.NetworkObjectCliGenerator;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.GenericPortObject;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.ObjectNatRule;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.UDPPortObject;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns object NAT rules into CLI lines placed under an "object network" header for the rule's
 * original network object. Every change is done as remove-then-add, never as an in-place edit.
 */
public class ObjectNatRuleCliGenerator extends ConfigEntityCliGenerator<ObjectNatRule> {
    private static Logger logger = LoggerFactory.getLogger(ObjectNatRuleCliGenerator.class);

    @Override
    public List<CliCommand> generateCreateCliCommands(ObjectNatRule committedObject, DeltaGenContext context) {
        return generateDeltaCliLines(ActionType.CREATE, committedObject, null, context);
    }

    @Override
    public List<CliCommand> generateUpdateCliCommands(ObjectNatRule committedObject, ObjectNatRule deployedObject,
                                                      DeltaGenContext context) {
        return generateDeltaCliLines(ActionType.EDIT, committedObject, deployedObject, context);
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(ObjectNatRule deployedObject, DeltaGenContext context) {
        return generateDeltaCliLines(ActionType.DEL, null, deployedObject, context);
    }

    /**
     * For delta object, generate the CLIs.
     * @param action -
     * @param deployingObject - object to be deployed
     * @param deployedObject - current deployed object
     * @return - CLIs.
     */
    public List<CliCommand> generateDeltaCliLines(ActionType action, ObjectNatRule deployingObject,
                                                  ObjectNatRule deployedObject, DeltaGenContext context) {
        // On edit the order is fixed: the "no" line for the deployed rule comes before the new
        // line, so the device never holds both versions of the rule for the same object.
        List<CliCommand> cliCommands = new ArrayList<>();

        boolean removeOldRule = false;
        boolean createNewRule = false;

        // A disabled rule is never on the device, so it is never removed. A disabled new rule is
        // never pushed. On edit, if both versions are disabled, the result is an empty list.
        if (action == ActionType.DEL) {
            // For delete operation, just remove the entry if it is enabled
            if (deployedObject != null && NatRuleHelper.isTrue(deployedObject.getEnabled())) {
                removeOldRule = true;
            }

        } else if (deployedObject != null) {
            /*
             * For edit operation, first delete the old object if it is enabled. Secondly, add
             * the new rule if it is enabled.
             */
            if (NatRuleHelper.isTrue(deployedObject.getEnabled())) {
                removeOldRule = true;
            }
            // On edit, deployingObject must be non-null, because it is read without a check.
            if (NatRuleHelper.isTrue(deployingObject.getEnabled())) {
                createNewRule = true;
            }

        } else {
            // For create operation, add the new rule if it is enabled
            createNewRule = NatRuleHelper.isTrue(deployingObject.getEnabled());
        }

        if (removeOldRule) {
            // remove the old rule
            cliCommands.addAll(removeOldRule(deployedObject, context));
        }
        if (createNewRule) {
            // create or update the new rule
            cliCommands.addAll(createNewRule(deployingObject, context));
        }

        return cliCommands;
    }

    /**
     * remove a legacy object nat rule.
     *
     * @param deployedObject -
     * @return list of command lines.
     */
    private List<CliCommand> removeOldRule(ObjectNatRule deployedObject, DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();
        // Resolved as deployed state (false), so the header names the object as it is on the
        // device now, not as it was committed.
        NetworkObject origNetworkDeployed = resolveEntity(NetworkObject.class,
                deployedObject.getOriginalNetwork(), context, false);

        String headerLine = generateHeaderLine(NetworkObjectCliGenerator.getLinaCliName(origNetworkDeployed));
        final CliCommand removeNatRule = CliCommand.newCommand(deployedObject.getUuid(),
                CommandType.DELETE_OBJECT_NAT_RULE, headerLine);
        cliCommands.add(removeNatRule);

        String deployedNatStr = getCliString(deployedObject, context, false);
        // The removal line is built from the deployed rule's own fields, so the "no" line matches
        // the line that was pushed before.
        cliCommands.add(removeNatRule.newSubCommand("no " + deployedNatStr));

        return cliCommands;
    }

    private List<CliCommand> createNewRule(ObjectNatRule deployingObject, DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();
        // Resolved as committed state (true), unlike removeOldRule, because this header is for the
        // version being deployed.
        NetworkObject origNetworkDeploying = resolveEntity(NetworkObject.class,
                deployingObject.getOriginalNetwork(), context, true);

        String headerLine = generateHeaderLine(NetworkObjectCliGenerator.getLinaCliName(origNetworkDeploying));
        final CliCommand headerCommand = CliCommand.newCommand(deployingObject.getUuid(),
                CommandType.NEW_OBJECT_NAT_RULE, headerLine);

        cliCommands.add(headerCommand);
        cliCommands.add(headerCommand.newSubCommand(getCliString(deployingObject, context, true)));

        return cliCommands;
    }

    private String generateHeaderLine(String objectName) {
        return "object network " + objectName;
    }

    /**
     * @param natRuleEntry - object nat rule entry.
     * @param isDeployingObj - true if this is for deploying object
     * @return line of cli command
     */
    private String getCliString(ObjectNatRule natRuleEntry, DeltaGenContext context, boolean isDeployingObj) {
        StringBuilder sb = new StringBuilder();
        sb.append("nat");

        // find the source and destination interfaces
        String origIntfName = null;
        // A null interface reference means "any"; only references that are set are resolved.
        if (natRuleEntry.getSourceInterface() != null) {
            origIntfName = resolveEntity(InterfaceBase.class,
                    natRuleEntry.getSourceInterface(), context, isDeployingObj).getName();
        }

        String mappedIntfName = null;
        if (natRuleEntry.getDestinationInterface() != null) {
            mappedIntfName = resolveEntity(InterfaceBase.class,
                    natRuleEntry.getDestinationInterface(), context, isDeployingObj).getName();
        }
        // add interfaces name. If both are null, the interface block is omitted.
        // In this case, the command applies itself to all interfaces
        NatRuleHelper.appendInterfaceBlock(sb, origIntfName, mappedIntfName);

        // static or dynamic
        String natTypeTok = NatRuleHelper.getNatTypeToken(natRuleEntry.getNatType());
        sb.append(" ").append(natTypeTok);

        // translated address objects, handle the case of interface
        NetworkObjectBase transNetwork = resolveEntity(NetworkObjectBase.class,
                natRuleEntry.getTranslatedNetwork(), context, isDeployingObj);
        boolean mappedNwFound = false;
        // Both a mapped object and the interface keyword may be set, and both are then written in
        // that order. At least one of them is required.
        if (transNetwork != null) {
            sb.append(" ").append(NetworkObjectCliGenerator.getLinaCliName(transNetwork));
            mappedNwFound = true;
        }
        if (NatRuleHelper.isTrue(natRuleEntry.getInterfaceInTranslatedNetwork())) {
            sb.append(" interface");
            if (NatRuleHelper.isTrue(natRuleEntry.getInterfaceIPv6())) {
                sb.append(" ipv6");
            }
            mappedNwFound = true;
        }
        // Without a mapped address the nat line cannot be built, so this throws and the whole
        // deployment stops instead of sending a partial command.
        if (!mappedNwFound) {
            logger.error("Invalid Object NAT rule: translatedNetwork is NULL and interfaceInTranslatedNetwork is false - {}",
                    natRuleEntry.toString());
            throw new IllegalStateException("Invalid Object NAT rule: translatedNetwork is NULL and interfaceInTranslatedNetwork is false");
        }

        // service
        appendServiceBlock(sb, natRuleEntry, context, isDeployingObj);

        NatRuleHelper.appendOtherOptions(sb, natRuleEntry);

        return sb.toString();
    }

    /**
     * Check whether port block is needed and append it if so. The generated string will be like:
     *
     *      service tcp 80 www
     *
     * @param sb  the command string builder
     * @param natRuleEntry nat rule entry
     */
    private void appendServiceBlock(StringBuilder sb, ObjectNatRule natRuleEntry, DeltaGenContext context,
                                    boolean isDeployingObj) {
        // The service block is written only when both ports are set; if only one is set, the block
        // is dropped without any error.
        if (natRuleEntry.getOriginalPort() == null || natRuleEntry.getTranslatedPort() == null) {
            // do nothing
            return;
        }

        ConfigEntity origPort = resolveEntity(GenericPortObject.class, natRuleEntry.getOriginalPort(),
                context, isDeployingObj);
        ConfigEntity transPort = resolveEntity(GenericPortObject.class, natRuleEntry.getTranslatedPort(),
                context, isDeployingObj);
        String protocol;
        String realPort;
        String mappedPort;
        if ((origPort instanceof TCPPortObject) && (transPort instanceof TCPPortObject)) {
            protocol = "tcp";
            realPort = ((TCPPortObject)origPort).getPort();
            mappedPort = ((TCPPortObject)transPort).getPort();
        } else if ((origPort instanceof UDPPortObject) && (transPort instanceof UDPPortObject)) {
            protocol = "udp";
            realPort = ((UDPPortObject)origPort).getPort();
            mappedPort = ((UDPPortObject)transPort).getPort();
        } else {
            logger.error("Unknown port-object types for ObjectNatRule: originalPort type is {}, translatedPort type is {}",
                    origPort.getClass().getName(), transPort.getClass().getName());
            throw new IllegalStateException("Unknown port-object types for ObjectNatRule");
        }

        sb.append(" service ").append(protocol).append(" ").append(realPort).append(" ").append(mappedPort);
    }
}
