/*
 * Writes one OSPF area: the area id for every non-null area, and then, only when the area carries
 * some property, a properties block holding authentication, default cost and the nested parts. The
 * area type, networks, ranges, virtual links and filter list each go to their own injected
 * decoder, called in that fixed order after the authentication and cost values are written.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.ospf.Area;
import com.cisco.ngfw.onbox.utils.Utils;

import java.util.Collection;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AreaDecoder extends BaseDecoder<Area> {
    private AreaTypeDecoder areaTypeDecoder;
    private AreaNetworkDecoder areaNetworkDecoder;
    private AreaRangeDecoder areaRangeDecoder;
    private VirtualLinkDecoder virtualLinkDecoder;
    private PrefixFilterDecoder prefixFilterDecoder;

    @Autowired
    public AreaDecoder(AreaTypeDecoder areaTypeDecoder, AreaNetworkDecoder areaNetworkDecoder,
            AreaRangeDecoder areaRangeDecoder, VirtualLinkDecoder virtualLinkDecoder,
            PrefixFilterDecoder prefixFilterDecoder) {
        this.areaTypeDecoder = areaTypeDecoder;
        this.areaNetworkDecoder = areaNetworkDecoder;
        this.areaRangeDecoder = areaRangeDecoder;
        this.virtualLinkDecoder = virtualLinkDecoder;
        this.prefixFilterDecoder = prefixFilterDecoder;
    }

    @Override
    public void decode(Area area, SmartCLIWriter writer) {
        if (null != area) {
            // duplicateLast runs before the id is set, so each area gets its own /areaId copy; the
            // same pattern is used for /pseudoAreaConfiguration below.
            writer.duplicateLast("/areaId");
            writer.setValue("/areaId", "area-id", area.getAreaId());
            // The properties block is skipped when the Utils checks find nothing in
            // authentication, default cost or area type, and nothing in the four collections; an
            // area with only an id then writes just its /areaId entry.
            if (Utils.anyNotNull(new Object[]{area.getAuthentication(), area.getDefaultCost(), area.getAreaType()})
                    || Utils.anyNonEmpty(new Collection[]{area.getAreaNetworks(), area.getAreaRanges(),area.getVirtualLinks(), area.getFilterList()})) {
                
                writer.duplicateLast("/pseudoAreaConfiguration");
                writer.setValue("/pseudoAreaConfiguration", "area-id", area.getAreaId());
                writer.setValue("/pseudoAreaConfiguration", "options", "properties");

                Optional.ofNullable(area.getAuthentication()).ifPresent(auth -> {
                    // PASSWORD only enables /areaAuth with no value, MESSAGE_DIGEST writes the
                    // enum itself as auth-type, and any other value writes nothing for
                    // authentication.
                    switch (auth) {
                        case PASSWORD:
                            writer.enable("/areaAuth");
                            break;
                        case MESSAGE_DIGEST:
                            writer.setValue("/areaAuth", "auth-type", area.getAuthentication());
                            break;
                        default:
                            break;
                    }
                });

                writer.setValue("/areaDefaultCost", "cost-value", area.getDefaultCost());

                areaTypeDecoder.decode(area.getAreaType(), writer);
                areaNetworkDecoder.decode(area.getAreaNetworks(), writer);
                areaRangeDecoder.decode(area.getAreaRanges(), writer);
                virtualLinkDecoder.decode(area.getVirtualLinks(), writer);
                prefixFilterDecoder.decode(area.getFilterList(), writer);
            }
        }
    }

}
