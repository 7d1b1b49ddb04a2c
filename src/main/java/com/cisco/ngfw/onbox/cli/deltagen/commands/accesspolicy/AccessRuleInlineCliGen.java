/*
 * Builds the LINA CLI lines that create or delete the per-rule object groups an access rule refers
 * to, reading everything from the one AccessRuleLinaData given at construction. The two network
 * name getters decide how each side is referenced: no networks gives null, one network gives a
 * direct "object" or "object-group" reference, and several give a per-rule inline group name.
 * isRealInlineNwgName then tells the add and remove generators which names need a group of their
 * own. Added groups are a header line at indent 0 followed by member lines at indent 1.
 */
package com.cisco.ngfw.onbox.cli.deltagen.commands.accesspolicy;

import com.cisco.ngfw.onbox.cli.deltagen.commands.NetworkObjectCli;
import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.models.ICMPv4Codes;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;
import com.cisco.ngfw.onbox.models.ICMPv4Types;
import com.cisco.ngfw.onbox.models.ICMPv6Codes;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6Types;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.ProtocolObject;
import com.cisco.ngfw.onbox.ngfw.utils.PortObjectNumberUtils;

import java.util.List;

/**
 * Generates the in-line object groups used by an access rule in LINA CLI.
 * These groups are named the following:
 *
 * src-net-group ::= |acSrcNwg-<ruleid>  (only when more than one source network)
 * dest-net-group ::= |acDestNwg-<ruleid>  (only when more than one destination network)
 * svc-group ::= |acSvcg-<ruleid>  (always)
 *
 * A single source or destination network is referenced directly as "object <name>" or
 * "object-group <name>" instead of through an in-line group.
 */
public class AccessRuleInlineCliGen {
	private static final String SPACE = " ";
	/**
	 * The two network prefixes below mark names generated here; isRealInlineNwgName relies on them
	 * to tell inline groups from direct references.
	 */
	private static final String INLINE_SRC_NWG_PREFIX = "|acSrcNwg-";
	private static final String INLINE_DEST_NWG_PREFIX = "|acDestNwg-";
	private static final String INLINA_SVCG_PREFIX = "|acSvcg-";
	/**
	 * Prepended to the name of a single member that is referenced directly instead of through an
	 * inline group.
	 */
	private static final String OBJECT_SPACE = "object ";
	private static final String OBJECT_GROUP_SPACE = "object-group ";

	/**
	 * Every name and line is recomputed from this on each call, so changes to it between calls
	 * change the output.
	 */
	private AccessRuleLinaData accessRuleLinaData = null;

	public AccessRuleInlineCliGen(AccessRuleLinaData accessRuleLinaData) {
		this.accessRuleLinaData = accessRuleLinaData;
	}

	/**
	 * Example: sources [A] with A a NetworkObject gives "object " plus A's CLI name; sources [A,
	 * G] with rule id 7 gives "|acSrcNwg-7". An empty list gives null, which isRealInlineNwgName
	 * rejects, so no group is made.
	 */
	public String getInlineSourceNetworkGroupName() {
		if (accessRuleLinaData.getSourceNetworkObjects().isEmpty()) {
			return null;
		} else if (accessRuleLinaData.getSourceNetworkObjects().size() == 1) {
			NetworkObjectBase onlyNwkRef = accessRuleLinaData.getSourceNetworkObjects().iterator().next();
			// Any member that is not a plain NetworkObject is referenced as an object-group.
			if (onlyNwkRef instanceof NetworkObject) {
				return OBJECT_SPACE + NetworkObjectCli.getLinaCliName(onlyNwkRef);
			} else {
				return OBJECT_GROUP_SPACE + NetworkObjectCli.getLinaCliName(onlyNwkRef);
			}
		} else {
			return INLINE_SRC_NWG_PREFIX + accessRuleLinaData.getAccessRule().getRuleId();
		}
	}

	/**
	 * Same three-way choice as the source side, applied to the destination networks and the
	 * destination prefix.
	 */
	public String getInlineDestinationNetworkGroupName() {
		if (accessRuleLinaData.getDestinationNetworkObjects().isEmpty()) {
			return null;
		} else if (accessRuleLinaData.getDestinationNetworkObjects().size() == 1) {
			NetworkObjectBase onlyNwkRef = accessRuleLinaData.getDestinationNetworkObjects().iterator().next();
			if (onlyNwkRef instanceof NetworkObject) {
				return OBJECT_SPACE + NetworkObjectCli.getLinaCliName(onlyNwkRef);
			} else {
				return OBJECT_GROUP_SPACE + NetworkObjectCli.getLinaCliName(onlyNwkRef);
			}
		} else {
			return INLINE_DEST_NWG_PREFIX + accessRuleLinaData.getAccessRule().getRuleId();
		}
	}

