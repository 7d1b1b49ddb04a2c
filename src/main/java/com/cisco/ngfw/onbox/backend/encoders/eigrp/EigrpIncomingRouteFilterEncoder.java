/*
 * Builds incoming route filters from two CLI qualifiers, the inbound distribute list and its
 * interface variant. Each filter pairs an ACL with an interface read from the same entry.
 */
package com.cisco.ngfw.onbox.backend.encoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.acl.StandardAccessList;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpIncomingRouteFilter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class EigrpIncomingRouteFilterEncoder extends BaseEncoder<EigrpIncomingRouteFilter> {

    @Override
    public List<EigrpIncomingRouteFilter> encodeAll(SmartCLIReader reader) {

        List<EigrpIncomingRouteFilter> eigrpIncomingRouteFilters = new ArrayList<>();

        // Qualifiers are drained in this fixed order, so every "/distributeListIn" filter precedes
        // every "/distributeListInInterface" filter. An empty list is returned when neither
        // qualifier has entries.
        for (String qualifier : new String[] { "/distributeListIn", "/distributeListInInterface" }) {
            while (reader.hasNext(qualifier)) {
                EigrpIncomingRouteFilter eigrpIncomingRouteFilter = new EigrpIncomingRouteFilter();
                eigrpIncomingRouteFilter
                        .setDistributeAccessList(reader.getEntityValue(StandardAccessList.class, qualifier, "acl"));
                // The interface comes from a peek read on the same qualifier as the ACL, so both
                // values describe the entry of this pass.
                eigrpIncomingRouteFilter
                        .setInInterface(reader.peekEntityValue(AddressableNetworkInterface.class, qualifier, "interface"));
                eigrpIncomingRouteFilters.add(eigrpIncomingRouteFilter);
            }
        }

        return eigrpIncomingRouteFilters;
    }
}
