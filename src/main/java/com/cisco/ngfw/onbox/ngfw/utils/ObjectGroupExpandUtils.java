/*
 * Flattens network-object groups, port-object groups and security zones into sorted, de-duplicated
 * lists of their concrete members. Each entry first passes through an ObjectReferenceResolver, so
 * a reference is replaced by the object it names before its type is tested. Groups are walked
 * recursively, and the leaves are gathered in a map keyed by UUID, where the first instance seen
 * wins. The gathered values are copied into TreeSets, which sort them by natural ordering, and
 * then into ArrayLists for the caller. The overloads that take a ConfigEntityReferenceResolver
 * adapt it and delegate to the ObjectReferenceResolver versions.
 */
package com.cisco.ngfw.onbox.ngfw.utils;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.GenericPortObject;
import com.cisco.ngfw.onbox.models.ICMPv4PortObject;
import com.cisco.ngfw.onbox.models.ICMPv6PortObject;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.models.PortObjectGroup;
import com.cisco.ngfw.onbox.models.ProtocolObject;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.UDPPortObject;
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

public class ObjectGroupExpandUtils {

    /** Resolves a referenced entity to the actual object it refers to. */
    public interface ObjectReferenceResolver {
        /**
         * Implementations take a model entity and return the entity to use in its place; the
         * callers here test the returned object's runtime type to decide whether it is a leaf, a
         * group or skipped.
         */
        public <T extends IdEntity> T resolveReferencedEntity (T origObj);
    }

    /** Resolves through the given entity resolver; objects that are no config entities stay as they are. */
    private static ObjectReferenceResolver asObjectReferenceResolver(ConfigEntityReferenceResolver referenceResolver) {
        // Anything that is not a ConfigEntity, including null, is returned unchanged, so only
        // config entities reach the wrapped resolver.
        return new ObjectReferenceResolver() {
            @Override
            public <T extends IdEntity> T resolveReferencedEntity(T origObj) {
                return origObj instanceof ConfigEntity ? (T) referenceResolver.resolveReferencedEntity((ConfigEntity) origObj) : origObj;
            }
        };
    }

    public static List<NetworkObject> expandAndSortNetworkObjectGroups(Collection<NetworkObjectBase> nwbs, ConfigEntityReferenceResolver referenceResolver) {
        return expandAndSortNetworkObjectGroups(nwbs, asObjectReferenceResolver(referenceResolver));
    }

    public static SecurityZoneExpandResult expandAndSortSecurityZones(Collection<ZoneBase> origZones, ConfigEntityReferenceResolver referenceResolver) {
        return expandAndSortSecurityZones(origZones, asObjectReferenceResolver(referenceResolver));
    }
    
    /**
     * A null collection yields an empty list. Example: given [group G holding A and B, then A
     * again], the walk adds A and B from G, the second A is ignored because its UUID is already
     * present, and the result is A and B in natural order.
     */
    public static List<NetworkObject> expandAndSortNetworkObjectGroups(Collection<NetworkObjectBase> nwbs, ObjectReferenceResolver refResolver) {
        
        if ( nwbs == null )
            return(new ArrayList<NetworkObject> (0));
            
        // Accumulate network objects in a hash map and detect duplicates, then
        // copy to a sorted set to sort, then finally return objects in a list.
               
        Map<String, NetworkObject> uuidToNwoMap = new HashMap<String, NetworkObject> ();
        for (NetworkObjectBase nwb : nwbs) {
            addToNetworkObjects(nwb, uuidToNwoMap, refResolver);
        }
        
        // TreeSet orders by compareTo, so NetworkObject must be Comparable, and two objects that
        // compare equal keep only one entry even if their UUIDs differ.
        SortedSet<NetworkObject> networkObjects = new TreeSet<NetworkObject> ();
        for (NetworkObject nwo : uuidToNwoMap.values()) {
            networkObjects.add(nwo);
        }

        return(new ArrayList<NetworkObject> (networkObjects));
    }
    
