/*
 * Writes one OSPF area range as a fresh /areaRange copy holding its network object and, when set,
 * its advertise choice; a null range writes nothing.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.ospf.AreaRange;

import org.springframework.stereotype.Component;

@Component
public class AreaRangeDecoder extends BaseDecoder<AreaRange> {

    @Override
    public void decode(AreaRange areaRange, SmartCLIWriter writer) {
        if (areaRange != null) {

            writer.duplicateLast("/areaRange");
            writer.setValue("/areaRange", "network-object", areaRange.getAddressNetwork());

            // A null advertise flag writes no range-parameters; otherwise isTrue picks "advertise"
            // or "not-advertise".
            if (areaRange.getAdvertise() != null) {
                writer.setValue("/areaRange", "range-parameters", isTrue(areaRange.getAdvertise()) ? "advertise" : "not-advertise");
            }
        }
    }

}
