package com.cisco.ngfw.onbox.backend.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.ConfigEntityDbEventHandler;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.onbox.relations.Predecessor;
import com.cisco.ngfw.onbox.utils.ipaddress.SubnetUtilities;
import com.cisco.ngfw.onbox.utils.repositories.FQDNIdManager;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Database event handler for Network Object Entity
 */
@Component
public class NetworkObjectDbEventHandler implements ConfigEntityDbEventHandler<NetworkObject> {
    private static Logger logger = LoggerFactory.getLogger(NetworkObjectDbEventHandler.class);

    @Autowired
    protected ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    FQDNIdManager fqdnIdManager;


    /**
     * For Host and Network type NetworkObject i.e. without any wildcards
     * Set ipAddress which is a numeric form of IP without /xx
     * Set subnet values in dotted and CIDR format
     * For FQDN type, assign the fqdn id on create and edit
     *
     * @param entity         The entity being acted upon.
     * @param dbEventParams  This object allows the handler to customize its behavior based on DB event type.
     * @param repositoryParam The repository parameters object.
     */
    @Override
    public void beforeDbWriteEvent(NetworkObject entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        if(null == entity || null == entity.getValue() || null == entity.getSubType()) {
            return;
        }

        final NetworkObjectType subType = entity.getSubType();
        Boolean isSubTypeHost = subType.equals(NetworkObjectType.HOST);
        Boolean isSubTypeNetwork = subType.equals(NetworkObjectType.NETWORK);
        Boolean isSubTypeFqdn = subType.equals(NetworkObjectType.FQDN);
        Boolean isSubTypeIpRange = subType.equals(NetworkObjectType.RANGE);

        String ipAddressValue = entity.getValue();
        // Any colon marks the value as IPv6; everything else, including FQDN text, counts as IPv4
        // here, so the type-specific branches below must also check the subtype.
        Boolean isIPV4 = !ipAddressValue.contains(":");

        logger.debug("network value: {} and subtype is {}", ipAddressValue, subType.toString());
        // FQDN ids are only assigned when both params are present; with either one null the id is
        // left as it is. Execution then continues, but no address branch below matches FQDN.
        if(isSubTypeFqdn && dbEventParams != null && repositoryParam != null) {
            DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();
            if (dbEvent == DbEventParams.DbEventType.CREATE) {
                this.beforeCreateNetworkObject(entity, repositoryParam);
            } else if (dbEvent == DbEventParams.DbEventType.EDIT) {
                this.beforeEditNetworkObject(entity, repositoryParam);
            }
        } // Fall through for isSubTypeFqdn


        if(isSubTypeIpRange) {
            entity.setIsIPV4(isIPV4);
            entity.setIpAddress(ipAddressValue.split("-")[0]);
        }

        /* Derive the address and subnet fields from the value */
        if (isIPV4 && isSubTypeHost) {
            entity.setIsIPV4(Boolean.TRUE);
            entity.setIpAddress(ipAddressValue);
            entity.setSubnetCIDRFormat("32"); // "255.255.255.255" has 32 bits
            entity.setSubnetDottedFormat("255.255.255.255");
        } else if (isIPV4 && isSubTypeNetwork) {
            entity.setIsIPV4(Boolean.TRUE);
            // A network value must contain a '/', otherwise index 1 throws
            // ArrayIndexOutOfBoundsException.
            String[] ipAddressValues = ipAddressValue.split("/");
            entity.setIpAddress(ipAddressValues[0]);
            // if rawNWObject contains either dotted format OR CIDR format
            if (ipAddressValues[1].contains(".")) { // retrieved are ip address string
                entity.setSubnetDottedFormat(ipAddressValues[1]);
                // convert the dotted mask to its prefix length
                String resolvedAddressValue = SubnetUtilities.convertToCidrNotation(ipAddressValue);
                if (null != resolvedAddressValue) {
                    // If the conversion returns null, the CIDR field keeps its previous value.
                    entity.setSubnetCIDRFormat(resolvedAddressValue.split("/")[1]);
                }
            } else {
                entity.setSubnetCIDRFormat(ipAddressValues[1]);
                // if subnet is 0
                if (ipAddressValues[1].matches("0+")) {
                    entity.setSubnetDottedFormat("0.0.0.0");
                } else {
                    String resolvedAddressValue = SubnetUtilities.convertToDecimalNotation(ipAddressValue);
                    if(null != resolvedAddressValue) {
                        // The converted value is read as space-separated "address mask", and the
                        // mask is taken from the second token.
                        entity.setSubnetDottedFormat(resolvedAddressValue.split(" ")[1]);
                    }
                }
            }
        } else if (!isIPV4 && isSubTypeNetwork) {
            entity.setIsIPV4(Boolean.FALSE);
            String[] ipAddressValues = ipAddressValue.split("/");
            entity.setIpAddress(ipAddressValues[0]);
            entity.setSubnetCIDRFormat(ipAddressValues[1]);
            // IPv6 has no dotted mask, so the prefix length is stored in both fields, for example
            // "64".
            entity.setSubnetDottedFormat(ipAddressValues[1]);
        } else if (!isIPV4 && isSubTypeHost) {
            entity.setIsIPV4(Boolean.FALSE);
            entity.setIpAddress(ipAddressValue);
            // A single IPv6 host is a /128, and the same value goes in both fields.
            entity.setSubnetCIDRFormat("128");
            entity.setSubnetDottedFormat("128");
        }

        logger.debug("{} ip address: {} and CIDRFormat: {} and dotted format: {}", ipAddressValue,
                entity.getIpAddress(), entity.getSubnetCIDRFormat(), entity.getSubnetDottedFormat());

    }


