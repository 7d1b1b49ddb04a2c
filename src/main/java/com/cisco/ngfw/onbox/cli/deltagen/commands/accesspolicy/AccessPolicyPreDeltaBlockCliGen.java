package com.cisco.ngfw.onbox.cli.deltagen.commands.accesspolicy;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.cli.deltagen.utils.NetworkObjectCliUtils;
import com.cisco.ngfw.onbox.models.AccessControlRuleBase;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.ICMPv4Codes;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;
import com.cisco.ngfw.onbox.models.ICMPv4Types;
import com.cisco.ngfw.onbox.models.ICMPv6Codes;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6Types;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.models.ProtocolObject;
import com.cisco.ngfw.onbox.ngfw.utils.PortObjectNumberUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for generating a leading access rule that denies the traffic
 * matched by the negated rules of the deployed policy. The rule is built from the union of
 * the services and the source/destination networks of those rules.
 */
public class AccessPolicyPreDeltaBlockCliGen {

    private static Logger LOGGER = LoggerFactory.getLogger(AccessPolicyPreDeltaBlockCliGen.class);

    private static final String SPACE = " ";

    /**
     * These group names are used by both the add and remove paths, so both must keep using the
     * same constants.
     */
    private static final String INLINE_SRC_NWG_NAME = "|acPreDeltaSrcNwg";

    private static final String INLINE_DEST_NWG_NAME = "|acPreDeltaDestNwg";

    private static final String INLINA_SVCG_NAME = "|acPreDeltaSvcg";

    /**
     * The fixed rule id is attached through the trailing options, marking the inserted deny entry.
     */
    private static final long PRE_DELTA_BLOCK_ACE_RULE_ID = 2L;

    /** an instance of {@link AccessPolicyPreDeltaResolver} */
    private AccessPolicyPreDeltaResolver dataResolver = null;


    /**
     * an instance of this class is created to generate
     * block-all pre-delta ace line
     * @param allUuidEntriesInDeployedPolicy
     * @param deployedAccessPolicy
     * @param maxObjectCountsProduct
     * @param deltaCliRuntime
     */
    public AccessPolicyPreDeltaBlockCliGen(AccessRuleUuidEntry[] allUuidEntriesInDeployedPolicy,
                                           AccessPolicy deployedAccessPolicy, int maxObjectCountsProduct,
                                           DeltaCliRuntime deltaCliRuntime) {
        // The resolver computes the union of services and networks across the negated rules. It
        // also decides whether the object-count product exceeds the allowed maximum.
        dataResolver = new AccessPolicyPreDeltaResolver(allUuidEntriesInDeployedPolicy, deployedAccessPolicy,
                maxObjectCountsProduct, deltaCliRuntime);
    }

    /**
     * whether there are negated block rules in the deployed policy.  If so,
     * a pre-delta block access rule is to be generated
     * @return true if the pre-delta block ace line is to be generated
     */
    public boolean shouldGeneratePreDeltaAceLine() {
        // The pre-delta block is needed only when the deployed policy has at least one negated
        // block rule.
        return (dataResolver.getNumNegatedBlockRules() > 0);
    }

    public int getPreDeltaBlockAceCount() {
        // The count is always 0 or 1, since at most one pre-delta ACE is generated.
        return (shouldGeneratePreDeltaAceLine() ? 1 : 0);
    }

    public String getInlineSourceNetworkGroupName() {
        // A source group is created only when the source is not "any", has resolved members, and
        // the object-count product is within limits. A null return makes the ACE carry no source
        // network group.
        if (shouldGeneratePreDeltaAceLine() &&
            dataResolver.isAnySrcNetwork() == false &&
            dataResolver.getResolvedSrcNetworkObjects().isEmpty() == false &&
            dataResolver.isObjectCountsProductTooHigh() == false) {

            return INLINE_SRC_NWG_NAME;

        } else {
            return null;
        }
    }

