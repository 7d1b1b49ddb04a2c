/*
 * Flattens a collection of port objects and possibly nested port object groups into five sorted,
 * duplicate-free lists of leaf objects, one each for ICMPv4, ICMPv6, protocol, TCP and UDP
 * objects. expandAndSortPortObjectGroups walks the input, and addToPortObjects resolves each entry
 * through the supplied resolver, recursing into groups and collecting leaves in a map keyed by
 * UUID. The public method then sorts the map's values into one set per type and copies each set
 * into a PortGroupExpandResult.
 */
package com.cisco.ngfw.onbox.ngfw.utils;

import com.cisco.ngfw.onbox.models.GenericPortObject;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.models.PortObjectGroup;
import com.cisco.ngfw.onbox.models.ProtocolObject;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.UDPPortObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class PortGroupExpandUtils {

	// expand the port objects inside of the port object group.
	// expand can be considered as the equivalent of group membership
	// lookup.
	// an object group can itself contain groups, so this method will
	// find all the leaf nodes in this group scenario.
	public static PortGroupExpandResult expandAndSortPortObjectGroups(Collection<PortObjectBase> pobs, 
			ConfigEntityReferenceResolver referenceResolver) {
		// A null input is treated as empty, so the result then holds five empty lists rather than
		// nulls.
		if (pobs == null) pobs = new ArrayList<PortObjectBase>(0);
		PortGroupExpandResult result = new PortGroupExpandResult();
		
		// Keying by UUID keeps a leaf only once, even when it is reached through several groups or
		// is listed both directly and through a group.
		Map<String, GenericPortObject> uuidToPortMap = new HashMap<String, GenericPortObject>();
		for (PortObjectBase pob: pobs) {
			addToPortObjects(pob, uuidToPortMap, referenceResolver);
		}
		
		// Each TreeSet orders its bucket by the element type's natural ordering and drops any
		// element that compares equal to one already added.
		SortedSet<ICMPv4PortObject> icmpv4s = new TreeSet<ICMPv4PortObject>();
		SortedSet<ICMPv6PortObject> icmpv6s = new TreeSet<ICMPv6PortObject>();
		SortedSet<ProtocolObject> protocols = new TreeSet<ProtocolObject>();
		SortedSet<TCPPortObject> tcps = new TreeSet<TCPPortObject>();
		SortedSet<UDPPortObject> udps = new TreeSet<UDPPortObject>();
		// A leaf of any other GenericPortObject subtype matches none of these branches and is left
		// out of the result.
		for (GenericPortObject obj: uuidToPortMap.values()) {
			if (obj instanceof ICMPv4PortObject) {
				icmpv4s.add((ICMPv4PortObject) obj);
			} else if (obj instanceof ICMPv6PortObject) {
				icmpv6s.add((ICMPv6PortObject) obj);
			} else if (obj instanceof ProtocolObject) {
				protocols.add((ProtocolObject) obj);
			} else if (obj instanceof TCPPortObject) {
				tcps.add((TCPPortObject) obj);
			} else if (obj instanceof UDPPortObject) {
				udps.add((UDPPortObject) obj);
			}
		}
		
		result.icmpv4Objects  = new ArrayList<ICMPv4PortObject>(icmpv4s);
		result.icmpv6Objects  = new ArrayList<ICMPv6PortObject>(icmpv6s);
		result.protocolObjects = new ArrayList<ProtocolObject>(protocols);
		result.tcpPortObjects = new ArrayList<TCPPortObject>(tcps);
		result.udpPortObjects = new ArrayList<UDPPortObject>(udps);
		
		return result;
	}
	
	private static void addToPortObjects(PortObjectBase pob, Map<String, GenericPortObject> uuidToPortMap, 
			ConfigEntityReferenceResolver referenceResolver) {
		// Resolving first replaces a reference with the entity it points at before its kind is
		// tested; anything that is neither a leaf nor a group is ignored.
		PortObjectBase resolvedPob = referenceResolver.resolveReferencedEntity(pob);
		if (resolvedPob instanceof GenericPortObject) {
			// The first object seen for a UUID wins, and later objects with the same UUID are
			// skipped.
			if (!uuidToPortMap.containsKey(resolvedPob.getUuid())) {
				uuidToPortMap.put(resolvedPob.getUuid(), (GenericPortObject) resolvedPob);
			}
		} else if (resolvedPob instanceof PortObjectGroup) {
			PortObjectGroup group = (PortObjectGroup) resolvedPob;
			// A group whose member list is null contributes nothing.
			if (group.getPortObjects() == null) return;
			for (PortObjectBase member: group.getPortObjects()) {
				addToPortObjects(member, uuidToPortMap, referenceResolver);
			}
		}
	}
	
	/**
	 * Each of the five fields stays null until expandAndSortPortObjectGroups assigns it, and
	 * afterwards all five are non-null, though possibly empty.
	 */
	public static class PortGroupExpandResult {
		private List<ICMPv4PortObject> icmpv4Objects = null;
		private List<ICMPv6PortObject> icmpv6Objects = null;
		private List<ProtocolObject> protocolObjects = null;
		private List<TCPPortObject> tcpPortObjects = null;
		private List<UDPPortObject> udpPortObjects = null;
		public List<ICMPv4PortObject> getIcmpv4Objects() {
			return icmpv4Objects;
		}
		public List<ICMPv6PortObject> getIcmpv6Objects() {
			return icmpv6Objects;
		}
		public List<ProtocolObject> getProtocolObjects() {
			return protocolObjects;
		}
		public List<TCPPortObject> getTcpPortObjects() {
			return tcpPortObjects;
		}
		public List<UDPPortObject> getUdpPortObjects() {
			return udpPortObjects;
		}
	}
}
