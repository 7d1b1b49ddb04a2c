/*
 * Base of every audit advice. matches decides which calls a subclass audits, and execute does the
 * logging. advise places execute before the rest of the chain, after it returns, or only when it
 * throws, following the order fixed at construction. After Spring builds a subclass bean,
 * adviceCreated registers it with the aspect. checkMethodParamTypes lets subclasses verify a
 * method's parameters before casting its arguments.
 */
package com.cisco.ngfw.onbox.aspects.service.audit.advices;

import com.cisco.ngfw.onbox.aspects.service.audit.AuditAdviceChain;
import com.cisco.ngfw.onbox.aspects.service.audit.AuditAdviceContext;
import com.cisco.ngfw.onbox.aspects.service.audit.AuditAspect;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import javax.annotation.PostConstruct;

import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AuditAdvice {

    private static final Logger logger = LoggerFactory.getLogger(AuditAdvice.class);

    private final AdviceExecutionOrder executionOrder;

    @Autowired
    protected AuditAspect auditAspect;

    public AuditAdvice(AdviceExecutionOrder executionOrder) {
        this.executionOrder = executionOrder;
    }

    public Object advise(AuditAdviceContext context, AuditAdviceChain chain) throws Throwable {

        final Object result;
        if (executionOrder == AdviceExecutionOrder.BEFORE) {

            // If execute throws here, the chain and the real method never run.
            execute(context);
            result = chain.proceed();

        } else if (executionOrder == AdviceExecutionOrder.AFTER) {
            // If the call throws, execute below is skipped, so nothing is logged.
            result = chain.proceed();

            execute(context);
        } else {
            // CATCH catches only Exception, so an Error passes through without execute; the caught
            // exception is rethrown unchanged after execute.
            try {
                result = chain.proceed();

            } catch (Exception e) {
                execute(context);
                throw e;
            }
        }

        return result;
    }

    public abstract boolean matches(AuditAdviceContext context);

    protected abstract void execute(AuditAdviceContext context) throws NGFWApplicationException;

    /**
     * Compares the count first, then each position with isAssignableFrom. A required Object
     * accepts any declared type, so actual (Integer, String) passes against required (Object,
     * String). Any mismatch throws ApplicationException.
     */
    protected static void checkMethodParamTypes(MethodSignature signature, Class<?>... requiredTypes) {
        Class<?>[] actualTypes = signature.getParameterTypes();
        final int typesLength = actualTypes.length;

        if (requiredTypes.length != typesLength) {
            logger.error(String.format("Method %s parameter count mismatch.", signature.getMethod()));
            System.out.println(String.format("Method %s parameter count mismatch.", signature.getMethod()));
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        }

        for (int i = 0; i < typesLength; i++) {
            if (!requiredTypes[i].isAssignableFrom(actualTypes[i])) {
                String messageTemplate = "Can't audit method %s: Invalid %s parameter type.";
                logger.error(String.format(messageTemplate, signature.getMethod(), i));
                System.out.println(String.format(messageTemplate, signature.getMethod(), i));
                throw new ApplicationException("GENERAL.unknownError", new String[0]);
            }
        }
    }

    /**
     * Runs only for Spring-built beans; an advice created with new, such as AuditEmptyAdvice, is
     * never registered and its auditAspect stays null.
     */
    @PostConstruct
    protected void adviceCreated() {
        auditAspect.registerAdvice(this);
    }
}
