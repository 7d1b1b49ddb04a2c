/*
 * Collects every /areaFilterList entry into a list of area prefix filters, each pairing an IPv4
 * prefix-list entity with a filter direction enum; with no entries the list is empty.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.ipprefix.IPV4PrefixList;
import com.cisco.ngfw.onbox.models.routing.ospf.FilterDirection;
import com.cisco.ngfw.onbox.models.routing.ospf.PrefixFilter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class PrefixFilterEncoder extends BaseEncoder<PrefixFilter> {
    @Override
    public List<PrefixFilter> encodeAll(final SmartCLIReader reader) {
        final List<PrefixFilter> prefixFilters = new ArrayList<>();
        while (reader.hasNext("/areaFilterList")) {
            final PrefixFilter filter = new PrefixFilter();
            filter.setPrefixList(reader.getEntityValue(IPV4PrefixList.class, "/areaFilterList", "prefix-list"));
            // The direction comes from the same entry through peekEnumValue, after getEntityValue
            // has taken the prefix list, giving one filter per pass in reader order.
            filter.setFilterDirection(reader.peekEnumValue(FilterDirection.class, "/areaFilterList", "filter-direction"));
            prefixFilters.add(filter);
        }
        return prefixFilters;
    }
}
