/*
 * Writes a BGP model into a SmartCLIWriter: the AS number under "/bgp", then the IPv4 and IPv6
 * address families through their injected decoders, then the router id under "/bgpRouterId". Both
 * family decoders skip a null family, so a missing family writes nothing of its own.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.backend.decoders.bgp.addressfamily.AFIPv4Decoder;
import com.cisco.ngfw.onbox.backend.decoders.bgp.addressfamily.AFIPv6Decoder;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFBase;

import java.util.Objects;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BGPDecoder extends BaseDecoder<BGP>{
    private AFIPv4Decoder afiPv4Decoder;

    private AFIPv6Decoder afiPv6Decoder;

    @Autowired
    public BGPDecoder(AFIPv4Decoder afiPv4Decoder, AFIPv6Decoder afiPv6Decoder ) {
        super();
        this.afiPv4Decoder = afiPv4Decoder;
        this.afiPv6Decoder = afiPv6Decoder;
    }

    @Override
    public void decode(BGP entity, SmartCLIWriter writer) {
        //BGP
        writer.setValue("/bgp", "as-number", entity.getAsNumber());

        //AFIPV4
        afiPv4Decoder.decode(entity.getAddressFamilyIPv4(), writer);

        // The "/pseudoAddressFamily" entry is duplicated only when both families exist. The call
        // has to come after the IPv4 decode, which sets that entry's protocol to ipv4, and before
        // the IPv6 decode sets it again.
        if (Stream.of(new AFBase[]{entity.getAddressFamilyIPv4(), entity.getAddressFamilyIPv6()}).allMatch(Objects::nonNull)) {
            writer.duplicateLast("/pseudoAddressFamily");
        }

        //AFIPV6
        afiPv6Decoder.decode(entity.getAddressFamilyIPv6(), writer);

        //BGP Router Id
        writer.setValue("/bgpRouterId", "router-id", entity.getRouterId());
    }
}
