/*
 * Turns a manual NAT rule into device CLI commands for create, update and delete, building one
 * `nat` line plus optional in-line service objects for port translation. Each entry point first
 * calls generateInlineServiceLines, which sets the two inline service-name fields on this
 * instance, and then generateCliString, which reads those fields to decide whether to append a
 * service clause; reversing that order would render the names left by an earlier call. Update is a
 * delete of the deployed rule followed by an insert of the committed one. Interface, source,
 * destination, service and option fragments are appended in a fixed order to one StringBuilder,
 * with shared formatting from NatRuleHelper.
 */
package com.cisco.ngfw.onbox.cli.deployment.generator.nat;

import static com.cisco.ngfw.onbox.cli.deployment.generator.nat.NatRuleHelper.appendInterfaceBlock;
import static com.cisco.ngfw.onbox.cli.deployment.generator.nat.NatRuleHelper.appendOtherOptions;
import static com.cisco.ngfw.onbox.cli.deployment.generator.nat.NatRuleHelper.getNatTypeToken;
import static com.cisco.ngfw.onbox.cli.deployment.generator.nat.NatRuleHelper.isTrue;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cli.deployment.CliCommand;
import com.cisco.ngfw.onbox.cli.deployment.ContainedEntityCliGenerator;
import com.cisco.ngfw.onbox.cli.deployment.common.CommandType;
import com.cisco.ngfw.onbox.cli.deployment.generator.NetworkObjectCliGenerator;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.ManualNatRule;
import com.cisco.ngfw.onbox.models.ManualNatRuleContainer;
import com.cisco.ngfw.onbox.models.NatRuleBase;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.UDPPortObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps per-call state in two instance fields, so one instance renders one rule at a time and each
 * rule's names must be set before its line is built.
 */
