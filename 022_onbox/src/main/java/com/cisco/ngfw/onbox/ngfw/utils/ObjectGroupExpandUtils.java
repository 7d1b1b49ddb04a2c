package com.cisco.ngfw.onbox.ngfw.utils;

import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.onbox.models.ZoneBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class ObjectGroupExpandUtils {
    /**
     * Static helpers only; the private constructor blocks instantiation.
     */
    private ObjectGroupExpandUtils() {

    }

    /**
     * Expands and flattens the set of Network objects and Network object groups into a list.
     * The list of Networks is sorted.
     *
     * The Collection returned is a List. All Network objects in the list are unique.
     * 
     * @param nwbs a Collection of Network objects and/or Network object groups
     * @param referenceResolver a reference resolver
     * @return a List of unique Network objects in natural sort order
     */
    public static List<NetworkObject> expandAndSortNetworkObjectGroups(Collection<NetworkObjectBase> nwbs, ConfigEntityReferenceResolver referenceResolver) {
        // A null input gives an empty list rather than null, so callers can iterate at once.
        if (nwbs == null) {
            return new ArrayList<>(0);
        }

        // Keyed by UUID so an object reached several times, directly or through nested groups, is
        // kept once.
        Map<String, NetworkObject> uuidToNwoMap = new HashMap<>();
        for (NetworkObjectBase nwb : nwbs) {
            addToNetworkObjects(nwb, uuidToNwoMap, referenceResolver);
        }

        // The TreeSet sorts by the natural ordering of NetworkObject. Two objects with different
        // UUIDs that compare as equal collapse into one entry here.
        SortedSet<NetworkObject> networkObjects = new TreeSet<>(uuidToNwoMap.values());
        return new ArrayList<>(networkObjects);
    }

    private static void addToNetworkObjects(NetworkObjectBase nwb, Map<String, NetworkObject> uuidToNwoMap, ConfigEntityReferenceResolver referenceResolver) {
        // References are resolved before the type check, so a reference to a group is expanded
        // like the group itself.
        NetworkObjectBase resolvedNwb = referenceResolver.resolveReferencedEntity(nwb);

        // Resolved entities that are neither an object nor a group are dropped.
        if (resolvedNwb instanceof NetworkObject) {
            // The first occurrence of a UUID wins; later copies are ignored.
            if (!uuidToNwoMap.containsKey(resolvedNwb.getUuid())) {
                uuidToNwoMap.put(resolvedNwb.getUuid(), (NetworkObject) resolvedNwb);
            }
        } else if (resolvedNwb instanceof NetworkObjectGroup)  {
            NetworkObjectGroup nwg = (NetworkObjectGroup) resolvedNwb;
            // A group with a null member list adds nothing.
            if (nwg.getNetworkObjects() == null) {
                return;
            }
            // Members are expanded recursively, so groups nested to any depth are flattened.
            for (NetworkObjectBase member : nwg.getNetworkObjects()) {
                addToNetworkObjects(member, uuidToNwoMap, referenceResolver);
            }
        }
    }


    public static class SecurityZoneExpandResult {
        private final List<SecurityZone> securityZones;
        private final List<InterfaceBase> memberInterfaces;

        private SecurityZoneExpandResult(Collection<SecurityZone> securityZones, Collection<InterfaceBase> memberInterfaces) {
            // The sets are copied, so later changes to the caller's sets do not reach this result.
            this.securityZones = new ArrayList<>(securityZones);
            this.memberInterfaces = new ArrayList<>(memberInterfaces);
        }

        /**
         * Returns a list of the expanded SecurityZone objects.
         * It is sorted in natural sort order.
         * 
         * @return a list of Security Zone objects
         */
        public List<SecurityZone> getSecurityZones() {
            return securityZones;
        }

        /**
         * Returns a list of the InterfaceBase objects that are members of the expanded zones.
         * It is sorted in natural sort order.
         * 
         * @return a list of Interface objects.
         */
        public List<InterfaceBase> getMemberInterfaces() {
            return memberInterfaces;
        }
    }

    /**
     * Expands the set of SecurityZones 
     * The Collections returned are Lists. All SecurityZone in both lists are unique.
     * 
     * @param origZones a Collection of zone objects
     * @param referenceResolver a reference resolver - supplied with the context
     * @return a SecurityZoneExpandResult with sorted set(s) of security zones and interface objects
     */
    public static SecurityZoneExpandResult expandAndSortSecurityZones(Collection<ZoneBase> origZones, ConfigEntityReferenceResolver referenceResolver) {
        // Zones are resolved and deduplicated by UUID, and only SecurityZone instances are kept.
        SortedSet<SecurityZone> secZones = resolveSecurityZones(origZones, referenceResolver);
        SortedSet<InterfaceBase> intfs = extractInterfacesFromZones(secZones, referenceResolver);

        if (origZones != null) {
            Set<String> zoneUuids = new HashSet<>();
            for (ZoneBase zone : origZones) {
                if (zone instanceof SecurityZone) {
                    SecurityZone resolvedZone = referenceResolver.resolveReferencedEntity((SecurityZone)zone);
                    if (!zoneUuids.contains(resolvedZone.getUuid())) {
                        secZones.add(resolvedZone);
                        zoneUuids.add(resolvedZone.getUuid());
                    }
                }
            }
        }

        // Each resolved interface is added once by UUID, even when several zones share it.
        Set<String> uuids = new HashSet<>();
        for (SecurityZone zone : secZones) {
            if (zone.getInterfaces() == null) {
                continue;
            }

            for (InterfaceBase intf : zone.getInterfaces()) {
                InterfaceBase resolvedIntf =  (InterfaceBase) referenceResolver.resolveReferencedEntity(intf);
                if (!uuids.contains(resolvedIntf.getUuid())) {
                    intfs.add(resolvedIntf);
                    uuids.add(resolvedIntf.getUuid());
                }
            }
        }

        // Interfaces flagged as missing are removed from both the zones and the interface list, so
        // neither result refers to them.
        if (!intfs.isEmpty()) {
            Set<String> missingIntfUuids = getMissingInterfaceUuids(intfs); 
            if (!missingIntfUuids.isEmpty()) {
                for (SecurityZone zone : secZones) {
                    // This edits the interface list of each resolved zone in place, so the change
                    // shows in the zone objects the resolver returned.
                    removeMissingInterfaces(zone, missingIntfUuids);
                }
                // The list is rebuilt as a new TreeSet so the result stays sorted.
                intfs = intfs.stream().filter(t -> !missingIntfUuids.contains(t.getUuid())).collect(Collectors.toCollection(TreeSet::new));
            }
        }

        SecurityZoneExpandResult result = new SecurityZoneExpandResult(secZones, intfs);
        return result;
    }

    private static SortedSet<InterfaceBase> extractInterfacesFromZones(Iterable<SecurityZone> zones, ConfigEntityReferenceResolver resolver) {
        SortedSet<InterfaceBase> interfaces = new TreeSet<>();

        Set<String> uuids = new HashSet<>();
        for (SecurityZone zone : zones) {
            if (zone.getInterfaces() == null) {
                continue;
            }

            for (InterfaceBase intf : zone.getInterfaces()) {
                // The cast assumes the resolver returns an InterfaceBase for an interface
                // reference.
                InterfaceBase resolvedIntf =  (InterfaceBase) resolver.resolveReferencedEntity(intf);
                if (!uuids.contains(resolvedIntf.getUuid())) {
                    interfaces.add(resolvedIntf);
                    uuids.add(resolvedIntf.getUuid());
                }
            }
        }
        return interfaces;
    }

    private static SortedSet<SecurityZone> resolveSecurityZones(Iterable<ZoneBase> allZones, ConfigEntityReferenceResolver referenceResolver) {
        SortedSet<SecurityZone> securityZones = new TreeSet<>();

        if (allZones != null) {
            Set<String> zoneUuids = new HashSet<>();
            for (ZoneBase zone : allZones) {
                // Zones of other ZoneBase types are skipped.
                if (zone instanceof SecurityZone) {
                    SecurityZone resolvedZone = referenceResolver.resolveReferencedEntity(((SecurityZone) zone));
                    if (!zoneUuids.contains(resolvedZone.getUuid())) {
                        securityZones.add(resolvedZone);
                        zoneUuids.add(resolvedZone.getUuid());
                    }
                }
            }
        }

        return securityZones;
    }

    private static void removeMissingInterfaces(SecurityZone zone, Set<String> missingInterfacesUuids) {
        // A zone with no interface list is left unchanged.
        if (null == zone.getInterfaces()) {
            return;
        }

        // Matches are collected first and removed afterwards, because removing while streaming
        // over the same list would throw ConcurrentModificationException.
        Set<InterfaceBase> missingInterfaces = zone.getInterfaces().stream().filter(t -> missingInterfacesUuids.contains(t.getUuid())).collect(Collectors.toSet());
        zone.getInterfaces().removeAll(missingInterfaces);
    }

    private static Set<String> getMissingInterfaceUuids(Collection<InterfaceBase> allInterfaces) {
        // Returns the UUIDs of the interfaces that report isMissingInterface; an empty set means
        // nothing is removed.
        return allInterfaces.stream().filter(InterfaceBase::isMissingInterface).map(InterfaceBase::getUuid).collect(Collectors.toSet());
    }

}
