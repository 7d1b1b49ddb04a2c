/*
 * Assembles the full EIGRP routing model from one CLI reader. It reads the AS number, networks and
 * default distribution ACLs directly. It delegates the process configuration, routing interfaces,
 * neighbors, distribute lists and redistributed protocols to five injected encoders. Every step
 * shares the reader and runs in the fixed order of encode. No presence check guards the block, so
 * every setter is called with whatever the reader or sub-encoder returns.
 */
package com.cisco.ngfw.onbox.backend.encoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.acl.StandardAccessList;
import com.cisco.ngfw.onbox.models.routing.eigrp.EIGRP;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EIGRPEncoder extends BaseEncoder<EIGRP> {

    /**
     * Collaborators injected by Spring. The routing-interfaces and process encoders return one
     * object each, while the neighbor, distribute-list and redistribute encoders return lists
     * through encodeAll.
     */
    private EigrpProcessConfigurationEncoder processConfigurationEncoder;
    private EigrpDistributeListEncoder distributeListEncoder;
    private EigrpRoutingInterfacesEncoder routingInterfacesEncoder;
    private EigrpNeighborEncoder neighborEncoder;
    private EigrpRedistributeProtocolEncoder redistributeProtocolEncoder;

    @Autowired
    public EIGRPEncoder(EigrpProcessConfigurationEncoder processConfigurationEncoder, EigrpDistributeListEncoder distributeListEncoder, 
            EigrpRoutingInterfacesEncoder routingInterfacesEncoder, EigrpNeighborEncoder neighborEncoder, 
            EigrpRedistributeProtocolEncoder redistributeProtocolEncoder) {
        this.processConfigurationEncoder = processConfigurationEncoder;
        this.distributeListEncoder = distributeListEncoder;
        this.routingInterfacesEncoder = routingInterfacesEncoder;
        this.neighborEncoder = neighborEncoder;
        this.redistributeProtocolEncoder = redistributeProtocolEncoder;
    }

    @Override
    public EIGRP encode(SmartCLIReader reader) {

        EIGRP eigrp = new EIGRP();
        eigrp.setAsNumber(reader.getValue("/eigrp", "autonomous-system"));
        eigrp.setProcessConfiguration(processConfigurationEncoder.encode(reader));
        // Networks and the two default distribution ACLs are resolved by the reader into typed
        // entity objects from the named attribute, rather than stored as strings.
        eigrp.setNetworks(reader.getAllEntityValues(NetworkObject.class, "/routingNetwork", "network-object"));
        eigrp.setRoutingInterfaces(routingInterfacesEncoder.encode(reader));
        eigrp.setNeighbors(neighborEncoder.encodeAll(reader));
        eigrp.setDefaultRouteDistributionIn(reader.getEntityValue(StandardAccessList.class, "/defaultDistributionIn", "acl"));
        eigrp.setDefaultRouteDistributionOut(reader.getEntityValue(StandardAccessList.class, "/defaultDistributionOut", "acl"));
        eigrp.setDistributionList(distributeListEncoder.encodeAll(reader));
        eigrp.setRedistributeProtocols(redistributeProtocolEncoder.encodeAll(reader));

        return eigrp;
    }
}
