/*
 * Collects every /neighborInterface entry into a list of OSPF neighbors, each holding an IP
 * address string and an addressable interface entity; with no entries the list is empty, never
 * null.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.routing.ospf.Neighbor;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class NeighborEncoder extends BaseEncoder<Neighbor> {
    @Override
    public List<Neighbor> encodeAll(final SmartCLIReader reader) {
        final List<Neighbor> neighbors = new ArrayList<>();
        // Each pass adds exactly one Neighbor, in reader order, and the loop stops once hasNext
        // finds no further /neighborInterface entry.
        while (reader.hasNext("/neighborInterface")) {
            final Neighbor neighbor = new Neighbor();
            neighbor.setIpAddress(reader.getValue("/neighborInterface", "ip-address"));
            neighbor.setNeighborInterface(
                    reader.peekEntityValue(AddressableNetworkInterface.class, "/neighborInterface", "interface"));
            neighbors.add(neighbor);
        }
        return neighbors;
    }
}
