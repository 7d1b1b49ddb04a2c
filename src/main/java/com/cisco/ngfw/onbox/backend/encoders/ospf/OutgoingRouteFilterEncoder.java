/*
 * Gathers outgoing distribute-list filters into one list: first every /distributeListOut entry,
 * then every /distributeListOutEBO entry. Each filter holds a standard access list, a protocol
 * enum and a process id string.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.acl.StandardAccessList;
import com.cisco.ngfw.onbox.models.routing.distributelist.FilterProtocol;
import com.cisco.ngfw.onbox.models.routing.distributelist.OutgoingRouteFilter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class OutgoingRouteFilterEncoder extends BaseEncoder<OutgoingRouteFilter> {
    @Override
    public List<OutgoingRouteFilter> encodeAll(final SmartCLIReader reader) {
        final List<OutgoingRouteFilter> outFilters = new ArrayList<>();
        // Both qualifiers fill the same fields, so only list position shows the source; two Out
        // entries and one EBO entry land at indexes 0–1 and 2.
        for (final String qualifier : new String[]{"/distributeListOut", "/distributeListOutEBO"}) {
            while (reader.hasNext(qualifier)) {
                final OutgoingRouteFilter outFilter = new OutgoingRouteFilter();
                outFilter.setAccessList(reader.getEntityValue(StandardAccessList.class, qualifier, "acl"));
                outFilter.setProtocol(reader.peekEnumValue(FilterProtocol.class, qualifier, "protocol"));
                outFilter.setProcessId(reader.peekValue(qualifier, "identifier"));
                outFilters.add(outFilter);
            }
        }
        return outFilters;
    }
}
