/*
 * Immutable capability holding one applicability flag fixed by the constructor; with no setter, a
 * different answer needs a new instance.
 */
package com.cisco.ngfw.onbox.models;

/**
 * Whether the attribute applies on this platform at all.
 */
public class PlatformApplicabilityAttributeCapability extends AttributeCapability {

    private final boolean applicable;

    public PlatformApplicabilityAttributeCapability(boolean applicable) {
        this.applicable = applicable;
    }

    public boolean isApplicable() {
        return applicable;
    }
}
