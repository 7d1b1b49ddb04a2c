package com.cisco.ngfw.onbox.bootstrap;

/**
 * Strategy employed to initialize runtime data
 * {@link BootstrapType#DELTA} bootstraps delta only,
 * {@link BootstrapType#FULL} bootstraps a given version entirely,
 * {@link BootstrapType#IGNORE} ignores runtime bootstrap.
 */
public enum BootstrapType {
    /**
     * Only DELTA passes true to bootstrapEntities; FULL passes false, and IGNORE skips the whole
     * run.
     */
    DELTA, FULL, IGNORE
}