    public String getInlineDestinationNetworkGroupName() {
        // Same conditions as the source side, applied to destination networks.
        if (shouldGeneratePreDeltaAceLine() &&
            dataResolver.isAnyDestNetwork() == false &&
            dataResolver.getResolvedDestNetworkObjects().isEmpty() == false &&
            dataResolver.isObjectCountsProductTooHigh() == false) {
            return INLINE_DEST_NWG_NAME;

        } else {
            return null;
        }
    }

    public String getInlineServiceGroupName() {
        // Once the pre-delta line is generated, the service group always exists, even when it only
        // holds "service-object ip".
        if (shouldGeneratePreDeltaAceLine() == false) {
            return null;
        }

        return INLINA_SVCG_NAME;
    }

    /**
     * to generate the fake pre delta pre-emptive ace rule that blocks all traffic that matches
     * any negated deployed policy's rules
     *
     * @param cliLines
     */
    public boolean appendPreDeltaCliLines(List<CliLine> cliLines) {

        // Nothing is appended when no line is needed, and false tells the caller so.
        if (shouldGeneratePreDeltaAceLine() == false) {
            return false;
        }

        // first, generate one service group object  containing all service objects(or port ranges) from all deployed negated rules
        addInlineServiceGroupLines(cliLines);


        // generate one or two optional network group objects containing all source and/or destination network objects from deployed negated rules
        String srcNwgName = getInlineSourceNetworkGroupName();
        String destNwgName = getInlineDestinationNetworkGroupName();

        // A group is emitted only for the names returned above, so the ACE never references a
        // group that was not created.
        if (srcNwgName != null) {
            addInlineNetworkGroupLines(srcNwgName, dataResolver.getResolvedSrcNetworkObjects(), cliLines);
        }

        if (destNwgName != null) {
            addInlineNetworkGroupLines(destNwgName, dataResolver.getResolvedDestNetworkObjects(), cliLines);
        }

        // wrap services and network objects(or network groups) in an ACE line
        String rawLine  = AccessRuleAceGen.generateRawAceLineWithAllResolvedFields(AccessControlRuleBase.AcRuleAction.DENY, getInlineServiceGroupName(),
                                                                                   null, srcNwgName, null, destNwgName);

        // wrap above raw ace line & a fake rule-id in the end as PRE_DELTA_BLOCK_ACE_RULE_ID

        // for the inserted fake pre-delta pre-emptive ace rule, we need to deal with many options
        String options = AccessRuleAceGen.generateTrailingOptions(PRE_DELTA_BLOCK_ACE_RULE_ID, null);
        // Options are appended only when present, so the line never ends with a stray space.
        if (options.length() > 0) {
            rawLine += SPACE + options;
        }

        // the pre-delta block ace line  is always generated to the first line of the deployed access control list
        String fullLine = AccessRuleAceGen.generateFullAddAceCommand(rawLine,1);

        // add the complete fake pre-emptive ace to the cliLines
        CliLine cliLine = new CliLine(0, fullLine, CliLine.CommandType.REMOVE_ACCESS_RULE);
        cliLines.add(cliLine);

        return true;
    }

