/*
 * Writes the active-interfaces model by enabling the passive-by-default path. Then, for each
 * member interface, it calls duplicateLast on the exclude path before setting that interface
 * there, so every listed interface ends up written as an exclusion.
 */
package com.cisco.ngfw.onbox.backend.decoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpActiveInterfaces;

import org.springframework.stereotype.Component;

@Component
public class EigrpActiveInterfacesDecoder extends BaseDecoder<EigrpActiveInterfaces> {

  @Override
  public void decode(EigrpActiveInterfaces activeInterfaces, SmartCLIWriter writer) {
    writer.enable("/passiveDefault");
    for(AddressableNetworkInterface intf: activeInterfaces.getMembers()) {
      writer.duplicateLast("/passiveExclude");
      writer.setValue("/passiveExclude", "interface", intf);
    }
  }
}
