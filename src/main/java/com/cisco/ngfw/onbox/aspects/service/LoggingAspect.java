/*
 * Logs the name and arguments of each service-layer method at info level before it runs, after it
 * returns and when it throws, then rethrows the same throwable. Order 5 is the lowest value among
 * these aspects, so when it applies it wraps the others.
 */
package com.cisco.ngfw.onbox.aspects.service;

import com.google.common.base.Joiner;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;

@Aspect
@Order(5)
public class LoggingAspect {

    private static Logger logger = LoggerFactory.getLogger(LoggingAspect.class);

    /**
     * Logs the invocation of service-layer methods together with their parameters.
     */
    @Around("com.cisco.ngfw.onbox.aspects.SystemArchitecture.inServiceLayer()")
    public Object validateMethodInvocation(ProceedingJoinPoint pjp) throws Throwable {
        Object retVal = null;
        // skipNulls drops null arguments instead of failing, so argument positions are lost: ("a",
        // null, 3) is logged as "a, 3"; every other argument appears through its toString.
        final Joiner joiner = Joiner.on(", ").skipNulls();
        try {
            logger.info("Before executing method {} with parameters: {} ",
                                pjp.getSignature().getName(), joiner.join(pjp.getArgs()));

            retVal = pjp.proceed();

            logger.info("After executing method {} with parameters: {} ",
                    pjp.getSignature().getName(), joiner.join(pjp.getArgs()));

        }
        catch (Throwable throwable) {
            logger.info("Exception occurred while executing method {} with parameters: {} ",
                    pjp.getSignature().getName(), joiner.join(pjp.getArgs()));
//            TODO: log the exception
            throw throwable;
        }

        return retVal;
    }

}
