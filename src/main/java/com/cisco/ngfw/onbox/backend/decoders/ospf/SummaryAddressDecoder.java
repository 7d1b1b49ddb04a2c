/*
 * Adds one summary-address entry per summary, writing the network and its advertising option. It
 * also enables either the advertising or the not-advertising qualifier and writes the tag number
 * under the matching tag qualifier.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.ospf.SummaryAddress;

import org.springframework.stereotype.Component;

@Component
public class SummaryAddressDecoder extends BaseDecoder<SummaryAddress> {

    @Override
    public void decode(SummaryAddress entity, SmartCLIWriter writer){
        if(entity != null) {
            writer.duplicateLast("/pseudoSummaryAddress");
            writer.setValue("/pseudoSummaryAddress","network-object", entity.getSummaryNetwork());
            // getAdvertise is unboxed in three places here, so a null advertise flag throws
            // NullPointerException. For example, true writes "advertising", pairs with
            // /summaryAddress, and puts the tag on /summaryAddressTag.
            writer.setValue("/pseudoSummaryAddress","option",entity.getAdvertise() ?
                                                                "advertising" : "non-advertising");
          writer.enableMutual(entity.getAdvertise(),"/summaryAddress","/summaryAddressNotAdvertise");
          writer.setValue(entity.getAdvertise() ? "/summaryAddressTag" : "/summaryAddressNotAdvertiseTag",
                          "tag-number", entity.getTagNumber());
        }
    }
}
