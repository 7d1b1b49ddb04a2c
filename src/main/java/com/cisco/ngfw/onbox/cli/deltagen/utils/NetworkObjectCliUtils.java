/*
 * Prepares network objects for CLI output with three independent helpers. One resolves a
 * collection of objects and groups through DeltaCliRuntime and flattens nested groups into a
 * deduplicated, first-seen-ordered list. Another appends each object of such a list to an IPv4,
 * IPv6 or other list by its subtype and the address it starts with. The third takes an
 * "address/mask" value, validates the address and hands it to
 * SubnetUtilities.convertToDecimalNotation, treating an all-zero wildcard specially, and returns
 * null whenever it cannot convert.
 */
package com.cisco.ngfw.onbox.cli.deltagen.utils;

import com.cisco.ngfw.onbox.cli.deltagen.DeltaCliRuntime;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.ipaddress.IPMask;
import com.cisco.ngfw.onbox.utils.ipaddress.SubnetUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkObjectCliUtils {
    private static Logger logger = LoggerFactory.getLogger(NetworkObjectCliUtils.class);


    public static List<NetworkObject> resolveToNetworkObjects(Collection<? extends NetworkObjectBase> networks,
            DeltaCliRuntime deltaCliRuntime, boolean isForDeploying)
    {
        // Keyed by UUID so an object reached directly and through a group is kept once, at its
        // first position; e.g. [A, group{A, B}] yields [A, B].
        LinkedHashMap<String, NetworkObject> networkObjects = new LinkedHashMap<String, NetworkObject>();

        if (networks != null && networks.size() > 0)
        {
            for (NetworkObjectBase nwBase : networks)
            {
                // Each entry is resolved through the runtime first; a result that is neither a
                // NetworkObject nor a NetworkObjectGroup is skipped without notice.
                nwBase = deltaCliRuntime.resolveReferencedEntity(nwBase, isForDeploying);

                if (nwBase instanceof NetworkObject)
                {
                    if (!networkObjects.containsKey(nwBase.getUuid()))
                    {
                        networkObjects.put(nwBase.getUuid(), (NetworkObject)nwBase);
                    }
                }
                else if (nwBase instanceof NetworkObjectGroup)
                {
                    // Recurses so groups nested inside groups are flattened to their leaf objects.
                    List<NetworkObject> members = resolveToNetworkObjects(((NetworkObjectGroup) nwBase).getNetworkObjects(), deltaCliRuntime, isForDeploying);
                    for (NetworkObject member : members)
                    {
                        if (!networkObjects.containsKey(member.getUuid()))
                        {
                            networkObjects.put(member.getUuid(), member);
                        }
                    }
                }
            }
        }
        // Returns an empty list when networks is null or empty.
        return new ArrayList<NetworkObject>(networkObjects.values());
    }

    /**
     * Appends to the three caller-supplied lists without clearing them, so existing contents are
     * kept.
     */
    public static void sortObjectsByIpVersion(List<NetworkObject> fromNetworkObjects,
            List<NetworkObject> toIpv4Objects, List<NetworkObject> toIpv6Objects, List<NetworkObject> toOtherObjects)
    {
        for (NetworkObject networkObject : fromNetworkObjects)
        {
            if (networkObject.getSubType() == NetworkObjectType.FQDN)
            {
                toOtherObjects.add(networkObject);
            }
            else if (networkObject.getSubType() == NetworkObjectType.HOST
                    || networkObject.getSubType() == NetworkObjectType.NETWORK)
            {
                // A HOST or NETWORK value is "addr" or "addr/len"; only the part before the slash
                // decides the IP version.
                String[] toks = networkObject.getValue().split("/");
                IPAddress ipAddr = new IPAddress(toks[0]);
                if (ipAddr.isIPV6())
                {
                    toIpv6Objects.add(networkObject);
                }
                else
                {
                    toIpv4Objects.add(networkObject);
                }
            }
            else if (networkObject.getSubType() == NetworkObjectType.RANGE)
            {
                // A RANGE value is "start-end"; its start address decides the version.
                String[] toks = networkObject.getValue().split("-");
                IPAddress ipAddr = new IPAddress(toks[0]);
                if (ipAddr.isIPV6())
                {
                    toIpv6Objects.add(networkObject);
                }
                else
                {
                    toIpv4Objects.add(networkObject);
                }
            }
            else 
            {
                // Any other subtype is logged and left out of all three lists.
                logger.error("Unknown NetworkObject type {} with object {}", networkObject.getSubType(), networkObject.getName());
            }
        }

    }

    //converts subnet/netmask notation to the decimal format
    public static String convertSubnetValueToDecimalNotation(String value)
    {
        String returnValue = null;
        String addressStr = value;
        String maskStr = null;
        
        String[] parts = addressStr.split("/");
        if (parts.length == 2)
        {
            addressStr = parts[0];
            maskStr = parts[1];

            IPAddress ipAddr = null;
            try
            {
                ipAddr = new IPAddress(addressStr);
                // Wildcard addresses pass even if isLegalIPAddress rejects them; any other failing
                // address is routed to the catch below as unparseable.
                if (null != ipAddr && 
                    !ipAddr.equals(IPAddress.WILD_ANY) && 
                    !ipAddr.equals(IPAddress.IPV6_WILD_ANY) &&
                    !IPAddress.isLegalIPAddress(ipAddr.getIpString()))
                {
                    throw new NumberFormatException();
                }
            }
            catch (NumberFormatException e)
            {
                ipAddr = null;
            }

            // A null address here means the part before the slash could not be parsed, so null is
            // returned.
            if (ipAddr != null)
            {
                if (maskStr != null)
                {
                    // Special case: a wildcard address paired with an all-zero mask written as
                    // digits, such as "0" or "00", or as a dotted mask.
                    if ( (ipAddr.equals(IPAddress.WILD_ANY) || ipAddr.equals(IPAddress.IPV6_WILD_ANY)) && (maskStr.matches("^[0]+$") || new IPAddress(maskStr).equals("0.0.0.0")))
                    {
                        //wildcard address with an all-zero mask
                        if(ipAddr.isIPV6() && maskStr.matches("^[0]+$")) 
                            returnValue = ipAddr + "/" + maskStr;
                        else {
                            // The IPv6 wildcard with a zero prefix is returned unchanged;
                            // otherwise the mask is built from prefix 0 or from the mask string.
                            IPMask mask;
                            if(maskStr.matches("^[0]+$"))
                                mask = new IPMask(0);
                            else
                                mask = new IPMask(maskStr);
                            returnValue = SubnetUtilities.convertToDecimalNotation(ipAddr, mask, true);
                        }
                    }
                    else
                    {
                        // All other address/mask pairs are converted from the original whole
                        // string.
                        returnValue = SubnetUtilities.convertToDecimalNotation(value);
                    }
                }
            }
            else
            {
                /* may already be in decimal format, nothing to convert */
                returnValue = null;
            }
        }
        else
        {
            /* may already be in decimal format, nothing to convert */
            returnValue = null;
        }
        // Null signals that nothing was converted, so callers must check before use.
        return returnValue;
    }

}
