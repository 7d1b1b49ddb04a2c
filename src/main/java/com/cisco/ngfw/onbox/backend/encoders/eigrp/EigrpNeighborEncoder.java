/*
 * Lists EIGRP neighbors, one per "/neighborRouter" entry, each holding its IP address and the
 * interface read from that same entry.
 */
package com.cisco.ngfw.onbox.backend.encoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpNeighbor;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class EigrpNeighborEncoder extends BaseEncoder<EigrpNeighbor> {

    @Override
    public List<EigrpNeighbor> encodeAll(SmartCLIReader reader) {

        List<EigrpNeighbor> neighbors = new ArrayList<>();
        // The result is an empty list rather than null when no entry exists. The interface comes
        // from a peek read made alongside the address read.
        while (reader.hasNext("/neighborRouter")) {
            EigrpNeighbor eigrpNeighbor = new EigrpNeighbor();
            eigrpNeighbor.setIpAddress(reader.getValue("/neighborRouter", "ip-address"));
            eigrpNeighbor.setNeighborInterface(reader.peekEntityValue(AddressableNetworkInterface.class, "/neighborRouter", "interface"));
            neighbors.add(eigrpNeighbor);
        }

        return neighbors;
    }
}
