/*
 * Generates the CLI for one manual NAT rule: an insert command carrying its line number, or a
 * delete command, each with optional inline service objects built from the rule's port objects. An
 * instance holds the rule, its line number, its after-auto flag and whether references resolve
 * against deploying or deployed config. The inline service names are instance state:
 * generateInlineServiceLines sets them and generateCliString reads them, so the service lines must
 * be generated before the NAT line is built. Insert emits the service objects and then the NAT
 * line; delete emits the "no nat" line and then removes the service objects.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.nat;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.commands.NetworkObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ManualNatRule;
import com.cisco.ngfw.onbox.models.NatRuleBase;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.UDPPortObject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManualNatRuleCliGenerator {

    private static Logger logger = LoggerFactory.getLogger(ManualNatRuleCliGenerator.class);

    /**
     * Rule whose fields drive every block; the constructor sets it, resolving it through the
     * runtime when the passed entry has no uuid.
     */
    private ManualNatRule natRuleEntry = null;
    private int lineNum = -1;
    private boolean afterAuto = false;
    private DeltaCliRuntime deltaCliRuntime = null;
    private boolean isDeploying = false;
    /**
     * Inline service object names for the original and translated ports; non-null only while the
     * last generateInlineServiceLines call built objects for both sides.
     */
    private String inlineOrigServiceName = null;
    private String inlineMappedServiceName = null;

    public ManualNatRuleCliGenerator(ManualNatRule natRuleEntry, int lineNum, boolean afterAuto, DeltaCliRuntime deltaCliRuntime, boolean isDeploying) {
        this.lineNum = lineNum;
        this.afterAuto = afterAuto;
        this.deltaCliRuntime = deltaCliRuntime;
        this.isDeploying = isDeploying;

        // An entry without a uuid is resolved as a reference, so the uuid used in the inline
        // service names comes from the resolved entity.
        if (natRuleEntry.getUuid() == null) {
            this.natRuleEntry = deltaCliRuntime.resolveReferencedEntity(natRuleEntry, isDeploying);
        } else {
            this.natRuleEntry = natRuleEntry;
        }
    }

    private String generateInlineOriginalServiceName() {
        // For uuid "abc" this gives "_|NatOrigSvc_abc"; the same name is rebuilt for a delete,
        // which lets the matching object be removed.
        StringBuilder sb = new StringBuilder("_|NatOrigSvc_")
            .append(natRuleEntry.getUuid());
        return sb.toString();
    }

    private String generateInlineMappedServiceName() {
        StringBuilder sb = new StringBuilder("_|NatMappedSvc_")
            .append(natRuleEntry.getUuid());
        return sb.toString();
    }

    public void generateDeleteRuleCommand(List<CliLine> cliLines) {
        // NO NAT line
        generateInlineServiceLines();
        // generateInlineServiceLines was called just above only to set the inline names, so the
        // negated string can carry the service block and the removal lines below know what to
        // remove; the line number is omitted for a negated command.
        String cliStr = generateCliString(true);
        CliLine cliLine = new CliLine(0, cliStr, CliLine.CommandType.DELETE_MANUAL_NAT_RULE);
        cliLines.add(cliLine);

        // NO object lines (if needed)
        if (inlineOrigServiceName != null) {
            // Each object is removed only after the "no nat" line that refers to it.
            CliLine svcLine = new CliLine(0, "no object service " + inlineOrigServiceName, CliLine.CommandType.DELETE_MANUAL_NAT_RULE);
            cliLines.add(svcLine);
        }
        if (inlineMappedServiceName != null) {
            CliLine svcLine = new CliLine(0, "no object service " + inlineMappedServiceName, CliLine.CommandType.DELETE_MANUAL_NAT_RULE);
            cliLines.add(svcLine);
        }
    }

    public void generateInsertRuleCommand(List<CliLine> cliLines) {
        // OBJECT lines (if needed)
        List<CliLine> inlineSvcLines = generateInlineServiceLines();
        // Null means no service block; otherwise the object definitions are placed before the NAT
        // line that names them.
        if (inlineSvcLines != null) {
            cliLines.addAll(inlineSvcLines);
        }

        // NAT line
        String cliStr = generateCliString(false);
        CliLine cliLine = new CliLine(0, cliStr, CliLine.CommandType.NEW_MANUAL_NAT_RULE);
        cliLines.add(cliLine);
    }

    /**
     * Resolves the four port references and builds one object service for the original ports and
     * one for the translated ports. Both objects and both names are kept only when each side has
     * at least one port. Otherwise both names are reset to null and null is returned, so the NAT
     * line gets no service block. For example, original destination TCP "80" and translated
     * destination TCP "8080" give four lines: two headers and two bodies.
     */
    private List<CliLine> generateInlineServiceLines()  {
        List<CliLine> origSvcLines = null;
        List<CliLine> mappedSvcLines = null;
        inlineOrigServiceName = null;

        // Is any of the original ports specified (srcPort or dstPort)?
        ConfigEntity origSrcPort = deltaCliRuntime.resolveReferencedEntity(natRuleEntry.getOriginalSourcePort(), isDeploying);
        ConfigEntity origDestPort = deltaCliRuntime.resolveReferencedEntity(natRuleEntry.getOriginalDestinationPort(), isDeploying);
        // Either port alone is enough to build the object for that side.
        if (origSrcPort != null || origDestPort != null) {
            inlineOrigServiceName = generateInlineOriginalServiceName();
            // Generate the service-object header and body
            origSvcLines = generateServiceObject(inlineOrigServiceName, origSrcPort, origDestPort);
        }

        // Generate the service-object header and body for translatedPorts as well
        inlineMappedServiceName = null;
        ConfigEntity transSrcPort = deltaCliRuntime.resolveReferencedEntity(natRuleEntry.getTranslatedSourcePort(), isDeploying);
        ConfigEntity transDestPort = deltaCliRuntime.resolveReferencedEntity(natRuleEntry.getTranslatedDestinationPort(), isDeploying);
        if (transSrcPort != null || transDestPort != null) {
            inlineMappedServiceName = generateInlineMappedServiceName();
            mappedSvcLines = generateServiceObject(inlineMappedServiceName, transSrcPort, transDestPort);
        }

        // Did we generate both service-object lines?
        if (origSvcLines != null && mappedSvcLines != null) {
            List<CliLine> cliLines = new ArrayList<>(4);
            cliLines.addAll(origSvcLines);
            cliLines.addAll(mappedSvcLines);
            return cliLines;
        } else {
            // For symmetry and safety, reset to nulls
            inlineOrigServiceName = null;
            inlineMappedServiceName = null;
            return null;
        }
    }

    /**
     * Returns a new list CliLine objects needed to represents this inline-service object.
     * If srcPort and destPort are both null, then returns a null.
     */
    private List<CliLine> generateServiceObject(String svcName, ConfigEntity srcPort, ConfigEntity destPort) {
        // The protocol is found by casting both ports to TCPPortObject and then to UDPPortObject.
        // A null casts to either type, so a lone port decides the protocol. A mix of TCP and UDP
        // ports fails both casts and ends in the exception below.
        String protocol = null;
        String srcPortStr = null;
        String destPortStr = null;

        // how many ports do we have ?
        if (srcPort == null && destPort == null) {
            return null;
        }

        // Conversion between Tcp/Udp objects and String representations are made here
        // Hack: this code assumes the class-inheritance model of the original and translated ports in
        //      the NATRule class. Either, both need to be TCPPortObjects, otherwise both need to be UDPPortObjects
        try {
            // try to cast the src/dest ports to TCP objects
            TCPPortObject tcpSrc = (TCPPortObject)(Object)srcPort;
            TCPPortObject tcpDest = (TCPPortObject)(Object)destPort;
            protocol = "tcp";
            srcPortStr = tcpSrc == null ? null : tcpSrc.getPort();
            destPortStr = tcpDest == null ? null : tcpDest.getPort();
        } catch (ClassCastException ex) {
            // ignore
        }

        // Try to cast the src/dest ports as UDPPortObjects
        if (protocol == null) {
            try {
                // try to cast the src/dest ports to UDP objects
                UDPPortObject udpSrc = (UDPPortObject)(Object)srcPort;
                UDPPortObject udpDest = (UDPPortObject)(Object)destPort;
                protocol = "udp";
                srcPortStr = udpSrc == null ? null : udpSrc.getPort();
                destPortStr = udpDest == null ? null : udpDest.getPort();
            } catch (ClassCastException ex) {
                // ignore
            }
        }

        // Reached only when the non-null ports are neither all TCP nor all UDP.
        if (protocol == null) {
            // should never happen
            logger.error("Unknown port-object types for In-line service object {}, srcPort type is {}, destPort type is {}",
                    svcName,
                    srcPort == null ? "NULL" : srcPort.getClass().getName(),
                    destPort == null ? "NULL" : destPort.getClass().getName());
            throw new IllegalStateException("Unknown port-object types for In-line service object");
        }

        // Now we generate the line: service <protocol> source <srcport> destination <dstport>
        StringBuilder sb = new StringBuilder("service ").append(protocol);
        // For example, TCP with source null and destination "80" gives "service tcp destination eq
        // 80".
        if (srcPortStr != null) {
            sb.append(" source ")
                .append(toPortValue(srcPortStr));
        }
        if (destPortStr != null) {
            sb.append(" destination ")
                .append(toPortValue(destPortStr));
        }

        // Done, create the list and return
        List<CliLine> cliLines = new ArrayList<>(2);

        // The header is at indent 0 and the body at indent 1, so the service line sits inside the
        // object service block.
        CliLine headerLine = new CliLine(0, "object service " + svcName, CliLine.CommandType.NEW_MANUAL_NAT_RULE);
        CliLine bodyLine = new CliLine(1, sb.toString());
        cliLines.add(headerLine);
        cliLines.add(bodyLine);
        return cliLines;
    }

    private String toPortValue(String valueInPortObject) {
        // The value is split on "-": "443" gives "eq 443", and "1000-2000" gives "range 1000
        // 2000".
        String[] toks = valueInPortObject.split("\\-");
        if (toks.length == 1) {
            return "eq " + toks[0];
        }
        return "range " + toks[0] + " " + toks[1];
    }

    /**
     * Returns the full line. If negate is true, then it is a delete (i.e. negated) command,
     * otherwise it is a create command
     */
    private String generateCliString(boolean isForNegate) {
        // Blocks are appended in a fixed order: optional "no", "nat", the interface block,
        // optional after-auto, the line number for inserts only, source, optional destination, the
        // optional service pair, then the other options.
        NatRuleHelper cliHelper = new NatRuleHelper(natRuleEntry, deltaCliRuntime, isDeploying);
        StringBuilder sb = new StringBuilder("");

        // NO/nat
        if (isForNegate) {
            sb.append("no ");
        }
        sb.append("nat");

        // interface block
        cliHelper.appendInterfaceBlock(sb);

        // after-auto
        if (afterAuto) {
            sb.append(" after-auto");
        }

        // line-number
        if (!isForNegate) {
            sb.append(" ").append(lineNum);
        }

        // source block
        appendSourceBlock(sb, cliHelper);

        // destination block
        if (natRuleEntry.getInterfaceInOriginalDestination() || natRuleEntry.getOriginalDestination() != null) {
            // The destination block appears only when the original destination is the interface or
            // an object; the interface is used when both are set.
            sb.append(" destination static");
            if (natRuleEntry.getInterfaceInOriginalDestination()) {
                // destination 'interface'
                sb.append(" interface");
                if (natRuleEntry.getInterfaceIPv6()) {
                    sb.append(" ipv6");
                }
            } else {
                // destination OriginalDestination
                NetworkObjectBase origDest = deltaCliRuntime.resolveReferencedEntity(natRuleEntry.getOriginalDestination(), isDeploying);
                sb.append(" ").append(NetworkObjectCli.getLinaCliName(origDest));
            }

            // translated destination
            // In this case, this field must be specified, otherwise data-corruption
            if (natRuleEntry.getTranslatedDestination() == null) {
                // Both destination forms need a translated destination, so a missing one throws
                // instead of emitting a partial line.
                logger.error("ManualNatRule: translatedDestination is null with originalDestination or interface specified, rule={}", natRuleEntry.toString());
                throw new IllegalStateException("ManualNatRule: translatedDestination is null with originalDestination or interface specified");
            }
            NetworkObjectBase transDest = deltaCliRuntime.resolveReferencedEntity(natRuleEntry.getTranslatedDestination(), isDeploying);
            sb.append(" ").append(NetworkObjectCli.getLinaCliName(transDest));
        }

        // service block
        if (inlineOrigServiceName != null && inlineMappedServiceName != null) {
            // service <origSvcName> <mappedSvcName>
            sb.append(" service ").append(inlineOrigServiceName).append(" ").append(inlineMappedServiceName);
        }

        // more options
        cliHelper.appendOtherOptions(sb);

        // Done
        return sb.toString();
    }

    /**
     * Appends " source <type> <orig>", where orig is the resolved object's CLI name or "any",
     * followed by the mapped source.
     */
    protected void appendSourceBlock(StringBuilder sb, NatRuleHelper cliHelper) {
        sb.append(" source ");
        String natTypeTok = NatRuleHelper.getNatTypeToken(natRuleEntry.getNatType());
        sb.append(natTypeTok).append(" ");
        NetworkObjectBase origSrc = deltaCliRuntime.resolveReferencedEntity(natRuleEntry.getOriginalSource(), isDeploying);
        if (origSrc != null) {
            sb.append(NetworkObjectCli.getLinaCliName(origSrc));
        } else {
            sb.append("any");
        }

        // static
        if (natRuleEntry.getNatType() == NatRuleBase.NatType.STATIC) {
            // A static rule takes exactly one mapped form: the translated object, else the
            // interface (plus "ipv6" if flagged), else "any".
            if (natRuleEntry.getTranslatedSource() != null) {
                // translated source object
                NetworkObjectBase mappedSrc = deltaCliRuntime.resolveReferencedEntity(natRuleEntry.getTranslatedSource(), isDeploying);
                sb.append(" ").append(NetworkObjectCli.getLinaCliName(mappedSrc));
            } else if (NatRuleHelper.isTrue(natRuleEntry.getInterfaceInTranslatedSource())) {
                // interface [ipv6]
                sb.append(" interface");
                if (NatRuleHelper.isTrue(natRuleEntry.getInterfaceIPv6())) {
                    sb.append(" ipv6");
                }
            } else {
                // any
                sb.append(" any");
            }
        } else {
            // dynamic
            boolean mappedSrcFound = false;
            // A dynamic rule may append both the translated object and the interface; when neither
            // is present the rule is rejected with an exception.
            if (natRuleEntry.getTranslatedSource() != null) {
                // translated source object
                NetworkObjectBase mappedSrc = deltaCliRuntime.resolveReferencedEntity(natRuleEntry.getTranslatedSource(), isDeploying);
                sb.append(" ").append(NetworkObjectCli.getLinaCliName(mappedSrc));
                mappedSrcFound = true;
            }
            if (NatRuleHelper.isTrue(natRuleEntry.getInterfaceInTranslatedSource())) {
                // interface [ipv6]
                sb.append(" interface");
                if (NatRuleHelper.isTrue(natRuleEntry.getInterfaceIPv6())) {
                    sb.append(" ipv6");
                }
                mappedSrcFound = true;
            }
            if (!mappedSrcFound) {
                logger.error("Invalid dynamic manual nat rule: translatedSource is NULL and interfaceInTranslatedSource is false: {}",
                        natRuleEntry.toString());
                throw new IllegalStateException("Invalid dynamic manual nat rule: translatedSource is NULL and interfaceInTranslatedSource is false");
            }
        }
    }
}
