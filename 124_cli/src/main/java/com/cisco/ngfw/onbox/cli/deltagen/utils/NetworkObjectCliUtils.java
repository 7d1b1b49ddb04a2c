/*
 * Helpers for CLI generation over network objects. One splits a list of objects into IPv4, IPv6
 * and other lists by the address at the start of each object's value. The other passes subnet
 * conversion on to NetworkObjectUtils.
 */
package com.cisco.ngfw.onbox.cli.deltagen.utils;

import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.utils.NetworkObjectUtils;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkObjectCliUtils {
    private static Logger logger = LoggerFactory.getLogger(NetworkObjectCliUtils.class);


    /**
     * Each input object is added to at most one output list, in input order. The output lists are
     * only appended to and are never cleared, so callers should pass empty lists.
     */
    public static void sortObjectsByIpVersion(List<NetworkObject> fromNetworkObjects,  List<NetworkObject> toIpv4Objects,  List<NetworkObject> toIpv6Objects, List<NetworkObject> toOtherObjects) {
        for (NetworkObject networkObject : fromNetworkObjects) {
            // FQDN values are names rather than addresses, so they go to the other list without
            // any IP parsing.
            if (networkObject.getSubType() == NetworkObjectType.FQDN) {
                toOtherObjects.add(networkObject);
            } else if (networkObject.getSubType() == NetworkObjectType.HOST || networkObject.getSubType() == NetworkObjectType.NETWORK) {
                // process host, subnet
                String[] toks = networkObject.getValue().split("/");
                IPAddress ipAddr = new IPAddress(toks[0]);
                if (ipAddr.isIPV6()) {
                    toIpv6Objects.add(networkObject);
                } else {
                    toIpv4Objects.add(networkObject);
                }
            } else if (networkObject.getSubType() == NetworkObjectType.RANGE) {
                String[] toks = networkObject.getValue().split("-");
                IPAddress ipAddr = new IPAddress(toks[0]);
                if (ipAddr.isIPV6()) {
                    toIpv6Objects.add(networkObject);
                } else {
                    toIpv4Objects.add(networkObject);
                }
            } else {
                // Objects of any other subtype, or with a null subtype, are logged and left out of
                // all three lists.
                logger.error("Unknown NetworkObject type {} with object {}", networkObject.getSubType(), networkObject.getName());
            }
        }
    }

    public static String convertSubnetValueToDecimalNotation(String value) {
        return NetworkObjectUtils.convertSubnetValueToDecimalNotation(value);
    }
}
