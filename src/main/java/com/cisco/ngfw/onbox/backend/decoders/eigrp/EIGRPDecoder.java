/*
 * Writes an EIGRP model into CLI template paths in a fixed order: AS number, process
 * configuration, network objects, routing interfaces, neighbors, default distribution ACLs,
 * distribute lists and redistributed protocols. Each nested part goes to an injected sub-decoder
 * that shares the same writer, while network objects are written here under one repeating path.
 */
package com.cisco.ngfw.onbox.backend.decoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.routing.eigrp.EIGRP;

import java.util.Iterator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EIGRPDecoder extends BaseDecoder<EIGRP> {

  /**
   * Sub-decoders injected by the constructor; decode calls each one once, in the order it lists
   * them.
   */
  private EigrpProcessConfigurationDecoder processConfigurationDecoder;
  private EigrpDistributeListDecoder distributeListDecoder;
  private EigrpRoutingInterfacesDecoder routingInterfacesDecoder;
  private EigrpNeighborDecoder neighborDecoder;
  private EigrpRedistributeProtocolDecoder redistributeProtocolDecoder;

  @Autowired
  public EIGRPDecoder(EigrpProcessConfigurationDecoder processConfigurationDecoder,
                      EigrpDistributeListDecoder distributeListDecoder,
                      EigrpRoutingInterfacesDecoder routingInterfacesDecoder,
                      EigrpNeighborDecoder neighborDecoder,
                      EigrpRedistributeProtocolDecoder redistributeProtocolDecoder) {
    this.processConfigurationDecoder = processConfigurationDecoder;
    this.distributeListDecoder = distributeListDecoder;
    this.routingInterfacesDecoder = routingInterfacesDecoder;
    this.neighborDecoder = neighborDecoder;
    this.redistributeProtocolDecoder = redistributeProtocolDecoder;
  }

  @Override
  public void decode(EIGRP eigrp, SmartCLIWriter writer) {
    writer.setValue("/eigrp", "autonomous-system", eigrp.getAsNumber());
    // Process configuration comes right after the AS number, and its decoder writes nothing when
    // that configuration is null.
    this.processConfigurationDecoder.decode(eigrp.getProcessConfiguration(), writer);

    // A null network list writes nothing here. The loop calls duplicateLast only between entries
    // and never after the last, so three networks give set, duplicate, set, duplicate, set, with
    // two duplications in all.
    if(eigrp.getNetworks() != null) {
      Iterator<NetworkObject> networkIterator = eigrp.getNetworks().iterator();
      while(networkIterator.hasNext()) {
        writer.setValue("/routingNetwork", "network-object", networkIterator.next());
        if(networkIterator.hasNext()) {
          writer.duplicateLast("/routingNetwork");
        }
      }
    }

    this.routingInterfacesDecoder.decode(eigrp.getRoutingInterfaces(), writer);
    this.neighborDecoder.decode(eigrp.getNeighbors(), writer);
    writer.setValue("/defaultDistributionIn", "acl", eigrp.getDefaultRouteDistributionIn());
    writer.setValue("/defaultDistributionOut", "acl", eigrp.getDefaultRouteDistributionOut());
    this.distributeListDecoder.decode(eigrp.getDistributionList(), writer);
    this.redistributeProtocolDecoder.decode(eigrp.getRedistributeProtocols(), writer);
  }

}
