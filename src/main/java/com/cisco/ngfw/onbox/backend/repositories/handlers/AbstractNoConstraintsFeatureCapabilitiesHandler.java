/*
 * Supplies empty, immutable capability and constraint collections, so subclasses only decide
 * availability; the base class caches these empty results after the first call.
 */
package com.cisco.ngfw.onbox.backend.repositories.handlers;

import com.cisco.ngfw.onbox.models.AttributeCapability;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class AbstractNoConstraintsFeatureCapabilitiesHandler extends AbstractFeatureCapabilitiesHandler {

    @Override
    protected Map<String,List<AttributeCapability>> computeAttributeCapabilities() {
        return Collections.emptyMap();
    }

    @Override
    protected List<AttributeCapability> computeApiConstraints() {
        return Collections.emptyList();
    }
}