	/**
	 * True only for names built from the two inline network prefixes; null and direct "object ..."
	 * or "object-group ..." references give false, so no group is created or removed for them.
	 */
	public static boolean isRealInlineNwgName(String srcOrDestNwkName) {
		return ((srcOrDestNwkName != null) && (srcOrDestNwkName.startsWith(INLINE_SRC_NWG_PREFIX) || srcOrDestNwkName.startsWith(INLINE_DEST_NWG_PREFIX)));
	}

	/**
	 * Built from the rule id alone, since every rule gets a service group whatever its services
	 * are.
	 */
	public String getInlineServiceGroupName() {
		return INLINA_SVCG_PREFIX + accessRuleLinaData.getAccessRule().getRuleId();
	}

	/**
	 * Appends deletion lines to the caller's list, each tagged REMOVE_ACCESS_RULE: a network group
	 * only where the name getter picks an inline group, and the service group every time.
	 */
	public void generateRemoveInlineGroupLines(List<CliLine> addToCliLines) {

		String srcNwgName = getInlineSourceNetworkGroupName();
		if (isRealInlineNwgName(srcNwgName)) {
			addToCliLines.add(new CliLine(0, "no object-group network " + srcNwgName, CliLine.CommandType.REMOVE_ACCESS_RULE));
		}

		String destNwgName = getInlineDestinationNetworkGroupName();
		if (isRealInlineNwgName(destNwgName)) {
			addToCliLines.add(new CliLine(0, "no object-group network " + destNwgName, CliLine.CommandType.REMOVE_ACCESS_RULE));
		}

		addToCliLines.add(new CliLine(0, "no object-group service " + getInlineServiceGroupName(), CliLine.CommandType.REMOVE_ACCESS_RULE));
	}

	/**
	 * Appends creation lines to the caller's list in a fixed order: service group, then source
	 * group, then destination group, the network groups only when the getter returns an inline
	 * name.
	 */
	public void generateAddInlineGroupLines(List<CliLine> addToCliLines) {


		addInlineServiceGroupLines(addToCliLines);

		String srcNwgName = getInlineSourceNetworkGroupName();
		if (isRealInlineNwgName(srcNwgName)) {
			// The full member list is passed, so the inline group holds every source network of
			// the rule.
			addInlineNetworkGroupLines(srcNwgName, accessRuleLinaData.getSourceNetworkObjects(), addToCliLines);
		}
		
		String destNwgName = getInlineDestinationNetworkGroupName();
		if (isRealInlineNwgName(destNwgName)) {
			addInlineNetworkGroupLines(destNwgName, accessRuleLinaData.getDestinationNetworkObjects(), addToCliLines);
		}
	}

	//creates network inline object group ONLY IF more than 1 network to be placed into this group
	protected void addInlineNetworkGroupLines(String inlineGroupName, List<NetworkObjectBase> members, List<CliLine> addToCliLines) {
		addToCliLines.add(new CliLine(0, "object-group network " + inlineGroupName, CliLine.CommandType.ADD_ACCESS_RULE));
		// Each member becomes one indent-1 line: a plain object as "network-object object <name>",
		// anything else as "group-object <name>".
		for (NetworkObjectBase member : members) {
			if (member instanceof NetworkObject) {
				addToCliLines.add(new CliLine(1, "network-object object " + NetworkObjectCli.getLinaCliName(member), CliLine.CommandType.ADD_ACCESS_RULE));
			} else {
				//Group network object
				addToCliLines.add(new CliLine(1, "group-object " + NetworkObjectCli.getLinaCliName(member), CliLine.CommandType.ADD_ACCESS_RULE));
			}
		}
	}

	//creates service inline object group. Always created
	protected void addInlineServiceGroupLines(List<CliLine> addToCliLines) {
		addToCliLines.add(new CliLine(0, "object-group service " + getInlineServiceGroupName(), CliLine.CommandType.ADD_ACCESS_RULE));
		// A count of zero or less means the rule names no services, so the group gets the single
		// member "ip", which matches any IP protocol.
		if (accessRuleLinaData.getTotalServiceObjectCount() <= 0) {
			addToCliLines.add(new CliLine(1, "service-object ip", CliLine.CommandType.ADD_ACCESS_RULE));
		} else {
			// ICMP and protocol members are written first, then TCP port members, then UDP port
			// members.
			addIcmpAndProtocolMemberLines(addToCliLines);

			addPortRanges("tcp", accessRuleLinaData.getSourceTcpPortRanges(), accessRuleLinaData.getDestinationTcpPortRanges(), addToCliLines);

			addPortRanges("udp", accessRuleLinaData.getSourceUdpPortRanges(), accessRuleLinaData.getDestinationUdpPortRanges(), addToCliLines);

		}

	}

