/*
 * Collects OSPF network statements, one AreaNetwork per "/network" record, each with its area id
 * and its network object and tag interface resolved as typed entities. AreaEncoder calls it once
 * for each area configuration record.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.routing.ospf.AreaNetwork;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AreaNetworkEncoder extends BaseEncoder<AreaNetwork> {

  @Override
  public List<AreaNetwork> encodeAll(SmartCLIReader reader) {

    List<AreaNetwork> areaNetworks = new ArrayList<>();

    // Returns an empty list when no "/network" record is available.
    while (reader.hasNext("/network")) {
      AreaNetwork areaNetwork = new AreaNetwork();
      areaNetwork.setAreaId(reader.getValue("/network", "area-id"));
      // Both references are looked up as entities of the given class from the same record, rather
      // than kept as plain text.
      areaNetwork.setIpv4Network(reader.peekEntityValue(NetworkObject.class, "/network", "network-object"));
      areaNetwork.setTagInterface(reader.peekEntityValue(AddressableNetworkInterface.class, "/network", "tag-interface"));
      areaNetworks.add(areaNetwork);
    }

    return areaNetworks;
  }
}