    /**
     * to generate the lines that remove the pre-delta block ace line and its inline groups
     *
     * @param cliLines
     */
    public boolean appendPostDeltaCliLines(List<CliLine> cliLines) {
        // This mirrors the add path, so removal lines exist only if the add lines were produced.
        if (shouldGeneratePreDeltaAceLine() == false) {
            return false;
        }
        // generate 'no access-list <ACL-NAME> line 1 extended deny ...'

        //undo 'object-group service ' lines
        String inlineSvgName = this.getInlineServiceGroupName();

        //undo 'object-group network' lines
        String srcNwgName = getInlineSourceNetworkGroupName();
        String destNwgName = getInlineDestinationNetworkGroupName();

        // wrap services and network objects(or network groups) in an ACE line
        String rawLine  = AccessRuleAceGen.generateRawAceLineWithAllResolvedFields(AccessControlRuleBase.AcRuleAction.DENY, getInlineServiceGroupName(),
                                                                                   null, srcNwgName, null, destNwgName);

        String fullLine = AccessRuleAceGen.generateFullRemoveAceCommand(rawLine);

        // The ACE is removed before the object groups because it still references them. Groups are
        // then removed in reverse order of creation: destination, source, service.
        cliLines.add(new CliLine(0, fullLine, CliLine.CommandType.ADD_ACCESS_RULE));

        // last, undo all 'object-group' lines
        if (destNwgName != null) {
            cliLines.add(new CliLine(0, "no object-group network " + destNwgName,
                    CliLine.CommandType.ADD_ACCESS_RULE));
        }
        if (srcNwgName != null) {
            cliLines.add(new CliLine(0, "no object-group network " + srcNwgName,
                    CliLine.CommandType.ADD_ACCESS_RULE));
        }

        // The service group is always removed here, because it is always created whenever the
        // pre-delta line is generated.
        cliLines.add(new CliLine(0, "no object-group service " + inlineSvgName,
                CliLine.CommandType.ADD_ACCESS_RULE));

        return true;
    }

    protected void addInlineServiceGroupLines(List<CliLine> addToCliLines) {

        // first line

        addToCliLines.add(new CliLine(0, "object-group service " + getInlineServiceGroupName(),
                CliLine.CommandType.REMOVE_ACCESS_RULE));


        // service object member lines ...

        if (dataResolver.getTotalServiceObjectCount() <= 0 ||
            dataResolver.isObjectCountsProductTooHigh()) {

            // no service objects or too many object combinations: match all ip traffic
            addToCliLines.add(new CliLine(1, "service-object ip",
                    CliLine.CommandType.REMOVE_ACCESS_RULE));
            // Returning here stops the specific members being added next to the catch-all.
            return;
        }

        // add ICMPv4, ICMPv6 and protocol member lines
        addIcmpAndProtocolMemberLines(addToCliLines);

        // add TCP member lines
        addPortRanges("tcp", dataResolver.getResolvedSrcTcpPortRanges(),
                dataResolver.getResolvedDestTcpPortRanges(), addToCliLines);

        // add UDP member lines
        addPortRanges("udp",dataResolver.getResolvedSrcUdpPortRanges(),
                dataResolver.getResolvedDestUdpPortRanges(), addToCliLines);
    }

    protected void addIcmpAndProtocolMemberLines(List<CliLine> addToCliLines) {

        // first, add all ICMPv4 lines
        for (ICMPv4PortObject icmp4: dataResolver.getResolvedIcmpv4Objects()) {

            StringBuilder sb = new StringBuilder("service-object icmp");

            // An ANY or missing ICMPv4 type gives a plain "service-object icmp". A code is
            // appended only after a specific type.
            if (icmp4.getIcmpv4Type() != null &&
                icmp4.getIcmpv4Type() != ICMPv4Types.ANY) {

                sb.append(SPACE).append(icmp4.getIcmpv4Type().getType());

                if (icmp4.getIcmpv4Code() != null &&
                    icmp4.getIcmpv4Code() != ICMPv4Codes.ANY_IPV4) {

                    sb.append(SPACE).append(icmp4.getIcmpv4Code().getCode());
                }
            }

            addToCliLines.add(new CliLine(1, sb.toString(), CliLine.CommandType.REMOVE_ACCESS_RULE));
        }

        // second, add all ICMPv6 lines
        for (ICMPv6PortObject icmp6: dataResolver.getResolvedIcmpv6Objects()) {

            StringBuilder sb = new StringBuilder("service-object icmp6");

            // Same rule as ICMPv4, with ANY and ANY_IPV6 meaning the type and code are left out.
            if (icmp6.getIcmpv6Type() != null &&
                    icmp6.getIcmpv6Type() != ICMPv6Types.ANY) {

                sb.append(SPACE).append(icmp6.getIcmpv6Type().getType());

                if (icmp6.getIcmpv6Code() != null &&
                        icmp6.getIcmpv6Code() != ICMPv6Codes.ANY_IPV6) {

                    sb.append(SPACE).append(icmp6.getIcmpv6Code().getCode());
                }
            }

            addToCliLines.add(new CliLine(1, sb.toString(), CliLine.CommandType.REMOVE_ACCESS_RULE));
        }

        // third, add all protocol lines
        for (ProtocolObject protocol: dataResolver.getResolvedProtocolObjects()) {

            // Protocols are written by number, not by name.
            addToCliLines.add(new CliLine(1, "service-object " + protocol.getProtocol().protocolNum,
                    CliLine.CommandType.REMOVE_ACCESS_RULE));
        }
    }

