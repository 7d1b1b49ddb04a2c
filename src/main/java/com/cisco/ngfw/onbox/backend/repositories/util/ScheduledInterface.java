package com.cisco.ngfw.onbox.backend.repositories.util;

/**
 * Interface executes a specific method that run after a spring class is instantiated.
 * 
 *
 */
public interface ScheduledInterface {

    /**
     * Order in which orderedPostConstruct runs relative to other implementations.
     */
    int order();

    void orderedPostConstruct();

}
