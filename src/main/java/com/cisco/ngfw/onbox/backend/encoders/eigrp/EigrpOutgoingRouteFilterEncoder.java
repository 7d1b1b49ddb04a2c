/*
 * Builds outgoing route filters from four CLI qualifiers, reading for each entry the ACL plus an
 * interface, protocol and process identifier. All four qualifiers use the same attribute names, so
 * one loop body serves them all. Attributes an entry lacks take whatever the peek reads return.
 */
package com.cisco.ngfw.onbox.backend.encoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.acl.StandardAccessList;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpFilterProtocol;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpOutgoingRouteFilter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class EigrpOutgoingRouteFilterEncoder extends BaseEncoder<EigrpOutgoingRouteFilter> {

    @Override
    public List<EigrpOutgoingRouteFilter> encodeAll(SmartCLIReader reader) {

        List<EigrpOutgoingRouteFilter> eigrpOutgoingRouteFilters = new ArrayList<>();

        // Results are grouped by qualifier in this order. For example, all "/distributeListOut"
        // filters come before any interface or protocol variant, and an empty list results when no
        // qualifier has entries.
        for (String qualifier : new String[] { "/distributeListOut", "/distributeListOutInterface",
                "/distributeListOutProtocolCSR", "/distributeListOutProtocolBO" }) {

            while (reader.hasNext(qualifier)) {
                EigrpOutgoingRouteFilter eigrpOutgoingRouteFilter = new EigrpOutgoingRouteFilter();
                eigrpOutgoingRouteFilter
                        .setDistributeAccessList(reader.getEntityValue(StandardAccessList.class, qualifier, "acl"));
                eigrpOutgoingRouteFilter
                        .setOutInterface(reader.peekEntityValue(AddressableNetworkInterface.class, qualifier, "interface"));
                // The reader converts the protocol into the EigrpFilterProtocol enum, while the
                // process identifier stays a plain string.
                eigrpOutgoingRouteFilter.setProtocol(reader.peekEnumValue(EigrpFilterProtocol.class, qualifier, "protocol"));
                eigrpOutgoingRouteFilter.setProcessId(reader.peekValue(qualifier, "identifier"));
                eigrpOutgoingRouteFilters.add(eigrpOutgoingRouteFilter);
            }
        }

        return eigrpOutgoingRouteFilters;
    }

}
