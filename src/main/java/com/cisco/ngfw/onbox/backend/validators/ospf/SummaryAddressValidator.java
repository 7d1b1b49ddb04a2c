package com.cisco.ngfw.onbox.backend.validators.ospf;

import com.cisco.ngfw.onbox.backend.validators.NestedEntityValidator;
import com.cisco.ngfw.onbox.backend.validators.ValidationContext;
import com.cisco.ngfw.onbox.backend.validators.helpers.EntityTracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.Tracer;
import com.cisco.ngfw.onbox.backend.validators.helpers.TracerList;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;
import com.cisco.ngfw.onbox.models.routing.ospf.SummaryAddress;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Summary Address Validator
 *
 */
@Component
public class SummaryAddressValidator extends NestedEntityValidator<OSPF> {

    private static final Logger LOGGER = Logger.getLogger(SummaryAddressValidator.class);

    private void validate(List<MessageData> violations, TracerList<SummaryAddress> summaryAddressTracers,
                          ValidationContext context) {
        // Holds each address seen so far as an address/netmask key, so duplicates are found in one
        // pass.
        Set<String> summaryAddresses = new HashSet<>();
        summaryAddressTracers.forEach(sat -> {
            EntityTracer<NetworkObject> networkObject = sat.getEntity(SummaryAddress::getSummaryNetwork);
            String netmask = networkObject.value().getSubnetDottedFormat();
            String ipAddress = networkObject.value().getIpAddress();
            if ("0.0.0.0".equals(ipAddress) && "0.0.0.0".equals(netmask)) {
                LOGGER.error("ipv4any is not a valid summary address");
                addViolation(violations, "VAL.invalidOspfSummaryAddress", sat);
            }

            if (!summaryAddresses.add(String.format("%s/%s", ipAddress, netmask))) {
                LOGGER.error("An OSPF summary address is already specified for the given network");
                addViolation(violations, "VAL.invalidOspfDuplicateNetwork", sat, ipAddress, netmask);
            }
        });
    }

    @Override
    public void validate(List<MessageData> violations, Tracer<OSPF> ospfTracer, ValidationContext context) {
        validate(violations, ospfTracer.getList(OSPF::getSummaryAddresses), context);
    }
}