@Component
public class ManualNatRuleCliGenerator
        extends ContainedEntityCliGenerator<ManualNatRule, ManualNatRuleContainer> {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(ManualNatRuleCliGenerator.class);

    /**
     * Public name of the placeholder that LINE_INDEX wraps; the insert line is built as a template
     * command carrying this key.
     */
    public static final String LINE_INDEX_KEY = "RULE_INDEX";

    /**
     * Expands to " {{RULE_INDEX}}" with its leading space; it is appended only to insert lines,
     * never to the negated delete line.
     */
    private static final String LINE_INDEX = " {{" + LINE_INDEX_KEY + "}}";

    // Non-null only if an in-line service should be defined for original ports.
    private String inlineOrigServiceName = null;

    // Non-null only if an in-line service should be defined for translated ports.
    private String inlineMappedServiceName = null;

    @Autowired
    public ManualNatRuleCliGenerator(
            ContainerEntityRepository containerEntityRepository,
            ConfigurationEntityRepository configurationEntityRepository) {
        super(containerEntityRepository, configurationEntityRepository);
    }

    @Override
    public List<CliCommand> generateCreateCliCommands(ManualNatRule committedObject,
            DeltaGenContext context) {
        return generateInsertRuleCommand(committedObject, context);
    }

    /**
     * Deletes first, then inserts: the delete call sets the inline-name fields for the deployed
     * rule, and the insert call overwrites them for the committed rule before its line is
     * rendered, so each line sees the names of its own rule version.
     */
    @Override
    public List<CliCommand> generateUpdateCliCommands(ManualNatRule committedObject,
            ManualNatRule deployedObject, DeltaGenContext context) {

        return concatCommands(generateDeleteRuleCommand(deployedObject, context),
                generateInsertRuleCommand(committedObject, context));
    }

    @Override
    public List<CliCommand> generateDeleteCliCommands(ManualNatRule deployedObject,
            DeltaGenContext context) {

        return generateDeleteRuleCommand(deployedObject, context);
    }

    private String generateInlineOriginalServiceName(ManualNatRule natRuleEntry) {
        return "_|NatOrigSvc_" + natRuleEntry.getUuid();

    }

    private String generateInlineMappedServiceName(ManualNatRule natRuleEntry) {
        return "_|NatMappedSvc_" + natRuleEntry.getUuid();
    }

    /**
     * Produces the negated nat line first and the `no object service` commands after it, so the
     * rule that names an object is removed before the object itself.
     */
    public List<CliCommand> generateDeleteRuleCommand(ManualNatRule deployedNatRule,
            DeltaGenContext context) {

        // Set inlineOrigServiceName and inlineMappedServiceName
        generateInlineServiceLines(deployedNatRule, context, false);

        List<CliCommand> cliCommands = new ArrayList<>();

        String cliStr = generateCliString(deployedNatRule, context, true);
        cliCommands.add(CliCommand.newTemplateCommand(deployedNatRule.getUuid(),
                CommandType.DELETE_MANUAL_NAT_RULE, cliStr));

        // Non-null here only when both original and translated ports were found, because
        // generateInlineServiceLines clears both names otherwise.
        if (inlineOrigServiceName != null) {
            cliCommands.add(CliCommand.newCommand(deployedNatRule.getUuid(),
                    CommandType.DELETE_MANUAL_NAT_RULE,
                    "no object service " + inlineOrigServiceName));
        }

        if (inlineMappedServiceName != null) {
            cliCommands.add(CliCommand.newCommand(deployedNatRule.getUuid(),
                    CommandType.DELETE_MANUAL_NAT_RULE,
                    "no object service " + inlineMappedServiceName));
        }

        return cliCommands;
    }

    private String getAfterAutoCliParam(ManualNatRule natRule,
            RepositoryParam param) {
        return isAfterAuto(natRule, param) ? " after-auto" : "";
    }

    /**
     * When getContainerUuid returns null, generation fails with the rule's type, name and UUID in
     * the message instead of guessing a position.
     */
    private boolean isAfterAuto(ManualNatRule committedObject,
            RepositoryParam param) {
        String containerObjectUuid = getContainerUuid(committedObject,
                ManualNatRuleContainer.class, param);
        if (Objects.isNull(containerObjectUuid)) {
            throw new IllegalStateException(String.format(
                    "No container UUID found for the %s. Name: %s UUID: %s",
                    committedObject.getClass().getSimpleName(),
                    committedObject.getName(), committedObject.getUuid()));
        }
        // True only for this one fixed container UUID; rules in any other container are rendered
        // without after-auto.
        return containerObjectUuid.equals("a47cb8f6-fe55-11e4-8e99-4bad715b45e7");
    }

    /**
     * Insert output is the two object-service definitions, when both port sides are present,
     * followed by the templated nat line, so the objects are defined before the line that names
     * them.
     */
    private List<CliCommand> generateInsertRuleCommand(ManualNatRule natRuleEntry,
            DeltaGenContext context) {
        List<CliCommand> cliCommands = new ArrayList<>();

        // Set inlineOrigServiceName and inlineMappedServiceName
        List<CliCommand> inlineSvcCommands = generateInlineServiceLines(natRuleEntry, context, true);

        if (inlineSvcCommands != null) {
            cliCommands.addAll(inlineSvcCommands);
        }

        String cliLineTemplate = generateCliString(natRuleEntry, context, false);

        cliCommands.add(CliCommand.newTemplateCommand(natRuleEntry.getUuid(),
                CommandType.NEW_MANUAL_NAT_RULE, cliLineTemplate));

        return cliCommands;
    }

    /**
     * Resolves the four port references and, per side, builds an object-service definition named
     * from the rule UUID when either port of that side resolves. It returns the combined commands
     * only when both sides produced one; if only one side or neither has ports, both name fields
     * are set back to null and null is returned, so the rule line carries no service clause.
     * isDeploying is passed straight to resolveEntity.
     */
    private List<CliCommand> generateInlineServiceLines(ManualNatRule natRuleEntry,
            DeltaGenContext context, boolean isDeploying) {
        List<CliCommand> origSvcCommands = null;
        List<CliCommand> mappedSvcCommands = null;

        // Reset before resolution so a name left from a previous rule on this shared instance
        // cannot carry over into this one.
        inlineOrigServiceName = null;
        ConfigEntity origSrcPort = resolveEntity(ConfigEntity.class,
                natRuleEntry.getOriginalSourcePort(), context, isDeploying);
        ConfigEntity origDestPort = resolveEntity(ConfigEntity.class,
                natRuleEntry.getOriginalDestinationPort(), context, isDeploying);

        // One port is enough for a side; the other may be null and is then left out of the service
        // line.
        if (origSrcPort != null || origDestPort != null) {
            inlineOrigServiceName = generateInlineOriginalServiceName(natRuleEntry);
            origSvcCommands = generateServiceObject(natRuleEntry, inlineOrigServiceName,
                    origSrcPort, origDestPort);
        }

        inlineMappedServiceName = null;
        ConfigEntity transSrcPort = resolveEntity(ConfigEntity.class,
                natRuleEntry.getTranslatedSourcePort(), context, isDeploying);
        ConfigEntity transDestPort = resolveEntity(ConfigEntity.class,
                natRuleEntry.getTranslatedDestinationPort(), context, isDeploying);

        if (transSrcPort != null || transDestPort != null) {
            inlineMappedServiceName = generateInlineMappedServiceName(natRuleEntry);
            mappedSvcCommands = generateServiceObject(natRuleEntry, inlineMappedServiceName,
                    transSrcPort, transDestPort);
        }

        if (origSvcCommands != null && mappedSvcCommands != null) {
            return concatCommands(origSvcCommands, mappedSvcCommands);
        } else {
            inlineOrigServiceName = null;
            inlineMappedServiceName = null;
        }

        return null;
    }

    // srcPort and destPort must come from original ports or mapped ports (but not mixed) in
    // a natRuleEntry
    private List<CliCommand> generateServiceObject(ManualNatRule natRuleEntry, String svcName,
            ConfigEntity srcPort, ConfigEntity destPort) {
        String protocol = null;
        // port value in TCP/UDP PortObject, could be a single value or a range separated by hyphen
        String srcPortStr = null;
        String destPortStr = null;

        // Callers in this class only invoke this with at least one port set, so this early return
        // does not fire from them.
        if (srcPort == null && destPort == null) {
            return null;
        }

        // Check if they are TCP ports
        try {
            // Casting null succeeds for any type, so a missing port never decides the protocol:
            // with a TCPPortObject source and a null destination both casts pass and the protocol
            // is tcp. protocol is set only after both casts, so a failing second cast leaves it
            // null for the UDP attempt.
            TCPPortObject tcpSrc = (TCPPortObject) srcPort;
            TCPPortObject tcpDest = (TCPPortObject) destPort;
            protocol = "tcp";
            srcPortStr = (tcpSrc == null) ? null : tcpSrc.getPort();
            destPortStr = (tcpDest == null) ? null : tcpDest.getPort();
        } catch (ClassCastException e) {
        }

        // Check if they are UDP ports
        if (protocol == null) {
            try {
                UDPPortObject udpSrc = (UDPPortObject) srcPort;
                UDPPortObject udpDest = (UDPPortObject) destPort;
                protocol = "udp";
                srcPortStr = (udpSrc == null) ? null : udpSrc.getPort();
                destPortStr = (udpDest == null) ? null : udpDest.getPort();
            } catch (ClassCastException e) {
            }
        }

        // Reached when the ports are of neither type or mix types, e.g. a TCP source with a UDP
        // destination fails both casting blocks.
        if (protocol == null) {
            LOGGER.error(
                    "Unknown port-object types for In-line service object {}, srcPort type is {}, destPort type is {}",
                    svcName, (srcPort == null ? "NULL" : srcPort.getClass().getName()),
                    (destPort == null ? "NULL" : destPort.getClass().getName()));
            throw new IllegalStateException("Unknown port-object types for In-line service object");
        }

        // Example: TCP source "1024-2048" and destination "80" give "service tcp source range 1024
        // 2048 destination eq 80".
        StringBuilder sb = new StringBuilder("service ").append(protocol);

        if (srcPortStr != null) {
            sb.append(" source ").append(toPortValue(srcPortStr));
        }
        if (destPortStr != null) {
            sb.append(" destination ").append(toPortValue(destPortStr));
        }

        CliCommand headerLine = CliCommand.newCommand(natRuleEntry.getUuid(),
                CommandType.NEW_MANUAL_NAT_RULE, "object " + "service " + svcName);

        // The service line is a sub-command of the "object service" header, so it is entered under
        // that object.
        return Arrays.asList(headerLine, headerLine.newSubCommand(sb.toString()));
    }

    // Convert a value in PortObject to the syntax in In-line service object
    // example: "w" to "eq w", "x-y" to "range x y"
    private String toPortValue(String valueInPortObject) {
        // A value with no hyphen yields one token and an eq clause; a value with more than one
        // hyphen keeps only its first two pieces.
        String[] toks = valueInPortObject.split("\\-");
        if (toks.length == 1) {
            return "eq " + toks[0];
        }
        return "range " + toks[0] + " " + toks[1];
    }

    // inlineOrigServiceName and inlineMappedServiceName must already be set for natRuleEntry.
    private String generateCliString(ManualNatRule natRuleEntry, DeltaGenContext context,
            boolean isForNegate) {
        StringBuilder sb = new StringBuilder("");

        if (isForNegate) {
            sb.append("no ");
        }
        sb.append("nat");

        // --- Interface block ----------------------------------------------
        String origIntfName = null;
        // Interface names are resolved only when set; a missing side becomes any in
        // appendInterfaceBlock, and with neither set the parenthesised block is left out. The
        // deploying flag passed to resolveEntity is the inverse of isForNegate here and in every
        // later lookup.
        if (natRuleEntry.getSourceInterface() != null) {
            origIntfName = resolveEntity(InterfaceBase.class, natRuleEntry.getSourceInterface(),
                    context, !isForNegate).getName();
        }
        String mappedIntfName = null;
        if (natRuleEntry.getDestinationInterface() != null) {
            mappedIntfName = resolveEntity(InterfaceBase.class,
                    natRuleEntry.getDestinationInterface(), context, !isForNegate).getName();
        }
        appendInterfaceBlock(sb, origIntfName, mappedIntfName);

        // after-auto precedes the index placeholder, e.g. insert text "nat (inside,outside)
        // after-auto {{RULE_INDEX}} source static A B", where A and B are the CLI names of the
        // source objects.
        sb.append(getAfterAutoCliParam(natRuleEntry, context.getParam()));
        if (!isForNegate) {
            sb.append(LINE_INDEX);
        }

        // --- Source block ----------------------------------------------
        appendSourceBlock(natRuleEntry, context, sb, isForNegate);

        // --- Destination block ----------------------------------------------
        boolean interfaceInOriginalDestination = isTrue(natRuleEntry.getInterfaceInOriginalDestination());

        // The destination block is written when the interface flag is set or an original
        // destination exists; in both cases a translated destination is required and its absence
        // throws.
        if (interfaceInOriginalDestination || natRuleEntry.getOriginalDestination() != null) {
            sb.append(" destination static");
            if (interfaceInOriginalDestination) {
                sb.append(" interface");
                if (isTrue(natRuleEntry.getInterfaceIPv6())) {
                    sb.append(" ipv6");
                }
            } else {
                NetworkObjectBase origDest = resolveEntity(NetworkObjectBase.class,
                        natRuleEntry.getOriginalDestination(), context, !isForNegate);
                sb.append(" ").append(NetworkObjectCliGenerator.getLinaCliName(origDest));
            }

            // Translated destination must be non-null
            if (natRuleEntry.getTranslatedDestination() == null) {
                LOGGER.error(
                        "ManualNatRule: translatedDestination is null with originalDestination or interface specified, rule={}",
                        natRuleEntry.toString());
                throw new IllegalStateException(
                        "ManualNatRule: translatedDestination is null with originalDestination or interface specified");
            }
            NetworkObjectBase transDest = resolveEntity(NetworkObjectBase.class,
                    natRuleEntry.getTranslatedDestination(), context, !isForNegate);

            sb.append(" ").append(NetworkObjectCliGenerator.getLinaCliName(transDest));
        }

        // --- Service block ---------------------------------------------------
        if (inlineOrigServiceName != null && inlineMappedServiceName != null) {
            // inlineOrigServiceName and inlineMappedServiceName are set properly by now
            sb.append(" service ").append(inlineOrigServiceName).append(" ")
                    .append(inlineMappedServiceName);
        }

        // --- Other options block --------------------------------------------
        appendOtherOptions(sb, natRuleEntry);

        // Delete text differs from insert text only by the leading "no " and the missing index
        // placeholder; every other fragment comes from the same rule fields.
        return sb.toString();
    }

    private void appendSourceBlock(ManualNatRule natRuleEntry, DeltaGenContext context,
            StringBuilder sb, boolean isForNegate) {
        sb.append(" source ");
        // Any nat type other than STATIC, null included, is written as dynamic and then handled by
        // the dynamic branch below.
        String natTypeTok = getNatTypeToken(natRuleEntry.getNatType());
        sb.append(natTypeTok).append(" ");

        NetworkObjectBase origSrc = resolveEntity(NetworkObjectBase.class,
                natRuleEntry.getOriginalSource(), context, !isForNegate);

        // When resolution yields null the original source is written as any.
        if (origSrc != null) {
            sb.append(NetworkObjectCliGenerator.getLinaCliName(origSrc));
        } else {
            sb.append("any");
        }

        // Static takes exactly one mapped source: an object wins over the interface flag, and with
        // neither the mapped source is any.
        if (natRuleEntry.getNatType() == NatRuleBase.NatType.STATIC) {
            if (natRuleEntry.getTranslatedSource() != null) {
                NetworkObjectBase mappedSrc = resolveEntity(NetworkObjectBase.class,
                        natRuleEntry.getTranslatedSource(), context, !isForNegate);

                sb.append(" ").append(NetworkObjectCliGenerator.getLinaCliName(mappedSrc));
            } else if (isTrue(natRuleEntry.getInterfaceInTranslatedSource())) {
                sb.append(" interface");
                if (isTrue(natRuleEntry.getInterfaceIPv6())) {
                    sb.append(" ipv6");
                }
            } else {
                sb.append(" any");
            }
        } else {
            // Dynamic nat

            boolean mappedSrcFound = false;

            // Dynamic allows an object and the interface keyword together, giving e.g. "source
            // dynamic A B interface", but requires at least one of them.
            if (natRuleEntry.getTranslatedSource() != null) {
                NetworkObjectBase mappedSrc = resolveEntity(NetworkObjectBase.class,
                        natRuleEntry.getTranslatedSource(), context, !isForNegate);

                sb.append(" ").append(NetworkObjectCliGenerator.getLinaCliName(mappedSrc));
                mappedSrcFound = true;
            }

            if (isTrue(natRuleEntry.getInterfaceInTranslatedSource())) {
                sb.append(" interface");
                if (isTrue(natRuleEntry.getInterfaceIPv6())) {
                    sb.append(" ipv6");
                }
                mappedSrcFound = true;
            }

            if (!mappedSrcFound) {
                LOGGER.error(
                        "Invalid dynamic manual nat rule: translatedSource is NULL and interfaceInTranslatedSource is false: {}",
                        natRuleEntry.toString());
                throw new IllegalStateException(
                        "Invalid dynamic manual nat rule: translatedSource is NULL and interfaceInTranslatedSource is false");
            }
        }
    }
}
