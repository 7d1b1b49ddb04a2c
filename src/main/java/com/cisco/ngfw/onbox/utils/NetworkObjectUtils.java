package com.cisco.ngfw.onbox.utils;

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
import com.cisco.ngfw.onbox.utils.ipaddress.SubnetUtilities;
import com.google.common.base.Strings;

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

/**
 * Contains NetworkObject helper methods
 */
public class NetworkObjectUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkObjectUtils.class);

    /**
     * Matches a string made only of zeros, such as "0" or "00", which marks a zero-length prefix
     * mask.
     */
    private static final String MASK_REGEX = "^[0]+$";
    public static final int MAX_VALID_OCTET_VALUE = 255;
    public static final int MIN_VALID_OCTET_VALUE = 0;

    /**
     * Returns an array, first element will be the IP Address instance in the network, and the second is the mask
     * @param networkObject
     * @return
     */
    public static IPAddress[] getIPAddressAndMask(NetworkObject networkObject) {

        if(networkObject.getSubType() == NetworkObjectType.HOST) {
            return new IPAddress[] {new IPAddress(networkObject.getValue()), null};
        } else if(networkObject.getSubType() == NetworkObjectType.NETWORK) {
            // Break up address and mask
            String[] parts = networkObject.getValue().split("/");
            if(parts.length != 2) throw new IllegalArgumentException("Invalid IP-address-mask string: " + networkObject.getValue());

            IPAddress ipAddr = new IPAddress(parts[0]);
            IPMask mask = null;

            //If the ip address is a wildcard address and the mask is zero, use a zero-length mask
            if ((IPAddress.WILD_ANY).equals(ipAddr) || (IPAddress.IPV6_WILD_ANY).equals(ipAddr)) {
                if (parts[1].matches(MASK_REGEX) || ((new IPAddress(parts[1])).equals("0.0.0.0"))) {
                    mask = new IPMask("0", IPAddress.IPV6_WILD_ANY.equals(ipAddr));
                }              
            }

            // Construct instances
            if (mask == null) {
                // IPv6 masks are read as prefix lengths, while IPv4 masks go through the
                // subnet-mask parser, which accepts the IPv4 notations.
                mask = ipAddr.isIPV6() ?
                       new IPMask(parts[1], true) : IPMask.parseSubnetMask(parts[1]);
            }
            return new IPAddress[] {ipAddr, mask};
        } else if(networkObject.getSubType() == NetworkObjectType.RANGE) {
            // Break up start and end address
            String[] parts = networkObject.getValue().split("-");
            // Only the first dash splits the value, so a value with more than one dash is rejected
            // here.
            if(parts.length != 2) throw new IllegalArgumentException("Invalid IP-address-mask string: " + networkObject.getValue());

            IPAddress ipAddr = new IPAddress(parts[0]);

            // Only the start address of the range is returned
            return new IPAddress[] {ipAddr, null};
        }

        // Unsupported sub-types do not throw; both elements come back null, so callers have to
        // check element 0.
        LOGGER.error("NetworkObject with name {}: sub-type is not supported {}", networkObject.getName(), networkObject.getSubType());
        return new IPAddress[] {null, null};
    }

    /**
     * Returns true when the object is an IPv4 object or null, false otherwise
     * @param networkObject
     * @return
     * @throws IllegalArgumentException
     */
    public static boolean isIPV4(NetworkObject networkObject) throws IllegalArgumentException {
        //If the new ACP Object is null. Return True.
        if (networkObject == null) {
            return true;
        } else {
            // Both a null object and any non-IPv6 object count as IPv4, so a null counts as both
            // IPv4 and IPv6.
            return !isIPV6(networkObject);
        }
    }

    /**
     * Returns true when the object is an IPv6 object or null, false otherwise, and throws an exception for
     * unsupported sub-types
     * @param networkObject
     * @return
     * @throws ApplicationException
     */
    public static boolean isIPV6(NetworkObject networkObject) throws ApplicationException{
        //If the new ACP Object is null. Return True.
        if (networkObject == null) {
            return true;
        } else {
            //Parse the network object and create IP Address object
            NetworkObjectType type = networkObject.getSubType();
            String[] parts = null;
            IPAddress ipAddr = null;

            // Only the address part before the slash or the first dash decides the version; the
            // mask or range end is never parsed here. A null sub-type throws NullPointerException
            // from the switch.
            switch(type) {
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

            //Unsupported sub-types are reported as an error.
            default:
                throw new ApplicationException("GENERAL.unknownError", new String[0]);
            }
        }
    }

    public static IPMask getMask(NetworkObject networkObject) {
        if(networkObject == null) {
            return null;
        }
        NetworkObjectType type = networkObject.getSubType();
        if(type != NetworkObjectType.NETWORK) {
            return null;
        }

        String addressStr = networkObject.getValue();
        String maskStr = null;

        String[] parts = addressStr.split("/");
        // A NETWORK value without exactly one slash yields a null mask instead of an exception.
        if(parts.length == 2) {
            addressStr = parts[0];
            maskStr = parts[1];
        }

        if(maskStr == null) {
            return null;
        }

        IPAddress ipAddr = new IPAddress(addressStr);
        IPMask mask = ipAddr.isIPV6() ? new IPMask(maskStr, true) : IPMask.parseSubnetMask(maskStr);

        return mask;
    }

    public static IPAddress getIPAddress(NetworkObject networkObject) {
        if(networkObject == null) {
            return null;
        }

        NetworkObjectType type = networkObject.getSubType();
        if(type == NetworkObjectType.HOST) {
            return  new IPAddress(networkObject.getValue());
        } else if(type == NetworkObjectType.NETWORK) {
            String addressStr = networkObject.getValue();
            String[] parts = addressStr.split("/");
            // A value that does not split into exactly two parts is parsed whole as an address.
            if(parts.length == 2) {
                addressStr = parts[0];
            }
            return new IPAddress(addressStr);
        } else if(type == NetworkObjectType.RANGE) {
            String addressStr = networkObject.getValue();
            String[] parts = addressStr.split("-");
            if(parts.length == 2) {
                addressStr = parts[0];
            }
            return new IPAddress(addressStr);
        }

        return null;

    }

    /**
     * Returns only the first IP address
     * 
     * @param networkObject the NetworkObject or NetworkObjectGroup to search
     * @return the first IPAddress from the provided network object, null if the object is null
     */
    public static IPAddress getFirstIPAddress(NetworkObjectBase networkObject) {
        if (networkObject == null) {
            return null;
        }
        if (networkObject instanceof NetworkObjectGroup) {
            NetworkObjectGroup nwkGrp = (NetworkObjectGroup) networkObject;
            // Takes the first element in the group collection's iteration order. An empty group
            // gives null, and a first member that is itself a group is searched the same way.
            Object[] members = nwkGrp.getNetworkObjects().toArray();
            if (members.length == 0) {
                return null;
            }
            return getFirstIPAddress((NetworkObjectBase) members[0]);
        } else {
            return getIPAddress((NetworkObject) networkObject);
        }
    }

    /**
     * Method to compare the Network Objects IP Version
     *
     * @param a
     * @param b
     * @return true if both NetworkObject are same IP version
     */
    public static boolean compareIPVersion(NetworkObject a, NetworkObject b) {
        // A null on either side counts as a match, so a missing object never causes a version
        // mismatch.
        if (a == null || b == null) {
            return true;
        }
        else {
            return (isIPV6(a) == isIPV6(b));
        }

    }

    public static List<IPAddress> getIpAddresses(List<NetworkObject> networkObjects) {
        if(networkObjects == null) {
            return new ArrayList<>(0);
        }

        List<IPAddress> addrs = new ArrayList<>(networkObjects.size());
        for (NetworkObject nw: networkObjects) {
            IPAddress addr = getIPAddress(nw);
            // Objects whose sub-type yields no address are left out, so the result can be shorter
            // than the input.
            if (addr != null) {
                addrs.add(addr);
            }
        }

        return addrs;
    }

    public static IPAddress[] getStartEndIPAddressFromSubnetValue(String networkAddr) {
        // A value without a slash returns a two-element array holding two nulls instead of
        // throwing.
        if(!networkAddr.contains("/")) {
            return new IPAddress[2];
        }

        String[] parts = networkAddr.split("/");
        IPAddress overlapAddr = new IPAddress(parts[0]);
        // The mask may be given as a prefix length or as a mask string
        IPMask overlapMask;
        try {
            int nBits = Integer.parseInt(parts[1]);
            if(overlapAddr.isIPV6()) {
                overlapMask = new IPMask(nBits, overlapAddr.isIPV6());
            } else {
                // For IPv4 the prefix length is first turned into a dotted mask string, while IPv6
                // builds the mask from the bit count directly.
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
     * Retrieves the starting and ending IP addresses of an IP address span for a networkObject object
     * @param network the network object to retrieve from
     * @return An array of two IPAddress objects, the first being the starting, and the second being the ending IP addresses
     */
    public static IPAddress[] getStartEndIPAddressFromObject(NetworkObject network) {

        IPAddress startingIP = null;
        IPAddress endingIP = null;
        // Any other sub-type leaves both ends null. A null sub-type throws NullPointerException
        // from the switch.
        switch(network.getSubType()) {
            case HOST:
                startingIP = new IPAddress(network.getValue());
                endingIP = startingIP;
                break;

            case NETWORK:
                IPAddress[] startEndIP = getStartEndIPAddressFromSubnetValue(network.getValue());

                startingIP= startEndIP[0];
                endingIP = startEndIP[1];
                break;

            case RANGE:
                // Anything after a slash is dropped before the start and end are split on the
                // dash. A value without a dash throws ArrayIndexOutOfBoundsException when reading
                // parts[1].
                String[] parts = network.getValue().split("/");
                parts = parts[0].split("-");
                startingIP = new IPAddress(parts[0]);
                endingIP = new IPAddress(parts[1]);
                break;

            default:
                break;
        }

        return new IPAddress[]{startingIP, endingIP};
    }
    /**
     * Adds all NetworkObjects contained in the given NetworkObjectBase, including those of nested groups, to the
     * given list. Nothing is added unless the given NetworkObjectBase is a NetworkObjectGroup.
     *
     * Note: References are resolved with the given resolver; they are not validated.
     */
    private static void extractNetworkObjectsFromNestedNetworkGroups(
            List<NetworkObject> objects, 
            NetworkObjectBase nob,
            ConfigEntityReferenceResolver referenceResolver) {
        if (nob instanceof NetworkObjectGroup) {
            // The group is resolved before its members are read, so a reference-only group yields
            // the members of the entity it points to.
            NetworkObjectGroup nwg = referenceResolver.resolveReferencedEntity(NetworkObjectGroup.class.cast(nob));
            // A group whose member collection is null contributes nothing rather than failing;
            // only direct NetworkObject members are resolved and added here, and nested groups are
            // handled in the next pass.
            objects.addAll(Optional.ofNullable(nwg.getNetworkObjects()).orElse(new TreeSet<>())
                    .stream()
                    .filter(NetworkObject.class::isInstance)
                    .map(NetworkObject.class::cast)
                    .map(referenceResolver::resolveReferencedEntity)
                    .collect(Collectors.toList()));
            // Nested groups are expanded after the current group's direct objects, so each group's
            // own members come before those of its subgroups. The recursion has no visited set, so
            // a group that contains itself, directly or through another group, recurses without
            // end.
            Optional.ofNullable(nwg.getNetworkObjects())
                    .ifPresent(coll -> {
                        coll.stream()
                           .filter(NetworkObjectGroup.class::isInstance)
                           .map(NetworkObjectGroup.class::cast)
                           .map(referenceResolver::resolveReferencedEntity)
                           .forEach(nestedNwg -> {
                               extractNetworkObjectsFromNestedNetworkGroups(objects, nestedNwg, referenceResolver);
                           });
                    });
        }
    }

    /**
     * Collects and returns all NetworkObjects contained in the given NetworkObjectBase array. Each simple
     * NetworkObject contributes a single entry. A NetworkObjectGroup contributes from 0 to as many objects as are
     * contained in the group tree.
     *
     * Note: References are resolved with the given resolver; they are not validated.
     */
    public static List<NetworkObject> extractNetworkObjects(
            ConfigEntityReferenceResolver referenceResolver,
            NetworkObjectBase... networks
    ) {
        // Only a null array returns the shared immutable empty list. Callers that add to the
        // result need to copy it first; in every other case a new ArrayList is returned.
        if (networks == null) {
            return Collections.emptyList();
        }

        List<NetworkObject> allObjects = new ArrayList<>();
        Stream.of(networks)
              .forEach(network -> {
                  // Every top-level entry is resolved first, so a reference to a plain object is
                  // added as the resolved object. Anything that is not a NetworkObject is passed
                  // on, and it only adds entries if it is a NetworkObjectGroup.
                  network = referenceResolver.resolveReferencedEntity(network);
                  if (network instanceof NetworkObject) {
                      allObjects.add(NetworkObject.class.cast(network));
                  } else {
                      extractNetworkObjectsFromNestedNetworkGroups(allObjects, network, referenceResolver);
                  }
              });
        return allObjects;
    }

    /**
     * Collects and returns all NetworkObjects contained in the given NetworkObjectBase array. Each simple
     * NetworkObject contributes a single entry. A NetworkObjectGroup contributes from 0 to as many objects as are
     * contained in the group tree.
     *
     * Note: References are not resolved.
     */
    public static List<NetworkObject> extractNetworkObjects(
            NetworkObjectBase... networks
    ) {
      return extractNetworkObjects(new DefaultNoOpReferenceResolver(), networks);
    }

    /**
     * Collects and returns all NetworkObjects contained in the given NetworkObjectBase collection. Each simple
     * NetworkObject contributes a single entry. A NetworkObjectGroup contributes from 0 to as many objects as are
     * contained in the group tree.
     *
     * Note: References are resolved with the given resolver; they are not validated.
     */
    public static List<NetworkObject> extractNetworkObjects(
            Collection<NetworkObjectBase> networks,
            ConfigEntityReferenceResolver referenceResolver) {
        if (networks == null) {
            return Collections.emptyList();
        }

        return extractNetworkObjects(referenceResolver,
                networks.toArray(new NetworkObjectBase[networks.size()]));
    }

    /**
     * Collects and returns all NetworkObjects contained in the given NetworkObjectBase collection. Each simple
     * NetworkObject contributes a single entry. A NetworkObjectGroup contributes from 0 to as many objects as are
     * contained in the group tree.
     *
     * Note: References are not resolved.
     */
    public static List<NetworkObject> extractNetworkObjects(
            Collection<NetworkObjectBase> networks
    ) {
        return extractNetworkObjects(networks, new DefaultNoOpReferenceResolver());
    }

    /**
     * Returns each reference unchanged, so the overloads without a resolver walk groups exactly as
     * they were given.
     */
    private static class DefaultNoOpReferenceResolver implements ConfigEntityReferenceResolver {
        @Override
        public <T extends ConfigEntity> T resolveReferencedEntity(T entityReference) {
            return entityReference;
        }
    }

    /**
     * Convert subnet value to decimal notation from binary notation.
     *
     * @param value
     * @return subnet value in decimal format
     */
    public static String convertSubnetValueToDecimalNotation(String value) {
        String returnValue = null;
        String addressStr = value;
        String maskStr = null;

        String[] parts = addressStr.split("/");

        // Only values with exactly one slash are converted; every other shape returns null.
        if (parts.length == 2) {
            addressStr = parts[0];
            maskStr = parts[1];
            IPAddress ipAddr = null;
            
            // Check if the IP address is legal.
            try {
                ipAddr = new IPAddress(addressStr);
                // The two wildcard addresses skip the legality check, so they always reach the
                // conversion below.
                if (null != ipAddr && !ipAddr.equals(IPAddress.WILD_ANY) && !ipAddr.equals(IPAddress.IPV6_WILD_ANY)) {
                    if (!IPAddress.isLegalIPAddress(ipAddr.getIpString())) {
                        // Reuses the NumberFormatException path so that an address failing the
                        // legality check is treated the same as one that cannot be parsed, and the
                        // method returns null.
                        throw new NumberFormatException();
                    }
                }
            } catch (NumberFormatException e) {
                ipAddr = null;
            }

            if (ipAddr != null) {
                if (maskStr != null) {
                    //Not a wild any address, or a wild any address with a non-zero mask: convert the value as it is.
                    if ((!ipAddr.equals(IPAddress.WILD_ANY) && !ipAddr.equals(IPAddress.IPV6_WILD_ANY))
                            || (!maskStr.matches(MASK_REGEX) && !(new IPAddress(maskStr)).equals("0.0.0.0"))) {
                        returnValue = SubnetUtilities.convertToDecimalNotation(value);
                    } else if (ipAddr.isIPV6() && maskStr.matches(MASK_REGEX)) {
                        //IPv6 wild any address with an integer zero mask is returned as it is.
                        returnValue = ipAddr+"/"+maskStr;
                    } else {
                        //Wild any address with a zero mask: convert using the explicit mask.
                        IPMask mask;
                        if (maskStr.matches(MASK_REGEX)) {
                            // A zero-only mask becomes a zero-bit mask. Any other mask reaching
                            // this branch is parsed as a mask string.
                            mask = new IPMask(0);
                        } else {
                            mask = new IPMask(maskStr);
                        }
                        returnValue = SubnetUtilities.convertToDecimalNotation(ipAddr, mask, true);
                    }
                } else {
                    returnValue = null;
                }
            } else {
                returnValue = null;
            }
        } else {
            returnValue = null;
        }
        return returnValue;
    }

    /**
     * check if it's the IP address covering any IP addresses
     * @param networkObject
     * @return true or false
     */
    public static boolean  isAnyIP(NetworkObject networkObject) {
        String[] fullAdd;
        // Only NETWORK objects can count as any-address; hosts and ranges always return false
        // whatever their value.
        if (NetworkObjectType.NETWORK ==networkObject.getSubType()) {
            fullAdd = networkObject.getValue().split("/");
            IPAddress ip = new IPAddress(fullAdd[0]);
            return ip.isWildAnyAddress();
        }
        return false;
    }
    
    /**
     * Get the first valid host address from the given IP address and network mask.
     * 
     * Only IPv4 network objects are supported.
     * 
     * @param network the network object to retrieve from
     */
    public static String getBeginningHostAddress(NetworkObject network) {
        // The IPv4 check comes first, so an IPv6 object is rejected before its address or mask is
        // read.
        if (!network.getIsIPV4()) {
            throw new IllegalArgumentException("Network object must be IPv4: " + network.toString());
        }

        if (Strings.isNullOrEmpty(network.getIpAddress())) {
            throw new IllegalArgumentException("IP address must be provided for network object: " + network.toString());
        }

        IPAddress ipAddress = new IPAddress(network.getIpAddress());

        IPMask ipMask;
        // The CIDR prefix takes precedence over the dotted mask when both are present. A CIDR
        // value that is not an integer throws NumberFormatException.
        if (!Strings.isNullOrEmpty(network.getSubnetCIDRFormat())) {
            ipMask = new IPMask(Integer.parseInt(network.getSubnetCIDRFormat()));
        } else if (!Strings.isNullOrEmpty(network.getSubnetDottedFormat())) {
            ipMask = new IPMask(network.getSubnetDottedFormat());
        } else {
            throw new IllegalArgumentException("Mask must be provided for network object: " + network.toString());
        }

        IPAddress beginningHostAddress = ipAddress.getBeginningHostAddress(ipMask);

        return beginningHostAddress.getValue();
    }
}
