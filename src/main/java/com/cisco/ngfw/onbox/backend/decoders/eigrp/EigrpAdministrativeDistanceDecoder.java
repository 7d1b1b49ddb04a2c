/*
 * Writes the internal and external EIGRP administrative distances as two values on the single
 * distance path, internal first; nothing else is written.
 */
package com.cisco.ngfw.onbox.backend.decoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpAdministrativeDistance;

import org.springframework.stereotype.Component;

@Component
public class EigrpAdministrativeDistanceDecoder extends BaseDecoder<EigrpAdministrativeDistance> {
  @Override
  public void decode(EigrpAdministrativeDistance administrativeDistance, SmartCLIWriter writer) {
    writer.setValue("/distance", "internal-distance", administrativeDistance.getInternal());
    writer.setValue("/distance", "external-distance", administrativeDistance.getExternal());
  }
}
