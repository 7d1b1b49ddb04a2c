/*
 * Writes the passive-interfaces model by enabling the not-passive-by-default path. Then, for each
 * member, it calls duplicateLast on the include path before setting that interface there,
 * mirroring EigrpActiveInterfacesDecoder with the opposite default and the include path.
 */
package com.cisco.ngfw.onbox.backend.decoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpPassiveInterfaces;

import org.springframework.stereotype.Component;

@Component
public class EigrpPassiveInterfacesDecoder extends BaseDecoder<EigrpPassiveInterfaces> {
  @Override
  public void decode(EigrpPassiveInterfaces passiveInterfaces, SmartCLIWriter writer) {
    writer.enable("/noPassiveDefault");
    for(AddressableNetworkInterface intf: passiveInterfaces.getMembers()) {
      writer.duplicateLast("/passiveInclude");
      writer.setValue("/passiveInclude", "interface", intf);
    }
  }
}
