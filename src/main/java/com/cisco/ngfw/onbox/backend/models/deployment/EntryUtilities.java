/*
 * Turns collections of configuration model objects (networks, zones, ports, VLANs, identities,
 * dynamic objects, time ranges, realms) into entry objects that hold identifiers, group references
 * and literals for deployment. Each static builder accepts a possibly null source and returns an
 * empty entry or list for null, then sorts every element by its runtime type into the matching
 * bucket, dropping types it does not recognise. The builders share no state apart from the logger,
 * so they can be called independently and in any order.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.constants.DefaultEntityInfo;
import com.cisco.ngfw.onbox.models.Continent;
import com.cisco.ngfw.onbox.models.Country;
import com.cisco.ngfw.onbox.models.DynamicObject;
import com.cisco.ngfw.onbox.models.GenericPortObject;
import com.cisco.ngfw.onbox.models.GeoLocation;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.IdentityRealmBase;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.models.Network;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.PortObjectBase;
import com.cisco.ngfw.onbox.models.PortObjectGroup;
import com.cisco.ngfw.onbox.models.ProtocolType;
import com.cisco.ngfw.onbox.models.RealmSequence;
import com.cisco.ngfw.onbox.models.SGTDynamicObject;
import com.cisco.ngfw.onbox.models.SecurityGroupTagEntry;
import com.cisco.ngfw.onbox.models.TCPPortObject;
import com.cisco.ngfw.onbox.models.TimeRangeObject;
import com.cisco.ngfw.onbox.models.TrafficEntry;
import com.cisco.ngfw.onbox.models.TrafficGroupEntry;
import com.cisco.ngfw.onbox.models.TrafficIdentity;
import com.cisco.ngfw.onbox.models.TrafficIdentityRealmSequence;
import com.cisco.ngfw.onbox.models.TrafficUserEntry;
import com.cisco.ngfw.onbox.models.UDPPortObject;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserServiceType;
import com.cisco.ngfw.onbox.models.VlanTag;
import com.cisco.ngfw.onbox.models.VlanTagBase;
import com.cisco.ngfw.onbox.models.VlanTagGroup;
import com.cisco.ngfw.onbox.models.ZoneBase;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;
import com.cisco.ngfw.onbox.utils.NetworkObjectUtils;
import com.cisco.ngfw.onbox.utils.UserUtils;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntryUtilities {
    public static final long RESERVED_RANGE_START = 9900000;
    private static Logger logger = LoggerFactory.getLogger(EntryUtilities.class);

    /**
     * Elements are matched with instanceof in a fixed order, and an element matching none of the
     * branches adds nothing.
     */
    public static NetworksEntry buildNetworkEntries(Iterable<Network> networkSet) {
        NetworksEntry networksEntry = new NetworksEntry();
        if (networkSet != null) {
            Iterator<Network> netIterator = networkSet.iterator();
            while(netIterator.hasNext()) {
                Network net = netIterator.next();
                if (net instanceof NetworkObject) {
                    networksEntry.getObjects().add(((NetworkObject) net).getUuid());
                } else if (net instanceof NetworkObjectGroup) {
                    // A group that contains another group is flattened: the UUIDs of whatever
                    // network objects NetworkObjectUtils.extractNetworkObjects returns for it go
                    // into the objects list, and the group's own UUID is not recorded. A group
                    // holding only plain objects is referenced by its UUID in the groups list
                    // instead. Collecting to a set removes repeated UUIDs within that one group
                    // before they are added.
                    if (((NetworkObjectGroup) net).getNetworkObjects().stream().anyMatch(NetworkObjectGroup.class::isInstance)) {                        
                        networksEntry.getObjects().addAll(NetworkObjectUtils.extractNetworkObjects(new NetworkObjectBase[]{(NetworkObjectGroup) net}).stream()
                                                            .map(IdEntity::getUuid)
                                                            .collect(Collectors.toSet()));
                    } else {
                        networksEntry.getGroups().add(((NetworkObjectGroup) net).getUuid());
                    }
                } else if (net instanceof Country) {
                    // Countries are referenced by their code as a geo literal, not by UUID.
                    networksEntry.getGeo_literals().add(((Country) net).getCode());
                } else if (net instanceof Continent) {
                    // A continent's UUID is derived from its numeric code, so the code must be
                    // non-null for intValue to succeed.
                    networksEntry.getGeo_objects().add(UUIDUtils.generateContinentUuid(((Continent) net).getCode().intValue()));
                } else if (net instanceof GeoLocation) {
                    // Reached only by geo locations that matched neither the Country nor the
                    // Continent branch above, and these are referenced by their own UUID.
                    networksEntry.getGeo_objects().add(((GeoLocation) net).getUuid());
                }
            }
        }

        return networksEntry;
    }

    /**
     * Create entry for default rules to ignore reference to geo
     * @param networkSet - Set of networks
     * @return NetworksEntry containing network references from list of networks that are
     * not geo
     */
    public static DefaultRuleEntry buildNetworkEntriesNoGeo(Iterable<Network> networkSet) {
        // Uses the same classification as buildNetworkEntries but has no geo branches, so
        // countries, continents and geo locations are skipped silently. The NetworksEntry is
        // returned as its DefaultRuleEntry type.
        NetworksEntry networksEntry = new NetworksEntry();
        if (networkSet != null) {
            Iterator<Network> netIterator = networkSet.iterator();
            while(netIterator.hasNext()) {
                Network net = netIterator.next();
                if (net instanceof NetworkObject) {
                    networksEntry.getObjects().add(((NetworkObject) net).getUuid());
                } else if (net instanceof NetworkObjectGroup) {
                    if (((NetworkObjectGroup) net).getNetworkObjects().stream().anyMatch(NetworkObjectGroup.class::isInstance)) {                        
                        networksEntry.getObjects().addAll(NetworkObjectUtils.extractNetworkObjects(new NetworkObjectBase[]{(NetworkObjectGroup) net}).stream()
                                                            .map(IdEntity::getUuid)
                                                            .collect(Collectors.toSet())); 
                    } else {
                        networksEntry.getGroups().add(((NetworkObjectGroup) net).getUuid());
                    }
                } 
            }
        }
        return networksEntry;
    }

    /**
     * Keeps zone UUIDs in iteration order; a null element inside the iterable would throw a
     * NullPointerException at getUuid.
     */
    public static List<String> buildZoneEntries(Iterable<ZoneBase> zoneList) {
        List<String> list = new ArrayList<String>();
        if (zoneList != null) {
            Iterator<ZoneBase> zoneIterator = zoneList.iterator();
            while (zoneIterator.hasNext()) {
                ZoneBase zone = zoneIterator.next();
                list.add(zone.getUuid());
            }
        }

        return list;
    }

    public static ServicesEntry buildServiceEntries(Iterable<PortObjectBase> portSet) {
        ServicesEntry servicesEntry = new ServicesEntry();
        if (portSet != null) {
            Iterator<PortObjectBase> portIterator = portSet.iterator();
            while (portIterator.hasNext()) {
                PortObjectBase port = portIterator.next();
                // A saved port (one with a UUID) is referenced by id; a type with a UUID other
                // than GenericPortObject or PortObjectGroup is dropped.
                if (port.getUuid() != null) {
                    if (port instanceof GenericPortObject) {
                        servicesEntry.getObjects().add(port.getUuid());
                    }
                    else if (port instanceof PortObjectGroup) {
                        servicesEntry.getGroups().add(port.getUuid());
                    }
                }
                else {
                    // A port without a UUID is treated as an inline definition and becomes a
                    // service literal carrying protocol number, port and name.
                    String name = null;
                    String protocol = null;
                    String portValue = null;
                    if (port instanceof TCPPortObject) {
                        protocol = ""+ProtocolType.TCP.protocolNum;
                        portValue = ((TCPPortObject) port).getPort();
                        name = port.getName();
                        if (name == null || name.isEmpty()) {
                            // When no name is given, one is built from protocol and port; for
                            // example, TCP port "443" gives "TCP(n):443", where n is
                            // ProtocolType.TCP.protocolNum.
                            name = String.format("TCP(%s):%s", protocol, portValue);
                        }
                    }
                    else if (port instanceof UDPPortObject) {
                        protocol = ""+ProtocolType.UDP.protocolNum;
                        portValue = ((UDPPortObject) port).getPort();
                        name = port.getName();
                        if (name == null || name.isEmpty()) {
                            name = String.format("UDP(%s):%s", protocol, portValue);
                        }
                    }
                    // Protocol stays null for any unsaved port that is neither TCP nor UDP, so
                    // such a port adds no literal.
                    if (protocol != null) {
                        ServiceLiteral lit = new ServiceLiteral();
                        lit.setName(name);
                        lit.setProtocol(protocol);
                        lit.setPort(portValue);
                        servicesEntry.getLiterals().add(lit);
                    }
                }
            }
        }

        return servicesEntry;
    }

    /**
     * VLAN tags go to objects and VLAN tag groups to groups, both by UUID; any other subtype is
     * ignored.
     */
    public static VlanEntry buildVlanEntries(List<VlanTagBase> vlanSet) {
        VlanEntry vlanEntry = new VlanEntry();
        if (vlanSet != null) {
            Iterator<VlanTagBase> vlanIterator = vlanSet.iterator();
            while(vlanIterator.hasNext()) {
                VlanTagBase vlan = vlanIterator.next();
                if (vlan instanceof VlanTag) {
                    vlanEntry.getObjects().add(vlan.getUuid());
                } else if (vlan instanceof VlanTagGroup) {
                    vlanEntry.getGroups().add(vlan.getUuid());
                }
            }
        }

        return vlanEntry;
    }

    /**
     * Two independent passes fill one UserEntry: identity sources first (realms and RA VPN local
     * users), then traffic entries (users, local users and groups). The pairs are inner-class
     * instances, so they are created through entry.new.
     */
    public static UserEntry buildUsers(Iterable<TrafficIdentity> _identitySources,
                Iterable<TrafficEntry> _users) {

        UserEntry entry = new UserEntry();
        if (_identitySources != null) {
            for (TrafficIdentity identitySource : _identitySources) {

                if (identitySource instanceof IdentityRealmBase) {
                    // A realm with no realm id is skipped rather than added as null.
                    Integer realmId = ((IdentityRealmBase) identitySource).getRealmId();
                    if (realmId != null) {
                        entry.getRealms().add(realmId);
                    }
                } else if (identitySource instanceof User) {
                    String localusername = ((User) identitySource).getName();
                    // A local user is recorded only if it has the RA_VPN service type, paired with
                    // the local realm id; other local users contribute nothing.
                    if (UserUtils.containsUserServiceType((User) identitySource, UserServiceType.RA_VPN)) {
                        entry.getLocalUsers().add(entry.new NameRealmIDPair(localusername,
                                                                                DefaultEntityInfo.LOCAL_REALM_ID));
                    }
                } else if (identitySource instanceof LocalIdentitySource) {
                    // Each local identity source adds the local realm id to the realms list.
                    entry.getRealms().add(DefaultEntityInfo.LOCAL_REALM_ID);
                }
            }
        }


        if (_users != null) {
            for (TrafficEntry user : _users) {
                if (user instanceof TrafficUserEntry) {
                    String username = ((TrafficUserEntry) user).getName();
                    Integer userRealmId = null;
                    // A user entry with no identity source is skipped with no warning.
                    if (user.getIdentitySource() != null) {
                        if (user.getIdentitySource() instanceof IdentityRealmBase) {
                            // Unlike the identity source pass above, the realm id is added here
                            // even when it is null.
                            userRealmId = ((IdentityRealmBase) user.getIdentitySource()).getRealmId();
                            entry.getUsers().add(entry.new NameRealmIDPair(username,
                                                                                userRealmId));
                        } else if (user.getIdentitySource() instanceof LocalIdentitySource) {
                            userRealmId = DefaultEntityInfo.LOCAL_REALM_ID;
                            entry.getLocalUsers().add(entry.new NameRealmIDPair(username,
                                                                                    userRealmId));
                        } else {
                            logger.warn("Traffic User:" + username +
                                    " is not of type IdentityRealmBase or LocalIdentitySource");
                        }
                    }
                } else if (user instanceof TrafficGroupEntry) {
                    String username = ((TrafficGroupEntry) user).getName();
                    Integer userGroupRealmId = null;
                    // A null identity source fails this instanceof test, so such a group reaches
                    // the warning branch.
                    if (user.getIdentitySource() instanceof IdentityRealmBase) {
                        userGroupRealmId = ((IdentityRealmBase) user.getIdentitySource()).getRealmId();
                        entry.getGroups().add(entry.new NameRealmIDPair(username,
                                                                            userGroupRealmId));
                    } else {
                        logger.warn("Traffic Group:" + username + " is not of type IdentityRealmBase");
                    }
                }
            }
        }

        return entry;
    }

    /**
     * Any non-null action sets dc to 1. LOG_FLOW_END sets end to 1 and LOG_NONE sets it to 0; any
     * other action value leaves end as LoggingBase initialises it. The syslog server, when
     * present, is referenced by UUID regardless of the action.
     */
    public static LoggingBase buildLoggingSSL(SSLRule.EventLogActionSSL _logging, SyslogServer _syslogServer) {
        LoggingBase logging = new LoggingBase();
        if (_logging  != null) {
            logging.setDc(1);
            switch (_logging) {
                case LOG_FLOW_END:
                    logging.setEnd(1);
                    break;
                case LOG_NONE:
                    logging.setEnd(0);
                    break;
            }
        }
        if (_syslogServer != null) {
            logging.setSyslog(_syslogServer.getUuid());
        }

        return logging;
    }

    /**
     * Collect the security group tag values of all SGT dynamic objects in the list
     * @param dynamicObjectList
     * @return set of tag values
     */
    public static Set<Integer> buildSGTDynamicObjectEntries(Iterable<DynamicObject> dynamicObjectList) {
        // Tags from all SGT objects merge into one set; for example, objects tagged {5, 7} and {7}
        // give {5, 7}.
        Set<Integer> result= new HashSet<>();
        if (dynamicObjectList != null) {
           for(DynamicObject dynamicObject : dynamicObjectList) {
                // Dynamic objects of any other kind contribute no tags.
                if(dynamicObject != null && dynamicObject instanceof SGTDynamicObject) {
                    Set<SecurityGroupTagEntry> tagEntryList = ((SGTDynamicObject) dynamicObject).getTags();
                    // Each SGT object's tag set must be non-null for this loop, while null entries
                    // inside it are skipped.
                    for (SecurityGroupTagEntry tag : tagEntryList) {
                        if (tag != null) {
                            result.add(tag.getTag());
                        }
                    }
               }
           }
        }
        return result;
    }

    /**
     * Keeps time range UUIDs in iteration order; a null list gives an empty list.
     */
    public static List<String> buildTimeRangeObjectEntry(Iterable<TimeRangeObject> timeRangeObjectList) {
        List<String> list = new ArrayList<String>();
        if (timeRangeObjectList != null) {
            Iterator<TimeRangeObject> trIterator = timeRangeObjectList.iterator();
            while (trIterator.hasNext()) {
                TimeRangeObject tro = trIterator.next();
                list.add(tro.getUuid());
            }
        }

        return list;
    }

    /**
     * A realm or a realm sequence as an identity rule refers to it; any other source gives null.
     */
    public static RealmEntry buildRealmEntry(TrafficIdentityRealmSequence realm) {
        // Callers must handle the null returned for a source that is neither an IdentityRealmBase
        // nor a RealmSequence.
        if (realm instanceof IdentityRealmBase) {
            return new RealmEntry((IdentityRealmBase) realm);
        } else if (realm instanceof RealmSequence) {
            return new RealmEntry((RealmSequence) realm);
        }
        return null;
    }
}
