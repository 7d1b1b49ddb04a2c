/*
 * Reads incoming route filters from two qualifiers, all "/distributeListIn" records first and then
 * all "/distributeListInInterface" records. Each record yields a standard access list and an
 * interface looked up as entities.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.acl.StandardAccessList;
import com.cisco.ngfw.onbox.models.routing.distributelist.IncomingRouteFilter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class IncomingRouteFilterEncoder extends BaseEncoder<IncomingRouteFilter> {

  @Override
  public List<IncomingRouteFilter> encodeAll(SmartCLIReader reader) {

    List<IncomingRouteFilter> incomingFilters = new ArrayList<>();

    String[] qualifiers = new String[] { "/distributeListIn", "/distributeListInInterface" };

    // Records of the first qualifier are drained completely before the second is read, so the
    // result keeps that grouping.
    for (String qualifier : qualifiers) {
      while (reader.hasNext(qualifier)) {
        IncomingRouteFilter incomingFilter = new IncomingRouteFilter();
        incomingFilter.setAccessList(
            reader.getEntityValue(StandardAccessList.class, qualifier, "acl"));
        // The interface is looked up with a peek call on the same record that supplied the ACL.
        incomingFilter.setInInterface(reader.peekEntityValue(
            AddressableNetworkInterface.class, qualifier, "interface"));
        incomingFilters.add(incomingFilter);
      }
    }

    return incomingFilters;
  }
}
