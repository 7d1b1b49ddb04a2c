/*
 * Reports the VLAN feature as available only on the platform hardware profile and advertises one
 * range capability for vlanId, bounded by 1 and 4070.
 */
package com.cisco.ngfw.onbox.backend.repositories.handlers;

import com.cisco.ngfw.onbox.models.AttributeCapability;
import com.cisco.ngfw.onbox.models.RangeAttributeCapability;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class VlanCapabilitiesHandler extends AbstractNoConstraintsFeatureCapabilitiesHandler {
    /**
     * Attribute key under which the range capability is published.
     */
    static final String VLAN_ID = "vlanId";

    @Override
    protected boolean computeAvailability() {
        // Availability depends on the system property; if it is unset, this returns false.
        return System.getProperty("application.hwprofile", "").contains("westminster-desktop-platform");
    }

    @Override
    protected Map<String, List<AttributeCapability>> computeAttributeCapabilities() {
        return Collections.singletonMap(VLAN_ID,
                Collections.singletonList(new RangeAttributeCapability(1L, 4070L)));
    }
}
