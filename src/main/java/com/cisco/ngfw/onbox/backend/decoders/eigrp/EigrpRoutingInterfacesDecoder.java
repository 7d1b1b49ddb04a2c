/*
 * Both member decoders come in through the constructor, so Spring must supply both beans, and
 * decode keeps no state beyond them. Which decoder runs is chosen only by the runtime subtype of
 * the argument.
 */
package com.cisco.ngfw.onbox.backend.decoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpActiveInterfaces;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpPassiveInterfaces;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpRoutingInterfaces;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Writes the passive-interface option ("active" or "passive") and hands the members to the
 * decoder of that kind, the reverse of EigrpRoutingInterfacesEncoder.
 */
@Component
public class EigrpRoutingInterfacesDecoder extends BaseDecoder<EigrpRoutingInterfaces> {
  /**
   * Each of these receives only interface sets of its own kind, after an instanceof check.
   */
  private EigrpActiveInterfacesDecoder activeInterfacesDecoder;
  private EigrpPassiveInterfacesDecoder passiveInterfacesDecoder;

  /**
   * Constructor injection makes both decoders required before this bean can be created.
   */
  @Autowired
  public EigrpRoutingInterfacesDecoder(EigrpActiveInterfacesDecoder activeInterfacesDecoder,
                                       EigrpPassiveInterfacesDecoder passiveInterfacesDecoder) {
    this.activeInterfacesDecoder = activeInterfacesDecoder;
    this.passiveInterfacesDecoder = passiveInterfacesDecoder;
  }

  @Override
  public void decode(EigrpRoutingInterfaces routingInterfaces, SmartCLIWriter writer) {
    // The option value is written before the member decoder runs; null or any other subtype
    // matches neither check, so nothing is written at all.
    if (routingInterfaces instanceof EigrpActiveInterfaces) {
      writer.setValue("/pseudoPassiveIntfOptions", "parameters", "active");
      activeInterfacesDecoder.decode((EigrpActiveInterfaces) routingInterfaces, writer);
    } else if (routingInterfaces instanceof EigrpPassiveInterfaces) {
      // Mirrors the active branch, with "passive" and the passive decoder.
      writer.setValue("/pseudoPassiveIntfOptions", "parameters", "passive");
      passiveInterfacesDecoder.decode((EigrpPassiveInterfaces) routingInterfaces, writer);
    }
  }
}