    private void beforeCreateNetworkObject(ConfigEntity entity, RepositoryParam repositoryParam) {
        // Assign a fqdn id
        boolean assignFQDNId = repositoryParam.isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT,
                RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT) || ((NetworkObject) entity).getFqdnId() == null;

        if (assignFQDNId) {
            NetworkObject networkObject = (NetworkObject) entity;
            // Assign the first fqdn id available...
            long nextId =
                    fqdnIdManager.assignNextFQDNId(repositoryParam);
            networkObject.setFqdnId(nextId);
        }
    }

    private void beforeEditNetworkObject(ConfigEntity entity, RepositoryParam repositoryParam) {
        // Assign a fqdn id
        // Resolve if from import or from api user
        boolean assignFQDNId = repositoryParam.isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT,
                RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)
                || ((NetworkObject) entity).getFqdnId() == null;

        // The stored version is loaded, and the id to keep or replace is decided from it.
        NetworkObject networkObject = (NetworkObject)entity;
        NetworkObject origNetworkObj =
                configurationEntityRepository.getObjectByUuid(NetworkObject.class, networkObject.getUuid(),
                        repositoryParam);
        if(null != origNetworkObj) {
            // reassign the fqdn id if the original object was not an FQDN object
            if (assignFQDNId && origNetworkObj.getSubType() != NetworkObjectType.FQDN)
                {
                    long nextId =
                            fqdnIdManager.assignNextFQDNId(repositoryParam);
                    networkObject.setFqdnId(nextId);
                }
            else {
                // A predecessor means a deployed version exists, and its end node is that version.
                if(origNetworkObj.getPredecessor() != null) {

                    Predecessor predecessor = origNetworkObj.getPredecessor();

                    NetworkObject deployedObj = (NetworkObject) predecessor.getEndNode();

                    // if doesnt match ( original value and value that will be committed,
                    // originally deployed, dnsresolution) reset fqdn id
                    if (deployedObj != null
                            && (!deployedObj.getValue().equals(networkObject.getValue())
                            || deployedObj.getDnsResolution() != networkObject.getDnsResolution())) {

                        // If the stored object already holds a newer id than the deployed one,
                        // that id is kept, so each change after deployment does not allocate
                        // another id.
                        if(deployedObj.getFqdnId() < origNetworkObj.getFqdnId()) {
                            // keep the fqdn id of the original object
                            networkObject.setFqdnId(origNetworkObj.getFqdnId());
                        }
                        else if(assignFQDNId) {
                                long nextId =
                                        fqdnIdManager.assignNextFQDNId(repositoryParam);
                                networkObject.setFqdnId(nextId);
                        }
                    }
                } else if (assignFQDNId
                        && origNetworkObj.getObjectState() != ObjectState.COMMITTED) {
                    // the original object is not committed yet, assign a new fqdn id
                    long nextId =
                            fqdnIdManager.assignNextFQDNId(repositoryParam);
                    networkObject.setFqdnId(nextId);
                } else {
                    // else reset the fqdn from the original obj since its the same
                    networkObject.setFqdnId(origNetworkObj.getFqdnId());
                }
            }
        } else {
            // Editing an object that cannot be found in the repository is an error. The id cannot
            // be decided without the stored version.
            logger.error("Unable to assign the FQDN id to the FQDN network object");
            throw new ApplicationException("GENERAL.unknownError");
        }
    }


    @Override
    public void afterDbReadEvent(Collection<NetworkObject> entities, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
    }

}
