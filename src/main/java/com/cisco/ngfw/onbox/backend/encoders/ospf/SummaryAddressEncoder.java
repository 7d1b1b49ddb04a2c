/*
 * Builds one OSPF summary-address model per /pseudoSummaryAddress entry in the reader. Each model
 * gets its network object, an advertise flag and a tag number, and the entry the tag is read from
 * depends on whether the address advertises.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.routing.ospf.SummaryAddress;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SummaryAddressEncoder extends BaseEncoder<SummaryAddress> {

    @Override
    public List<SummaryAddress> encodeAll(final SmartCLIReader reader) {
        final List<SummaryAddress> addresses = new ArrayList<>();
        while (reader.hasNext("/pseudoSummaryAddress")) {
            final SummaryAddress address = new SummaryAddress();
            address.setSummaryNetwork(reader.getEntityValue(NetworkObject.class, "/pseudoSummaryAddress", "network-object"));
            address.setAdvertise("advertising".equals(reader.peekValue("/pseudoSummaryAddress", "option")));
            // The advertise flag must be set first because it picks where the tag comes from:
            // "advertising" reads /summaryAddressTag, and any other option reads
            // /summaryAddressNotAdvertiseTag.
            address.setTagNumber(reader.getLongValue(address.getAdvertise() ? "/summaryAddressTag" : "/summaryAddressNotAdvertiseTag", "tag-number"));
            addresses.add(address);
        }
        return addresses;
    }
}
