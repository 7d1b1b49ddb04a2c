/*
 * Normalizes protocol and ICMP port objects into deduplicated, sorted lists. Protocol objects are
 * deduplicated on their protocol type and ordered by protocol number. ICMPv4 and ICMPv6 objects
 * are wrapped in Icmpv4TypeCode or Icmpv6TypeCode, whose equals and hashCode decide which objects
 * count as duplicates. The wrappers are collected in a HashSet, sorted by type number and then
 * code number, and unwrapped back to the original port objects.
 */
package com.cisco.ngfw.onbox.ngfw.utils;

import com.cisco.ngfw.onbox.models.ICMPv4Codes;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;
import com.cisco.ngfw.onbox.models.ICMPv4Types;
import com.cisco.ngfw.onbox.models.ICMPv6Codes;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6Types;
import com.cisco.ngfw.onbox.models.ProtocolObject;
import com.cisco.ngfw.onbox.models.ProtocolType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProtocolTypeCodeUtils {
	// utility methods to normalize the protocol objects.
	
	public static List<ProtocolObject> dedupeAndSortProtocolObjects(Collection<ProtocolObject> protocolObjects) {
		if (protocolObjects == null || protocolObjects.isEmpty()) return new ArrayList<ProtocolObject>(0);
		Set<ProtocolType> types = new HashSet<ProtocolType>(protocolObjects.size());
		List<ProtocolObject> objs = new ArrayList<ProtocolObject>(protocolObjects.size());
		for (ProtocolObject obj: protocolObjects) {
			// Only the first object seen for each protocol type is kept, following the input
			// collection's iteration order.
			if (types.contains(obj.getProtocol())) continue;
			objs.add(obj);
			types.add(obj.getProtocol());
		}
		Comparator<ProtocolObject> comp = new Comparator<ProtocolObject>() {
			@Override
			public int compare(ProtocolObject arg0, ProtocolObject arg1) {
				return arg0.getProtocol().protocolNum - arg1.getProtocol().protocolNum;
			}		
		};
		Collections.sort(objs, comp);
		return objs;
	}
	
	public static List<ICMPv4PortObject> dedupeAndSortIcmpv4Objects(Collection<ICMPv4PortObject> icmpv4Objects) {
		// Only null is short-circuited here; an empty collection goes through the normal path and
		// also yields an empty list.
		if (icmpv4Objects == null) return new ArrayList<ICMPv4PortObject>(0);
		Set<Icmpv4TypeCode> set = new HashSet<Icmpv4TypeCode>(icmpv4Objects.size());
		for (ICMPv4PortObject obj: icmpv4Objects) {
			// HashSet.add leaves an existing equal element in place, so among duplicates the first
			// one in iteration order survives.
			set.add(new Icmpv4TypeCode(obj));
		}
		List<Icmpv4TypeCode> list = new ArrayList<Icmpv4TypeCode>(set);
		Comparator<Icmpv4TypeCode> comp = new Comparator<Icmpv4TypeCode>() {
			@Override
			public int compare(Icmpv4TypeCode o1, Icmpv4TypeCode o2) {
				// Checking equals first makes the keys the set treats as duplicates compare as 0,
				// for example two ANY-type keys that have different codes.
				if (o1.equals(o2)) return 0;
				// Types are compared by reference. Within one type the code number decides the
				// order; otherwise the type number does.
				if (o1.getIcmpv4Type() == o2.getIcmpv4Type()) {
					return o1.getIcmpv4Code().getCode() - o2.getIcmpv4Code().getCode();
				} else {
					return o1.getIcmpv4Type().getType() - o2.getIcmpv4Type().getType();
				}
			}		
		};
		Collections.sort(list, comp);
		List<ICMPv4PortObject> finalList = new ArrayList<ICMPv4PortObject>(list.size());
		for (Icmpv4TypeCode item: list)  {
			// portObj holds the caller's original object, so the result contains those same
			// instances.
			finalList.add(item.portObj);
		}
		return finalList;
	}
	
	public static List<ICMPv6PortObject> dedupeAndSortIcmpv6Objects(Collection<ICMPv6PortObject> icmpv6Objects) {
		// Mirrors the ICMPv4 method, using Icmpv6TypeCode as the key.
		if (icmpv6Objects == null) return new ArrayList<ICMPv6PortObject>(0);
		Set<Icmpv6TypeCode> set = new HashSet<Icmpv6TypeCode>(icmpv6Objects.size());
		for (ICMPv6PortObject obj: icmpv6Objects) {
			set.add(new Icmpv6TypeCode(obj));
		}
		List<Icmpv6TypeCode> list = new ArrayList<Icmpv6TypeCode>(set);
		Comparator<Icmpv6TypeCode> comp = new Comparator<Icmpv6TypeCode>() {
			@Override
			public int compare(Icmpv6TypeCode o1, Icmpv6TypeCode o2) {
				if (o1.equals(o2)) return 0;
				if (o1.getIcmpv6Type() == o2.getIcmpv6Type()) {
					return o1.getIcmpv6Code().getCode() - o2.getIcmpv6Code().getCode();
				} else {
					return o1.getIcmpv6Type().getType() - o2.getIcmpv6Type().getType();
				}
			}		
		};
		Collections.sort(list, comp);
		List<ICMPv6PortObject> finalList = new ArrayList<ICMPv6PortObject>(list.size());
		for (Icmpv6TypeCode item: list)  {
			finalList.add(item.portObj);
		}
		return finalList;
	}
	
	/**
	 * Wraps one ICMPv4 object as a duplicate-detection key, reading a null type as ANY and a null
	 * code as ANY_IPV4.
	 */
	public static class Icmpv4TypeCode {
		private ICMPv4PortObject portObj = null;
		public Icmpv4TypeCode(ICMPv4PortObject obj) {
			this.portObj = obj;
		}
		public ICMPv4Types getIcmpv4Type() {
			return portObj.getIcmpv4Type() == null ? ICMPv4Types.ANY : portObj.getIcmpv4Type();
		}
		public ICMPv4Codes getIcmpv4Code() {
			return portObj.getIcmpv4Code() == null ? ICMPv4Codes.ANY_IPV4 : portObj.getIcmpv4Code();
		}
		
		/**
		 * Two keys match when their types are the same reference and either that type is ANY, in
		 * which case codes are ignored, or their codes are the same reference. Two objects with no
		 * type are therefore duplicates whatever their codes, while type T with a null code and
		 * type T with code C stay distinct unless C is ANY_IPV4.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Icmpv4TypeCode)) return false;
			Icmpv4TypeCode other = (Icmpv4TypeCode) obj;
			if (this.getIcmpv4Type() == other.getIcmpv4Type()) {
				if (this.getIcmpv4Type() == ICMPv4Types.ANY) return true;
				return (this.getIcmpv4Code() == other.getIcmpv4Code());
			}
			return false;
		}
		/**
		 * Hashing on type alone is consistent with equals, because equal keys always share a type.
		 */
		@Override
		public int hashCode() {
			return this.getIcmpv4Type().hashCode();
		}
	}
	
	/**
	 * The ICMPv6 counterpart of Icmpv4TypeCode, with ANY and ANY_IPV6 as the defaults and the same
	 * equality rule.
	 */
	public static class Icmpv6TypeCode {
		private ICMPv6PortObject portObj = null;
		public Icmpv6TypeCode(ICMPv6PortObject obj) {
			this.portObj = obj;
		}
		public ICMPv6Types getIcmpv6Type() {
			return portObj.getIcmpv6Type() == null ? ICMPv6Types.ANY : portObj.getIcmpv6Type();
		}
		public ICMPv6Codes getIcmpv6Code() {
			return portObj.getIcmpv6Code() == null ? ICMPv6Codes.ANY_IPV6 : portObj.getIcmpv6Code();
		}
		
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Icmpv6TypeCode)) return false;
			Icmpv6TypeCode other = (Icmpv6TypeCode) obj;
			if (this.getIcmpv6Type() == other.getIcmpv6Type()) {
				if (this.getIcmpv6Type() == ICMPv6Types.ANY) return true;
				return (this.getIcmpv6Code() == other.getIcmpv6Code());
			}
			return false;
		}
		@Override
		public int hashCode() {
			return this.getIcmpv6Type().hashCode();
		}
	}
}
