package com.cisco.ngfw.onbox.aspects;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * System architecture aspect.  The idea here is create join-points for the components in each layer.
 * So we can apply AspectJ transformations to the various layers.
 *
 */
@Aspect
public class SystemArchitecture {

    /**
     * REST layer join-point.
     */
    @Pointcut("within(com.cisco.ngfw.onbox.rest..*)")
    public void inRESTLayer() {
        // NOOP
    }

    /**
     * Service layer join-point.
     */
    @Pointcut("within(com.cisco.ngfw.onbox.backend.services..*)")
    public void inServiceLayer() {
        // NOOP
    }

    /**
     * Perl Sync layer join-point, all the PJB related actions.
     */
    @Pointcut("within(com.cisco.ngfw.onbox.backend.pjb..*)")
    public void inPerlSyncLayer() {
        // NOOP
    }

    /**
     * Repository layer join-point.
     */
    @Pointcut("within(com.cisco.ngfw.onbox.backend.repositories..*)")
    public void inRepositoryLayer() {
        // NOOP
    }



}
