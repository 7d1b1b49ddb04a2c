/*
 * Adds one area filter-list entry per prefix filter, holding the prefix-list name and the filter
 * direction; a null filter writes nothing.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.ospf.PrefixFilter;

import org.springframework.stereotype.Component;

@Component
public class PrefixFilterDecoder extends BaseDecoder<PrefixFilter> {

    @Override
    public void decode(PrefixFilter entity, SmartCLIWriter writer){
        if(entity != null) {
            // The entry is duplicated first and then filled, in the same order as the other
            // list-style decoders.
            writer.duplicateLast("/areaFilterList");
            writer.setValue("/areaFilterList","prefix-list", entity.getPrefixList());
            writer.setValue("/areaFilterList","filter-direction", entity.getFilterDirection());
        }
    }
}
