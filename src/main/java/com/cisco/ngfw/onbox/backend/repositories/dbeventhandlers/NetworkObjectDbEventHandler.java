/*
 * Before a network object is written, fills its derived address fields from its value and subtype,
 * and for FQDN objects decides which FQDN id it carries. beforeDbWriteEvent splits the value into
 * an IP address plus prefix or mask for host, network and range subtypes. It passes FQDN creates
 * and edits to beforeCreateNetworkObject or beforeEditNetworkObject, which either take a fresh id
 * from FQDNIdManager or reuse a stored one. The edit path compares the incoming object with the
 * stored object and with that object's deployed predecessor. Reads are not handled.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.FQDNIdManager;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.relations.Predecessor;
import com.cisco.ngfw.onbox.utils.ipaddress.SubnetUtilities;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NetworkObjectDbEventHandler extends ConfigEntityDbEventHandlerBase<NetworkObject> {

    private static Logger logger = LoggerFactory.getLogger(NetworkObjectDbEventHandler.class);

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    FQDNIdManager fqdnIdManager;

    @Override
    public void beforeDbWriteEvent(NetworkObject entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        
        if (null != entity) {
	        // Nothing is derived unless both the value and the subtype are set.
	        if (null != entity.getValue() && null != entity.getSubType()) {
	            NetworkObjectType subType = entity.getSubType();
	            Boolean isSubTypeHost = subType.equals(NetworkObjectType.HOST);
	            Boolean isSubTypeNetwork = subType.equals(NetworkObjectType.NETWORK);
	            Boolean isSubTypeFqdn = subType.equals(NetworkObjectType.FQDN);
	            Boolean isSubTypeIpRange = subType.equals(NetworkObjectType.RANGE);
	            String ipAddressValue = entity.getValue();
	
	            Boolean isIPV4 = true;
	            // Any colon marks the value as IPv6. Everything else, including FQDN names, is
	            // treated as IPv4 for the branches below.
	            if (ipAddressValue.contains(":")) {
	                isIPV4 = false;
	            }
	            logger.debug("network value: {} and subtype is {}", ipAddressValue, subType.toString());

	            // FQDN id handling needs both parameter objects and runs only for CREATE and EDIT.
	            // Every other event leaves the id as sent.
	            if(isSubTypeFqdn && dbEventParams != null && repositoryParam != null) {
	                DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();
	                if(dbEvent == DbEventParams.DbEventType.CREATE) {
	                    beforeCreateNetworkObject(entity, repositoryParam);
	                } else if(dbEvent == DbEventParams.DbEventType.EDIT) {
	                    beforeEditNetworkObject(entity, repositoryParam);
	                }
	            }

	            if (isSubTypeIpRange) {
	                entity.setIsIPV4(isIPV4);
	                entity.setIpAddress(ipAddressValue.split("-")[0]);
	            }
	
	            // An IPv4 host always gets prefix 32 and the all-ones mask.
	            if (isIPV4 && isSubTypeHost) {
	                entity.setIsIPV4(true);
	                entity.setIpAddress(ipAddressValue);
	                entity.setSubnetCIDRFormat("32");
	                entity.setSubnetDottedFormat("255.255.255.255");
	            } else if (isIPV4 && isSubTypeNetwork) {
	                entity.setIsIPV4(true);
	                // The value must contain a slash, because the part after it is read directly
	                // as the mask or prefix.
	                String ipAddressValues[] = ipAddressValue.split("/");
	                entity.setIpAddress(ipAddressValues[0]);
	                if (ipAddressValues[1].contains(".")) {
	                    // if given subnet value is in dotted decimal notation
	                    entity.setSubnetDottedFormat(ipAddressValues[1]);
	                    String resolvedAddressValue = SubnetUtilities.convertToCidrNotation(ipAddressValue);
	                    if (null != resolvedAddressValue)
	                        entity.setSubnetCIDRFormat(resolvedAddressValue.split("/")[1]);
	                } else {
	                    // if given subnet value is in the CIDR Notation
	                    entity.setSubnetCIDRFormat(ipAddressValues[1]);
	                    if (ipAddressValues[1].matches("0+")) {
	                        // if 0/0 or 0.0.0.0/0 is given
	                        entity.setSubnetDottedFormat("0.0.0.0");
	                    } else {
	                        // Other prefixes are converted, and the mask is read as the second
	                        // space-separated part of the result. A null result leaves the mask
	                        // unset.
	                        String resolvedAddressValue = SubnetUtilities.convertToDecimalNotation(ipAddressValue);
	                        if (null != resolvedAddressValue)
	                            entity.setSubnetDottedFormat(resolvedAddressValue.split(" ")[1]);
	                    }
	                }
	            } else if (!isIPV4 && isSubTypeNetwork) {
	                // IPv6 has no dotted mask, so the prefix fills both fields. Example:
	                // 2001:db8::/32 stores address 2001:db8:: and 32 in both fields.
	                String ipAddressValues[] = ipAddressValue.split("/");
	                entity.setIpAddress(ipAddressValues[0]);
	                entity.setSubnetCIDRFormat(ipAddressValues[1]);
	                entity.setSubnetDottedFormat(ipAddressValues[1]);
	            } else if (!isIPV4 && isSubTypeHost) {
	                entity.setIpAddress(ipAddressValue);
	                entity.setSubnetCIDRFormat("128");
	                entity.setSubnetDottedFormat("128");
	            }
	            logger.debug("{} ip address: {} and CIDRFormat: {} and dotted format: {}", ipAddressValue,
	                         entity.getIpAddress(), entity.getSubnetCIDRFormat(), entity.getSubnetDottedFormat());
	        }
        }
    }

    private void beforeCreateNetworkObject(ConfigEntity entity, RepositoryParam repositoryParam) {
        // A client create always gets a new id. An internal create keeps an id it already carries
        // and gets one only when none is set.
        boolean assignFQDNId = repositoryParam.isFromClientRequest() || ((NetworkObject)entity).getFqdnId() == null;

        if(assignFQDNId) {
            // Assign ID to fqdn network object
            NetworkObject networkObject = (NetworkObject)entity;
            long nextId = fqdnIdManager.assignNextFQDNId(repositoryParam);
            networkObject.setFqdnId(nextId);
        }
    }

    private void beforeEditNetworkObject(ConfigEntity entity, RepositoryParam repositoryParam) {
        boolean assignFQDNId = repositoryParam.isFromClientRequest() || ((NetworkObject)entity).getFqdnId() == null;
        NetworkObject networkObject = (NetworkObject)entity;
        // The stored version is required. Without it the edit fails with GENERAL.unknownError
        // below.
        NetworkObject origNetworkObj = configurationEntityRepository.getObjectByUuid(NetworkObject.class, networkObject.getUuid(), repositoryParam);
        if(origNetworkObj != null) {
            // An object that was stored under another subtype and is now FQDN gets a new id when
            // assignFQDNId holds.
            if(assignFQDNId && origNetworkObj.getSubType() != NetworkObjectType.FQDN) {
                // Stored object was not an FQDN object, so assign a new FQDN id
                long nextId = fqdnIdManager.assignNextFQDNId(repositoryParam);
                networkObject.setFqdnId(nextId);

            } else if(origNetworkObj.getPredecessor() != null) {
                // Stored object has a deployed predecessor

                Predecessor predecessor = origNetworkObj.getPredecessor();
                NetworkObject deployedObj = (NetworkObject)predecessor.getEndNode();
                // The deployed copy counts as changed when its value or DNS resolution differs
                // from the incoming object. If neither differs, the id is left as sent.
                if(deployedObj != null && (!deployedObj.getValue().equals(networkObject.getValue()) || deployedObj.getDnsResolution() != networkObject.getDnsResolution())) {
                    // Deployed fqdn object was changed

                    if(deployedObj.getFqdnId() < origNetworkObj.getFqdnId()) {
                        // Set the edited fqdn object's FQDN id same as existing.
                        networkObject.setFqdnId(origNetworkObj.getFqdnId());
                    } else if(assignFQDNId) {
                        long nextId = fqdnIdManager.assignNextFQDNId(repositoryParam);
                        networkObject.setFqdnId(nextId);
                    }
                }

            } else if(assignFQDNId && origNetworkObj.getObjectState() != ObjectState.COMMITTED) {
                // Stored object is not committed and has no predecessor, so assign a new FQDN id
                long nextId = fqdnIdManager.assignNextFQDNId(repositoryParam);
                networkObject.setFqdnId(nextId);

            } else {
                // Copy ID of stored fqdn network object
                networkObject.setFqdnId(origNetworkObj.getFqdnId());
            }
        } else {
            logger.error("Unable to assign the FQDN id to the FQDN network object");
            throw new ApplicationException("GENERAL.unknownError");
        }
    }

    @Override
    public void afterDbReadEvent(Collection<NetworkObject> entities,
                                                        DbEventParams dbEventParams,
                                                        RepositoryParam repositoryParam) {
        //Read events need not be handled here
    }
}
