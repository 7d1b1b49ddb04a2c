/*
 * Turns "/pseudoFilterRule" entries into one flat list of distribute lists, routing each rule by
 * its direction to the incoming or outgoing route-filter encoder. Both sub-encoders share this
 * reader and return lists of their own filter types. Those lists are appended in the order the
 * rules appear.
 */
package com.cisco.ngfw.onbox.backend.encoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpDistributeList;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EigrpDistributeListEncoder extends BaseEncoder<EigrpDistributeList> {

    private EigrpIncomingRouteFilterEncoder eigrpIncomingRouteFilterEncoder;
    private EigrpOutgoingRouteFilterEncoder eigrpOutgoingRouteFilterEncoder;

    @Autowired
    public EigrpDistributeListEncoder(EigrpIncomingRouteFilterEncoder eigrpIncomingRouteFilterEncoder, EigrpOutgoingRouteFilterEncoder eigrpOutgoingRouteFilterEncoder) {
        this.eigrpIncomingRouteFilterEncoder = eigrpIncomingRouteFilterEncoder;
        this.eigrpOutgoingRouteFilterEncoder = eigrpOutgoingRouteFilterEncoder;
    }

    @Override
    public List<EigrpDistributeList> encodeAll(SmartCLIReader reader) {

        List<EigrpDistributeList> eigrpDistributeLists = new ArrayList<>();
        while (reader.hasNext("/pseudoFilterRule")) {
            String direction = reader.getValue("/pseudoFilterRule", "direction");
            // Only the exact string "in" selects the incoming encoder; any other direction,
            // including null, goes to the outgoing encoder. For example, a rule with direction
            // "out" adds whatever filters the outgoing encoder reads across its four qualifiers.
            if ("in".equals(direction)) {
                eigrpDistributeLists.addAll(eigrpIncomingRouteFilterEncoder.encodeAll(reader));
            } else {
                eigrpDistributeLists.addAll(eigrpOutgoingRouteFilterEncoder.encodeAll(reader));
            }
        }

        return eigrpDistributeLists;
    }

}
