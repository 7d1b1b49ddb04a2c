package com.cisco.ngfw.onbox.bootstrap;

/**
 * Interface to supply the runtime bootstrap strategy @see {@link BootstrapType}
 */
public interface RuntimeBootstrapTypeDescriptor {
    /**
     * Returning IGNORE skips the runtime bootstrap completely.
     */
    BootstrapType bootstrapStrategy();
}
