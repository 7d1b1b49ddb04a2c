/*
 * Collects every AS-path filter list attached to a BGP neighbor. encodeAll loops while the reader
 * still has an entry at the filter-list path, and encode turns one entry into an AS-path list
 * reference plus a direction. The loop can only end if reading inside encode moves the reader past
 * the current entry.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BGPBaseEncoder;
import com.cisco.ngfw.onbox.models.aspath.ASPathList;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborFilterList;
import com.cisco.ngfw.onbox.models.routing.ospf.FilterDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NeighborFilterListEncoder extends BGPBaseEncoder<NeighborFilterList> {

    @Override
    public NeighborFilterList encode(Map<String, String> qualifierContext, SmartCLIReader reader) {
        final NeighborFilterList neighborFilterList = new NeighborFilterList();
        // The as-path value is read first with getEntityValue and the direction second with
        // peekEntityValue-style peeking, so the direction is taken from the same entry as the
        // AS-path list; swapping the two calls changes which entry each field comes from.
        neighborFilterList.setAsPathList(reader.getEntityValue(ASPathList.class,
                qualifierContext.get("bgpAfBaseNeighborFilterListQualifier"), "as-path"));
        neighborFilterList.setFilterUpdateAction(reader.peekEnumValue(FilterDirection.class,
                qualifierContext.get("bgpAfBaseNeighborFilterListQualifier"), "options"));
        return neighborFilterList;
    }

    @Override
    public List<NeighborFilterList> encodeAll(Map<String, String> qualifierContext, SmartCLIReader reader) {
        List<NeighborFilterList> neighborFilterLists = new ArrayList<>();
        // With no filter-list entries the loop never runs and an empty list is returned, never
        // null.
        while(reader.hasNext(qualifierContext.get("bgpAfBaseNeighborFilterListQualifier"))) {
            neighborFilterLists.add(encode(qualifierContext, reader));
        }
        return neighborFilterLists;
    }
}