    private static void addToNetworkObjects(NetworkObjectBase nwb, Map<String, NetworkObject> uuidToNwoMap, ObjectReferenceResolver refResolver) {

        // Resolving comes before the type test so that a reference is judged by the object it
        // points to; a null after resolving matches neither branch and adds nothing.
        nwb = refResolver.resolveReferencedEntity(nwb);
        if ( nwb instanceof NetworkObject ) {
            // Keeps the first instance found for a UUID; later objects with the same UUID are
            // dropped even if they are different instances.
            if ( !uuidToNwoMap.containsKey(nwb.getUuid()) )
                uuidToNwoMap.put(nwb.getUuid(), (NetworkObject) nwb);
        }
        else if ( nwb instanceof NetworkObjectGroup) {
            NetworkObjectGroup nwg = (NetworkObjectGroup) nwb;
            // A group with no member list contributes nothing instead of failing in the loop
            // below.
            if ( nwg.getNetworkObjects() == null )
                return;
            // Members may themselves be groups, and each one is resolved and expanded by the
            // recursive call, so nesting of any depth flattens into the same map.
            for (NetworkObjectBase member : nwg.getNetworkObjects() ) {
                addToNetworkObjects(member, uuidToNwoMap, refResolver);
            }
        }
    }
    
    /**
     * Holds the five typed port lists built by expandAndSortPortObjectGroups, which assigns the
     * private fields directly; an instance created any other way returns null from every getter.
     */
    public static class PortGroupExpandResult {
            
            private List<ICMPv4PortObject> icmpv4Objects = null;
            private List<ICMPv6PortObject> icmpv6Objects = null;
            private List<ProtocolObject>   protocolObjects = null;
            private List<TCPPortObject>    tcpPortObjects = null;
            private List<UDPPortObject>    udpPortObjects = null;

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
    
    /**
     * Unlike the network version, a null input becomes an empty list, so the caller still gets a
     * result whose five lists are all empty rather than null.
     */
    public static PortGroupExpandResult expandAndSortPortObjectGroups(Collection<PortObjectBase> pobs, ObjectReferenceResolver refResolver) {
        
        if ( pobs == null )
            pobs = (new ArrayList<PortObjectBase> (0));

        PortGroupExpandResult result = new PortGroupExpandResult();

        // Accumulate port objects in a hash map and detect duplicates, then
        // copy to separate sorted sets by type to sort, then finally return objects in type lists.
               
        Map<String, GenericPortObject> uuidToPortMap = new HashMap<String, GenericPortObject> ();
        for (PortObjectBase pob : pobs) {
            addToPortObjects(pob, uuidToPortMap, refResolver);
        }
        
        SortedSet<ICMPv4PortObject> icmpv4s = new TreeSet<ICMPv4PortObject> ();
        SortedSet<ICMPv6PortObject> icmpv6s = new TreeSet<ICMPv6PortObject> ();
        SortedSet<ProtocolObject>   protocols = new TreeSet<ProtocolObject> ();
        SortedSet<TCPPortObject>    tcps = new TreeSet<TCPPortObject> ();
        SortedSet<UDPPortObject>    udps = new TreeSet<UDPPortObject> ();

        // The else-if chain puts each object into the first type it matches; a GenericPortObject
        // of none of these five types is left out of every list.
        for (GenericPortObject obj : uuidToPortMap.values()) {
            if ( obj instanceof ICMPv4PortObject ) {
                icmpv4s.add((ICMPv4PortObject) obj);
            }
            else if (obj instanceof ICMPv6PortObject) {
                icmpv6s.add((ICMPv6PortObject) obj);
            }
            else if (obj instanceof ProtocolObject) {
                protocols.add((ProtocolObject) obj);
            }
            else if (obj instanceof TCPPortObject) {
                tcps.add((TCPPortObject) obj);
            }
            else if (obj instanceof UDPPortObject) {
                udps.add((UDPPortObject) obj);
            }
        }

        result.icmpv4Objects = new ArrayList<ICMPv4PortObject> (icmpv4s);
        result.icmpv6Objects = new ArrayList<ICMPv6PortObject> (icmpv6s);
        result.protocolObjects = new ArrayList<ProtocolObject> (protocols);
        result.tcpPortObjects = new ArrayList<TCPPortObject> (tcps);
        result.udpPortObjects = new ArrayList<UDPPortObject> (udps);

        return(result);
    }
    
