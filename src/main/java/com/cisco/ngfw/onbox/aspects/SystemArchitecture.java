package com.cisco.ngfw.onbox.aspects;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Shared pointcut definitions that advice elsewhere can reference by method name; the methods
 * themselves have empty bodies.
 */
@Aspect
public class SystemArchitecture {
    /**
     * A join point is in the com.cisco.ngfw.onbox package or any sub-package
     */
    @Pointcut("within(com.cisco.ngfw.onbox..*)")
    public void inAnyLayer(){}

    /**
     * A join point is in the REST layer methods
     */
    @Pointcut("within(com.cisco.ngfw.onbox.rest..*)")
    public void inRESTLayer(){}

    /**
     * A join point is in the service layer methods
     */
    @Pointcut("within(com.cisco.ngfw.onbox.backend.services..*)")
    public void inServiceLayer(){}

    /**
     * A join point is in the perl sync layer methods
     */
    @Pointcut("within(com.cisco.ngfw.onbox.backend.pjb..*)")
    public void inPerlSyncLayer(){}

    /**
     * A join point is in the repository layer methods
     */
    @Pointcut("within(com.cisco.ngfw.onbox.backend.repositories..*)")
    public void inRepositoryLayer(){}

}
