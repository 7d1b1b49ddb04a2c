/*
 * Lazily computes and caches a feature handler's availability, API constraints and attribute
 * capabilities. Each accessor calls its abstract compute method only while the cached field is
 * null, then returns the stored value on later calls.
 */
package com.cisco.ngfw.onbox.backend.repositories.handlers;

import com.cisco.ngfw.onbox.models.AttributeCapability;

import java.util.List;
import java.util.Map;

/**
 * Base Class for Feature Capabilities and API Constraints
 */
public abstract class AbstractFeatureCapabilitiesHandler implements FeatureCapabilitiesHandler {
    /**
     * Boxed so that null means not yet computed, distinct from a computed false.
     */
    private Boolean available = null;
    private List<AttributeCapability> apiConstraints = null;
    private Map<String, List<AttributeCapability>> attributeCapabilities = null;

    abstract protected boolean computeAvailability();
    abstract protected Map<String, List<AttributeCapability>> computeAttributeCapabilities();
    abstract protected List<AttributeCapability> computeApiConstraints();

    /**
     * Final, so subclasses control availability only through computeAvailability, which runs at
     * most once per instance.
     */
    @Override
    public final boolean handle() {
        return isAvailable();
    }

    @Override
    public Map<String, List<AttributeCapability>> getAttributeCapabilities() {
        // A null result is not cached, so computeAttributeCapabilities runs again on the next
        // call.
        if(attributeCapabilities == null) {
            attributeCapabilities = computeAttributeCapabilities();
        }

        return attributeCapabilities;
    }

    @Override
    public List<AttributeCapability> getApiConstraints() {
        if(apiConstraints == null) {
            apiConstraints = computeApiConstraints();
        }

        return apiConstraints;
    }

    protected Boolean isAvailable() {
        if(available == null) {
            available = computeAvailability();
        }
        return available;
    }

}