    private static void addToPortObjects(PortObjectBase pob, Map<String, GenericPortObject> uuidToPortMap, ObjectReferenceResolver refResolver) {

        pob = refResolver.resolveReferencedEntity(pob);
        if ( pob instanceof GenericPortObject ) {
            if ( !uuidToPortMap.containsKey(pob.getUuid()) )
                uuidToPortMap.put(pob.getUuid(), (GenericPortObject) pob);
        }
        else if ( pob instanceof PortObjectGroup) {
            PortObjectGroup nwg = (PortObjectGroup) pob;
            if ( nwg.getPortObjects() == null )
                return;
            // Nested port groups are flattened recursively with the same first-wins UUID rule; a
            // group whose member list is null adds nothing.
            for (PortObjectBase member : nwg.getPortObjects() ) {
                addToPortObjects(member, uuidToPortMap, refResolver);
            }
        }
    }

    /**
     * Filled only by expandAndSortSecurityZones; on an instance created elsewhere both getters
     * return null.
     */
    public static class SecurityZoneExpandResult {
        
        private List<SecurityZone> securityZones = null;
        private List<InterfaceBase> memberInterfaces = null;

        public List<SecurityZone> getSecurityZones() {
            return securityZones;
        }

        public List<InterfaceBase> getMemberInterfaces() {
            return memberInterfaces;
        }
        
    }

    /**
     * A null zone collection gives two empty lists. Interfaces are gathered only from the zones
     * kept in the first pass and de-duplicated by UUID, so an interface shared by two zones
     * appears once.
     */
    public static SecurityZoneExpandResult expandAndSortSecurityZones(Collection<ZoneBase> origZones, ObjectReferenceResolver refResolver) {
        
        SecurityZoneExpandResult result = new SecurityZoneExpandResult();

        SortedSet<SecurityZone> secZones = new TreeSet<SecurityZone> ();
        SortedSet<InterfaceBase> intfs = new TreeSet<InterfaceBase> ();
        
        if ( origZones != null ) {
            Set<String> zoneUuids = new HashSet<String> ();
            for (ZoneBase zone : origZones ) {
                // The type test happens before resolving, so only entries that are already
                // SecurityZone instances are resolved and kept; other ZoneBase kinds are skipped.
                if ( zone instanceof SecurityZone ) {
                    zone = (SecurityZone) refResolver.resolveReferencedEntity((SecurityZone) zone);
                    if ( !zoneUuids.contains(zone.getUuid())) {
                        secZones.add((SecurityZone) zone);
                        zoneUuids.add(zone.getUuid());
                    }
                }
            }
        }

        Set<String> uuids = new HashSet<String> ();
        // Iterates the already sorted zone set, so when two zones hold the same interface UUID,
        // the instance kept comes from the zone that sorts first.
        for (SecurityZone zone : secZones ) {
            if ( zone.getInterfaces() != null ) {
                for (InterfaceBase intf : zone.getInterfaces()) {
                    intf = refResolver.resolveReferencedEntity(intf);
                    if ( !uuids.contains(intf.getUuid())) {
                        intfs.add(intf);
                        uuids.add(intf.getUuid());
                    }
                }
            }
        }
        result.securityZones = new ArrayList<SecurityZone> (secZones);
        result.memberInterfaces = new ArrayList<InterfaceBase> (intfs);
        
        return(result);
    }

}
