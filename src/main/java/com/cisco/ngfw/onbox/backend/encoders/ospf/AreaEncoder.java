/*
 * Builds the OSPF area list in two passes over one reader. The first pass creates an Area for each
 * "/areaId" record and indexes it by id. The second pass walks the "/pseudoAreaConfiguration"
 * records, finds the matching area and fills in its authentication, default cost, networks,
 * ranges, type, filter list and virtual links through the injected sub-encoders. A configuration
 * record naming an undeclared area is logged, reported as a violation and skipped.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.ospf.Area;
import com.cisco.ngfw.onbox.models.routing.ospf.Authentication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The area encoder for handling OSPF configuration
 */
@Component
public class AreaEncoder extends BaseEncoder<Area> {
  /**
   * Used to log configuration records that name an area id with no matching "/areaId" record.
   */
  private static final Logger LOGGER = Logger.getLogger(AreaEncoder.class);

  private AreaNetworkEncoder areaNetworkEncoder;
  private AreaTypeEncoder areaTypeEncoder;
  private AreaRangeEncoder areaRangeEncoder;
  private PrefixFilterEncoder prefixFilterEncoder;
  private VirtualLinkEncoder virtualLinkEncoder;

  @Autowired
  public AreaEncoder(
      AreaNetworkEncoder areaNetworkEncoder,
      AreaTypeEncoder areaTypeEncoder,
      AreaRangeEncoder areaRangeEncoder,
      PrefixFilterEncoder prefixFilterEncoder,
      VirtualLinkEncoder virtualLinkEncoder) {
    this.areaNetworkEncoder = areaNetworkEncoder;
    this.areaTypeEncoder = areaTypeEncoder;
    this.areaRangeEncoder = areaRangeEncoder;
    this.prefixFilterEncoder = prefixFilterEncoder;
    this.virtualLinkEncoder = virtualLinkEncoder;
  }

  @Override
  public List<Area> encodeAll(SmartCLIReader reader) {

    List<Area> areas = new ArrayList<>();
    // The map and the list hold the same Area objects, so changes made through the map in the
    // second pass show up in the returned list. If an id repeats, the list keeps both areas but
    // the map points only to the later one, so only that one receives configuration.
    Map<String, Area> areaMap = new HashMap<>();

    // do a quick read of all area configuration and store to area map
    while (reader.hasNext("/areaId")) {
      Area area = new Area();
      area.setAreaId(reader.getValue("/areaId", "area-id"));
      areaMap.put(area.getAreaId(), area);
      areas.add(area);
    }

    // add all other configuration to corresponding area
    while (reader.hasNext("/pseudoAreaConfiguration")) {
      // The area id links this configuration record to an area created in the first pass.
      String areaId = reader.getValue("/pseudoAreaConfiguration", "area-id");
      Area area = areaMap.get(areaId);
      // if area is not configured for area id then skip the entry
      // and append validation error in context
      if (area == null) {
        LOGGER.error("Area is not configured for the given id " + areaId);
        reader.addViolation("/pseudoAreaConfiguration", "VAL.invalidOspfMissingArea", areaId);
        // The violation is recorded against "/pseudoAreaConfiguration" with the missing id as its
        // argument, and the sub-encoders are not called for this entry.
        continue;
      }
      // Authentication is set only when an "/areaAuth" record exists, and a missing auth-type then
      // defaults to PASSWORD. With no record, the area's authentication is left as it was.
      if (reader.hasNext("/areaAuth")) {
        Authentication authentication = reader.getEnumValue(
            Authentication.class, "/areaAuth", "auth-type");
        area.setAuthentication(Optional.ofNullable(authentication).orElse(Authentication.PASSWORD));
      }
      // The current default cost is passed as the fallback when no cost value is read.
      area.setDefaultCost(reader.getLongValue(
          "/areaDefaultCost", "cost-value", area.getDefaultCost()));
      // The sub-encoders run in this fixed order on the shared reader. Each call replaces the
      // area's previous value, so a second configuration record for the same id overwrites the
      // first one's networks, ranges, type, filters and links.
      area.setAreaNetworks(areaNetworkEncoder.encodeAll(reader));
      area.setAreaRanges(areaRangeEncoder.encodeAll(reader));
      area.setAreaType(areaTypeEncoder.encode(reader));
      area.setFilterList(prefixFilterEncoder.encodeAll(reader));
      area.setVirtualLinks(virtualLinkEncoder.encodeAll(reader));
    }

    return areas;
  }
}
