/*
 * Reports whether the interface speedType and duplexType attributes apply on the running hardware,
 * choosing from the application.hwprofile system property. Both attributes always get the same
 * applicability value. Availability is not overridden here and comes from
 * DefaultEnableCapabilitiesHandler.
 */
package com.cisco.ngfw.onbox.backend.repositories.handlers;

import com.cisco.ngfw.onbox.models.AttributeCapability;
import com.cisco.ngfw.onbox.models.PlatformApplicabilityAttributeCapability;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class InterfacesCapabilitiesHandler extends DefaultEnableCapabilitiesHandler {
    /**
     * Map keys for the returned capabilities; they must match the attribute names callers look up.
     */
    private static final String SPEED_TYPE = "speedType";
    private static final String DUPLEX_TYPE = "duplexType";

    @Override
    protected Map<String, List<AttributeCapability>> computeAttributeCapabilities() {
        // Both values are set in each branch below, so they are definitely assigned before the map
        // is built.
        AttributeCapability speedTypeAttributeCapability;
        AttributeCapability duplexTypeAttributeCapability;
        // On a profile containing mio-platform, speed and duplex are both marked not applicable;
        // elsewhere, and when the property is unset, both are applicable.
        if (System.getProperty("application.hwprofile", "").contains("mio-platform")) {
            speedTypeAttributeCapability = new PlatformApplicabilityAttributeCapability(false);
            duplexTypeAttributeCapability = new PlatformApplicabilityAttributeCapability(false);
        } else {
            speedTypeAttributeCapability = new PlatformApplicabilityAttributeCapability(true);
            duplexTypeAttributeCapability = new PlatformApplicabilityAttributeCapability(true);
        }
        // Double-brace initialisation makes an anonymous HashMap subclass. The map itself stays
        // mutable, though each value is an immutable singleton list.
        return new HashMap<String, List<AttributeCapability>>() {{
            put(SPEED_TYPE, Collections.singletonList(speedTypeAttributeCapability));
            put(DUPLEX_TYPE, Collections.singletonList(duplexTypeAttributeCapability));
        }};
    }
}
