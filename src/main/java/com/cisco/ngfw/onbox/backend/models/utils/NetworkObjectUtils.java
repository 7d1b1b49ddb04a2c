package com.cisco.ngfw.onbox.backend.models.utils;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.ngfw.utils.ConfigEntityReferenceResolver;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.IPMask;
import com.cisco.ngfw.onbox.utils.ipaddress.Netmask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkObjectUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkObjectUtils.class);

    /**
     * Splits a network object's value into an address and mask pair; the second element is a mask
     * only for NETWORK values and null for HOST and RANGE. An unsupported sub-type is logged and
     * yields two nulls rather than an exception.
     */
    public static IPAddress[] getIPAddressAndMask(NetworkObject networkObject) {
        if (networkObject.getSubType() == NetworkObjectType.HOST) {
            return new IPAddress[] { new IPAddress(networkObject.getValue()), null };
        } else if (networkObject.getSubType() == NetworkObjectType.NETWORK) {

            // A NETWORK value must be exactly "address/mask"; anything with zero or several
            // slashes is rejected here.
            String[] parts = networkObject.getValue().split("/");
            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid IP-address-mask string: " + networkObject.getValue());
            }

            IPAddress ipAddr = new IPAddress(parts[0]);
            IPMask mask = null;
            if ((IPAddress.WILD_ANY.equals(ipAddr) || IPAddress.IPV6_WILD_ANY.equals(ipAddr))
                    && (parts[1].matches("^[0]+$") || (new IPAddress(parts[1]).equals("0.0.0.0")))) {
                mask = new IPMask("0", IPAddress.IPV6_WILD_ANY.equals(ipAddr));
            }
            if (mask == null) {
                // IPv6 masks are read as given, while IPv4 masks go through the subnet-mask
                // parser, so both a prefix length and a dotted mask are accepted.
                mask = ipAddr.isIPV6() ? new IPMask(parts[1], true) : IPMask.parseSubnetMask(parts[1]);
            }

            return new IPAddress[] { ipAddr, mask };
        } else if (networkObject.getSubType() == NetworkObjectType.RANGE) {

            // For a RANGE only the first address is returned; the end address is split off but
            // only its presence is checked.
            String[] parts = networkObject.getValue().split("-");
            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid IP-address-mask string: " + networkObject.getValue());
            }

            IPAddress ipAddr = new IPAddress(parts[0]);

            return new IPAddress[] { ipAddr, null };
        } else {
            LOGGER.error("NetworkObject with name {}: sub-type is not supported {}",
                    networkObject.getName(), networkObject.getSubType());
        }
        return new IPAddress[] { null, null };
    }

    /**
     * @param networkObject the network object to check
     * @return true if IP address type is IPV4 (also returns true if null is passed),
     * false if IPV6
     */
    public static boolean isIPV4 (NetworkObject networkObject) throws IllegalArgumentException {
        if (networkObject == null) {
            return true;
        }

        return !isIPV6(networkObject);
    }

    public static boolean isIPV6 (NetworkObject networkObject) throws ApplicationException {
        // Unlike isIPV4, a null here reports IPv6, so isIPV4(null) and isIPV6(null) are both true.
        if (networkObject == null) {
            return true;
        }
        NetworkObjectType type = networkObject.getSubType();
        String[] parts = null;//parts could be addr/mask or addr_begin-addr_end
        IPAddress ipAddr = null;

        switch (type) {
            case HOST:
                ipAddr = new IPAddress(networkObject.getValue());
                return ipAddr.isIPV6();

            case NETWORK:
                parts = networkObject.getValue().split("/");
                ipAddr = new IPAddress(parts[0]);
                return ipAddr.isIPV6();

            case RANGE:
                parts = networkObject.getValue().split("-");
                ipAddr = new IPAddress(parts[0]);
                return ipAddr.isIPV6();

            // An unknown sub-type is logged with detail, but callers only get the generic error
            // key.
            default:
                String errorMessage = String.format("Type has been set to an invalid value %s", type);
                LOGGER.error(errorMessage);
                throw new ApplicationException("GENERAL.unknownError", new String[] {});
        }
    }

    /**
     * Returns a mask only for a NETWORK value that contains exactly one slash; every other case
     * returns null.
     */
    public static IPMask getMask (NetworkObject networkObject) {

        if(networkObject == null) return null;

        NetworkObjectType type = networkObject.getSubType();
        if(type != NetworkObjectType.NETWORK) return null;

        String addressStr = networkObject.getValue();
        String maskStr = null;
        String[] parts = addressStr.split("/");
        if(parts.length == 2) {
            addressStr = parts[0];
            maskStr = parts[1];
        }

        if(maskStr == null) return null;

        IPAddress ipAddr = new IPAddress(addressStr);
        IPMask mask = ipAddr.isIPV6() ? new IPMask(maskStr, true) : IPMask.parseSubnetMask(maskStr);
        return mask ;
    }

    public static IPAddress getIPAddress(NetworkObject networkObject) {

        if(networkObject == null) return null;

        NetworkObjectType type = networkObject.getSubType();
        if (type == NetworkObjectType.HOST) {
            IPAddress ipAddr = new IPAddress(networkObject.getValue());
            return ipAddr;
        } else if (type == NetworkObjectType.NETWORK) {
            String addressStr = networkObject.getValue();
            String[] parts = addressStr.split("/");
            if(parts.length == 2) {
                addressStr = parts[0];
            }
            return new IPAddress(addressStr);
        } else if (type == NetworkObjectType.RANGE) {
            String addressStr = networkObject.getValue();
            String[] parts = addressStr.split("-");
            if(parts.length == 2) {
                addressStr = parts[0];
            }
            return new IPAddress(addressStr);
        } else {
            return null;
        }
    }

    /**
     * For a group, only the first member is used; a nested group as first member is searched
     * the same way, and an empty group gives null.
     */
    public static IPAddress getFirstIPAddress(NetworkObjectBase networkObject) {
        if (networkObject == null) {

            return null;
        }
        if (networkObject instanceof NetworkObjectGroup) {
            Object[] members = ((NetworkObjectGroup) networkObject).getNetworkObjects().toArray();
            if (members.length == 0) {
                return null;
            }
            return getFirstIPAddress((NetworkObjectBase) members[0]);
        }

        return getIPAddress((NetworkObject) networkObject);
    }

    /**
     * A null on either side counts as a match, so only two present objects of different families
     * give false.
     */
    public static boolean compareIPVersion(NetworkObject first, NetworkObject second) {
        if (first == null || second == null) {
            return true;
        }

        return isIPV6(first) == isIPV6(second);
    }

    /**
     * Objects whose address cannot be derived, for example of an unsupported sub-type, are
     * skipped, so the result may be shorter than the input.
     */
    public static List<IPAddress> getIpAddresses(List<NetworkObject> networkObjects) {
        if (networkObjects == null) {
            return new ArrayList<IPAddress>( 0 );
        }
        List<IPAddress> addrs = new ArrayList<>( networkObjects.size() );
        for ( NetworkObject nw : networkObjects ) {
            IPAddress addr = NetworkObjectUtils.getIPAddress( nw );
            if ( addr != null ) {
                addrs.add( addr );
            }
        }
        return addrs;
    }

    /**
     * To be only used for cases where the value in network object is in the following formats (there should be no other formats possible):
     * <CIDR style IP format>,             sub-type=NETWORK,  example: 1.1.1.1/30
     * <IPaddress/netMaskSuffixNumber>,    sub-type=NETWORK,  example: 1.1.1.1/255.255.255.0
     *
     * @param networkAddr
     * @return First element is the Beginning/Starting address of the address/mask pair,
     * Second element is final/ending address of the address/mask pair
     */
    public static IPAddress[] getStartEndIPAddressFromSubnetValue(String networkAddr) {
        // A value without a slash yields a two-element array of nulls instead of an exception.
        if(!networkAddr.contains("/")) {
            return new IPAddress[2];
        }
        String[] parts = networkAddr.split("/");
        IPAddress overlapAddr = new IPAddress(parts[0]);
        IPMask overlapMask;
        try {
            //In case it is a singular number we know we can create the appropriate ipmask based off length
            int nBits = Integer.parseInt(parts[1]);
            if (overlapAddr.isIPV6()) {
                overlapMask = new IPMask(nBits, overlapAddr.isIPV6());
            } else {
                overlapMask = new IPMask(Netmask.getMaskString(nBits), overlapAddr.isIPV6());
            }
        } catch (Exception e) {
            overlapMask = new IPMask(parts[1], overlapAddr.isIPV6());
        }
        IPAddress startingIP = overlapAddr.getBeginningAddress(overlapMask);
        IPAddress endingIP = overlapAddr.getFinalAddress(overlapMask);
        return new IPAddress[]{startingIP, endingIP};
    }

    /**
     * @param network
     * @return First element is the Beginning/Starting address of the address/mask pair,
     *         Second element is final/ending address of the address/mask pair
     */
    public static IPAddress[] getStartEndIPAddressFromObject(NetworkObject network) {
        IPAddress startingIP = null;
        IPAddress endingIP = null;
        switch (network.getSubType()) {
            case HOST:
                startingIP = new IPAddress(network.getValue());
                endingIP = startingIP;
                break;

            case NETWORK:
                IPAddress[] startEndIP = getStartEndIPAddressFromSubnetValue(network.getValue());
                startingIP = startEndIP[0];
                endingIP = startEndIP[1];
                break;

            case RANGE:
                // Anything after a slash is dropped before splitting on the dash, so "a-b/x" still
                // gives start a and end b.
                String parts[] = network.getValue().split("/");
                parts = parts[0].split("-");
                startingIP = new IPAddress(parts[0]);
                endingIP = new IPAddress(parts[1]);
                break;

            default:
                break;
        }
        return new IPAddress[]{startingIP, endingIP};
    }

    // Recursive function to handles nested network-object-groups in a network-object-group
    private static void extractNetworkObjectsFromNestedNetworkGroups(List<NetworkObject> objects, NetworkObjectBase nob,
            ConfigEntityReferenceResolver referenceResolver) {
        // if it is network-object-group, resolve children's object recursively into the objects argument and return the objects
        if (nob instanceof NetworkObjectGroup) {
            // The group is resolved first so that its member list is read from the full entity
            // rather than from a reference.
            NetworkObjectGroup nwg = referenceResolver.resolveReferencedEntity(NetworkObjectGroup.class.cast(nob));
            objects.addAll(Optional.ofNullable(nwg.getNetworkObjects()).orElse(new TreeSet<>()).stream()
                                   .filter(NetworkObject.class::isInstance)
                                   .map(NetworkObject.class::cast)
                                   .map(referenceResolver::resolveReferencedEntity)
                                   .collect(Collectors.toList()));

            Optional.ofNullable(nwg.getNetworkObjects())
                    .ifPresent(list -> list.stream()
                                           .filter(NetworkObjectGroup.class::isInstance)
                                           .map(NetworkObjectGroup.class::cast)
                                           .map(referenceResolver::resolveReferencedEntity)
                                           .forEach(nestedNwg -> extractNetworkObjectsFromNestedNetworkGroups(objects, nestedNwg, referenceResolver)));
        }
    }

    /**
     * Given network object bases, extracts the native network objects from them. If one is an object group, extracts objects recursively.
     *
     * @param referenceResolver resolves referenced entities before they are inspected
     * @param networks the network objects to loop and extract objects from
     * @return the extracted objects. A native network object is added to the result as it is.
     */
    public static List<NetworkObject> extractNetworkObjects(ConfigEntityReferenceResolver referenceResolver, NetworkObjectBase... networks) {
        if (networks == null) {
            return Collections.emptyList();
        }
        final List<NetworkObject> allObjects = new ArrayList<>();
        Stream.of(networks).forEach(network -> {
            // Each input is resolved before its type is checked, so a reference to a plain object
            // is added as the resolved object.
            network = referenceResolver.resolveReferencedEntity(network);
            if (network instanceof NetworkObject) {
                allObjects.add(NetworkObject.class.cast(network));
            } else {
                extractNetworkObjectsFromNestedNetworkGroups(allObjects, network, referenceResolver);
            }
        });
        return allObjects;
    }

    public static List<NetworkObject> extractNetworkObjects(NetworkObjectBase... networks) {
        return extractNetworkObjects(new DefaultNoOpReferenceResolver(), networks);
    }

    /**
     * Given a collection of network objects, extracts the native network objects from it. If there are object groups, extracts objects recursively.
     *
     * @param networks the collection of network objects to extract objects from. A native network object is added to the result as it is.
     * @param referenceResolver resolves referenced entities before they are inspected
     * @return the extracted objects.
     */
    public static List<NetworkObject> extractNetworkObjects(Collection<NetworkObjectBase> networks, ConfigEntityReferenceResolver referenceResolver) {
        if (networks == null) {
            return Collections.emptyList();
        }

        return extractNetworkObjects(referenceResolver, networks.toArray(new NetworkObjectBase[networks.size()]));
    }

    public static List<NetworkObject> extractNetworkObjects(Collection<NetworkObjectBase> networks) {
        return extractNetworkObjects(networks, new DefaultNoOpReferenceResolver());
    }

    /**
     * Returns every entity unchanged, for callers whose objects are already fully loaded.
     */
    private static class DefaultNoOpReferenceResolver implements ConfigEntityReferenceResolver {

        @Override
        public <T extends ConfigEntity> T resolveReferencedEntity(T entityReference) {
            return entityReference;
        }
    }
}
