/*
 * The bootstrap calls handle() to decide whether the feature is kept. Only when it returns true
 * does the bootstrap read the API constraints and attribute capabilities.
 */
package com.cisco.ngfw.onbox.backend.repositories.handlers;

import com.cisco.ngfw.onbox.models.AttributeCapability;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Functional Class for Feature Capabilities and API Constraints
 */
@Component
public interface FeatureCapabilitiesHandler {
    boolean handle();
    List<AttributeCapability> getApiConstraints();
    Map<String,List<AttributeCapability>> getAttributeCapabilities();
}
