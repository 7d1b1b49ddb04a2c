/*
 * Produces OSPF area ranges, one AreaRange per "/areaRange" record, each holding the area id, the
 * summarised network object and an advertise flag.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.routing.ospf.AreaRange;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class AreaRangeEncoder extends BaseEncoder<AreaRange> {

  @Override
  public List<AreaRange> encodeAll(SmartCLIReader reader) {

    List<AreaRange> areaRanges = new ArrayList<>();

    // Ranges are appended in reader order, and an empty list results when there are none.
    while (reader.hasNext("/areaRange")) {
      AreaRange areaRange = new AreaRange();
      areaRange.setAreaId(reader.getValue("/areaRange", "area-id"));
      areaRange.setAddressNetwork(reader.peekEntityValue(
          NetworkObject.class, "/areaRange", "network-object"));
      String rangeParams = reader.peekValue("/areaRange", "range-parameters");
      // A blank or missing range-parameters value leaves the advertise flag at its initial value.
      // Any non-blank text sets it, and only exactly "advertise" gives true, so "not-advertise"
      // gives false.
      if (!StringUtils.isBlank(rangeParams)) {
        areaRange.setAdvertise(
            StringUtils.equals(rangeParams, "advertise"));
      }

      areaRanges.add(areaRange);
    }

    return areaRanges;
  }
}
