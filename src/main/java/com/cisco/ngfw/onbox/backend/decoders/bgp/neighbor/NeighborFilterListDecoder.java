/*
 * Writes one AS-path filter-list entry for a neighbor: the as-path list and the filter update
 * action, both under the path the qualifier map gives for the filter-list key.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BGPBaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborFilterList;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NeighborFilterListDecoder extends BGPBaseDecoder<NeighborFilterList> {

    @Override
    public void decode(Map<String, String> qualifierContext, NeighborFilterList neighborFilterList, SmartCLIWriter smartCLIWriter) {
        if (neighborFilterList != null) {
            // duplicateLast on that path comes before the two setValue calls; a null model writes
            // nothing.
            smartCLIWriter.duplicateLast(qualifierContext.get("bgpAfBaseNeighborFilterListQualifier"));
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseNeighborFilterListQualifier"), "as-path", neighborFilterList.getAsPathList());
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseNeighborFilterListQualifier"), "options", neighborFilterList.getFilterUpdateAction());
        }
    }
}