	/**
	 * Writes one line per ICMPv4 object, then per ICMPv6 object, then per protocol object; a null
	 * type or the ANY value leaves the bare "service-object icmp" or "service-object icmp6", which
	 * covers every type.
	 */
	protected void addIcmpAndProtocolMemberLines(List<CliLine> addToCliLines) {
		StringBuilder sb;
		for (ICMPv4PortObject icmp4 : accessRuleLinaData.getIcmpv4Objects()) {
			sb = new StringBuilder("service-object icmp");
			// The code is appended only inside the type branch, so a code without a specific type
			// is dropped; a set type with code ANY gives "service-object icmp <type>".
			if (icmp4.getIcmpv4Type() != null && (icmp4.getIcmpv4Type() != ICMPv4Types.ANY)) {
				sb.append(SPACE).append(icmp4.getIcmpv4Type().getType());
				//code is only if type is there
				if (icmp4.getIcmpv4Code() != null && (icmp4.getIcmpv4Code() != ICMPv4Codes.ANY_IPV4)) {
					sb.append(SPACE).append(icmp4.getIcmpv4Code().getCode());
				}

			}
			addToCliLines.add(new CliLine(1, sb.toString(), CliLine.CommandType.ADD_ACCESS_RULE));
		}

		for (ICMPv6PortObject icmp6 : accessRuleLinaData.getIcmpv6Objects()) {
			sb = new StringBuilder("service-object icmp6");
			if (icmp6.getIcmpv6Type() != null && (icmp6.getIcmpv6Type() != ICMPv6Types.ANY)) {
				sb.append(SPACE).append(icmp6.getIcmpv6Type().getType());
				//code is only if type is there
				if (icmp6.getIcmpv6Code() != null && (icmp6.getIcmpv6Code() != ICMPv6Codes.ANY_IPV6)) {
					sb.append(SPACE).append(icmp6.getIcmpv6Code().getCode());
				}

			}
			addToCliLines.add(new CliLine(1, sb.toString(), CliLine.CommandType.ADD_ACCESS_RULE));
		}

		for (ProtocolObject protocol : accessRuleLinaData.getProtocolObjects()) {
			// The protocol is written by its number rather than by a keyword.
			addToCliLines.add(new CliLine(1, "service-object " + protocol.getProtocol().protocolNum, CliLine.CommandType.ADD_ACCESS_RULE));
		}
	}

	/**
	 * Writes one line per source/destination pair, the cross product of the two lists; a null
	 * element leaves out that side's clause. A range whose start is not below its end is written
	 * as "eq start". Example: tcp, source 1024-2048, destination 80-80 gives "service-object tcp
	 * source range 1024 2048 destination eq 80".
	 */
	protected void addPortRanges(String protocolName, List<PortObjectNumberUtils.PortNumberRange> sourcePortRanges, List<PortObjectNumberUtils.PortNumberRange> destinationPortRanges, List<CliLine> addToCliLines) {

		for (PortObjectNumberUtils.PortNumberRange srcRange : sourcePortRanges) {
			for (PortObjectNumberUtils.PortNumberRange destRange : destinationPortRanges) {
				StringBuilder sb = new StringBuilder("service-object ").append(protocolName);
				if (srcRange != null) {
					sb.append(" source ");
					String line = (srcRange.getStartPort() >= srcRange.getEndPort())? String.format("eq %d", srcRange.getStartPort()) : String.format("range %d %d", srcRange.getStartPort(), srcRange.getEndPort());
					sb.append(line);
				}
				if (destRange != null) {
					sb.append(" destination ");
					String line = (destRange.getStartPort() >= destRange.getEndPort())? String.format("eq %d", destRange.getStartPort()) : String.format("range %d %d", destRange.getStartPort(), destRange.getEndPort());
					sb.append(line);
				}
				addToCliLines.add(new CliLine(1, sb.toString(), CliLine.CommandType.ADD_ACCESS_RULE));
			}
		}

	}
	

}
