/*
 * Holds one intercepted call for the advices. It carries the audit service and event composer they
 * log through, and the method signature, name and arguments captured from the join point at
 * construction. proceed runs the real method.
 */
package com.cisco.ngfw.onbox.aspects.service.audit;

import com.cisco.ngfw.onbox.backend.services.audit.AuditEventsComposer;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;

import java.util.Arrays;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

public class AuditAdviceContext {

    public final AuditService eventsService;
    public final AuditEventsComposer eventsComposer;

    private final ProceedingJoinPoint pjp;
    private final MethodSignature signature;
    private final String methodName;
    private final Object[] arguments;

    public AuditAdviceContext(AuditService service, AuditEventsComposer composer, ProceedingJoinPoint pjp) {
        this.eventsService = service;
        this.eventsComposer = composer;
        this.pjp = pjp;
        // The cast requires the join point to be a method execution.
        this.signature = (MethodSignature) pjp.getSignature();
        this.methodName = this.signature.getMethod().getName();
        this.arguments = pjp.getArgs();
    }

    public MethodSignature getSignature() {
        return signature;
    }

    public Object[] getArguments() {
        // Returns a new array each time, so an advice cannot replace entries in the captured
        // arguments; the argument objects themselves are shared.
        return Arrays.copyOf(arguments, arguments.length);
    }

    public String getMethodName() {
        return methodName;
    }

    public Object proceed() throws Throwable {
        return pjp.proceed();
    }
}
