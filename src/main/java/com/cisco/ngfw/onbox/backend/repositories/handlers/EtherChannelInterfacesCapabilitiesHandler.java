/*
 * Limits the etherChannelID attribute to a numeric range chosen by hardware profile, while
 * availability is inherited from EtherChannelCapabilitiesHandler. The result maps that single
 * attribute name to a list holding one range capability.
 */
package com.cisco.ngfw.onbox.backend.repositories.handlers;

import com.cisco.ngfw.onbox.models.AttributeCapability;
import com.cisco.ngfw.onbox.models.RangeAttributeCapability;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class EtherChannelInterfacesCapabilitiesHandler extends EtherChannelCapabilitiesHandler {
    private static final String ETHER_CHANNEL_ID = "etherChannelID";

    @Override
    protected Map<String, List<AttributeCapability>> computeAttributeCapabilities() {
        RangeAttributeCapability capability;
        // A desktop hardware profile allows IDs 1 to 8. Any other profile, including an unset
        // property read as empty, allows 1 to 48.
        if (System.getProperty("application.hwprofile", "").contains("westminster-desktop-platform")) {
            capability = new RangeAttributeCapability(1L, 8L);
        } else {
            capability = new RangeAttributeCapability(1L, 48L);
        }
        Map<String, List<AttributeCapability>> result = Collections.singletonMap(ETHER_CHANNEL_ID,
                Collections.singletonList(capability));
        return result;
    }
}
