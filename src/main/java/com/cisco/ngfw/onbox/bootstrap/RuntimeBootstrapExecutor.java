package com.cisco.ngfw.onbox.bootstrap;

import java.util.List;

/**
 * Strategy for running a list of bootstrap bean descriptors, for example by submitting them as a
 * job.
 */
public interface RuntimeBootstrapExecutor {

    /**
     * Specify how the list of bootstrap bean descriptors is to be executed.
     *
     * @param descriptors the bootstrap bean descriptors to run
     * @param deltaOperation whether the bootstrap is a delta operation
     */
    void run(List<BootstrapConfigResolver.BootstrapBeanDescriptor> descriptors, boolean deltaOperation);
}
