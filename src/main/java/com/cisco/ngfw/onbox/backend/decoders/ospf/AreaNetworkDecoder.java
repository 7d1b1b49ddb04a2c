/*
 * Writes one OSPF area network as a /network entry holding its IPv4 network object and tag
 * interface; a null network writes nothing.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.ospf.AreaNetwork;

import org.springframework.stereotype.Component;

@Component
public class AreaNetworkDecoder  extends BaseDecoder<AreaNetwork> {

    @Override
    public void decode(AreaNetwork areaNetwork, SmartCLIWriter writer) {
        if (areaNetwork != null) {

            // Duplicating before the values are set gives each network its own /network copy.
            writer.duplicateLast("/network");
            writer.setValue("/network", "network-object", areaNetwork.getIpv4Network());
            writer.setValue("/network", "tag-interface", areaNetwork.getTagInterface());
        }
    }

}
