package com.cisco.ngfw.onbox.bootstrap;

/**
 * Supplies the bootstrap strategy, operation name and job name for the runtime bootstrap.
 */
public interface RuntimeBootstrapTypeDescriptor {

    /**
     * Returning IGNORE makes the startup listener skip the runtime bootstrap entirely.
     */
    BootstrapType bootstrapStrategy();

    String getOperationName();

    String getJobName();

}