    protected void addPortRanges(String protocolName, List<PortObjectNumberUtils.PortNumberRange> sourcePortRanges,
                                 List<PortObjectNumberUtils.PortNumberRange> destinationPortRanges,
                                 List<CliLine> addToCliLines) {

        // Every source range is paired with every destination range. Two source and three
        // destination ranges give six member lines. If either list is empty, no line is written
        // for this protocol.
        for (PortObjectNumberUtils.PortNumberRange srcRange : sourcePortRanges) {

            for (PortObjectNumberUtils.PortNumberRange destRange : destinationPortRanges) {

                StringBuilder sb = new StringBuilder("service-object ").append(protocolName);

                // A null range leaves out that side's qualifier, so a pair of nulls gives a bare
                // "service-object tcp".
                if (srcRange != null) {
                    sb.append(" source ");

                    //eg. 'source eq xyz' or 'source range <xyz> <pqr>'
                    String line = (srcRange.getStartPort() >= srcRange.getEndPort()) ?
                            String.format("eq %d", srcRange.getStartPort()) : String.format("range %d %d", srcRange.getStartPort(), srcRange.getEndPort());
                    sb.append(line);
                }

                if (destRange != null) {
                    sb.append(" destination ");

                    //eg. 'destination eq xyz' or 'destination range <xyz> <pqr>'
                    String line = (destRange.getStartPort() >= destRange.getEndPort()) ?
                            String.format("eq %d", destRange.getStartPort()) : String.format("range %d %d", destRange.getStartPort(), destRange.getEndPort());
                    sb.append(line);
                }

                addToCliLines.add(new CliLine(1, sb.toString(),
                        CliLine.CommandType.REMOVE_ACCESS_RULE));

            } // for (PortNumberRange destRange : destinationPortRanges)

        } // for (PortNumberRange srcRange : sourcePortRanges)
    }

    protected void addInlineNetworkGroupLines(String inlineGroupName,
                                              List<NetworkObject> members,
                                              List<CliLine> addToCliLines) {

        // first line

        addToCliLines.add(new CliLine(0, "object-group network " + inlineGroupName,
                CliLine.CommandType.REMOVE_ACCESS_RULE));

        // member lines
        for (NetworkObject member : members) {
            if (member.getSubType() == NetworkObjectType.HOST) {

                addToCliLines.add(new CliLine(1, "network-object host " + member.getValue(),
                        CliLine.CommandType.REMOVE_ACCESS_RULE));

            } else if (member.getSubType() == NetworkObjectType.NETWORK){
                // handle network object sub-type

                String val = NetworkObjectCliUtils.convertSubnetValueToDecimalNotation(member.getValue()); // so that the value is in form of "203.0.113.33 255.255.255.192"

                addToCliLines.add(new CliLine(1, "network-object " + val,
                        CliLine.CommandType.REMOVE_ACCESS_RULE));

            } else {

                // Members of any other sub-type are logged and skipped, so the group can have
                // fewer members than the resolved list.
                LOGGER.error("Un-supported inline NetworkObject sub-type " + member.getSubType() +
                        ", name is " + member.getName());
            }
        }
    }

}
