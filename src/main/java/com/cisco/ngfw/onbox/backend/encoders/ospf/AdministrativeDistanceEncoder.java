/*
 * Builds an AdministrativeDistance for OSPF, replacing the object's initial inter-area, intra-area
 * and external values only when the reader reports at least one of the three distance qualifiers
 * as enabled.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.ospf.AdministrativeDistance;

import org.springframework.stereotype.Component;

/**
 * Administrative distance encoder for handling OSPF configuration
 */
@Component
public class AdministrativeDistanceEncoder extends BaseEncoder<AdministrativeDistance> {

  @Override
  public AdministrativeDistance encode(SmartCLIReader reader) {
    AdministrativeDistance administrativeDistance = new AdministrativeDistance();

    // When none of the three is enabled, the object is returned with whatever values its
    // constructor set.
    if (reader.anyEnabled("/interAreaDistance", "/intraAreaDistance", "/externalDistance")) {
      // Each call passes the field's current value as the fallback, so when only
      // "/externalDistance" is present the inter-area and intra-area distances keep their
      // constructed values.
      administrativeDistance.setInterArea(reader.getShortValue(
          "/interAreaDistance", "distance", administrativeDistance.getInterArea()));

      administrativeDistance.setIntraArea(reader.getShortValue(
          "/intraAreaDistance", "distance", administrativeDistance.getIntraArea()));

      administrativeDistance.setExternal(reader.getShortValue(
          "/externalDistance", "distance", administrativeDistance.getExternal()));
    }

    return administrativeDistance;
  }
}
