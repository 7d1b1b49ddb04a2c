package com.cisco.ngfw.onbox.aspects.service;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Handle differently Application Exceptions. Managed exception are logged as errors and the Application Exception is wrapped
 * in a NGFWApplicationException and rethrown. Unmanaged exception are logged as errors including stacktrace and Application Exception
 * with  generic message is wrapped in a NGFWApplicationException and rethrown.
 *
 * Order of application is 10.
 *
 */
@Aspect
@Component
@Order(10)
public class ExceptionHandlerAspect {

    private static Logger logger = LoggerFactory.getLogger(ExceptionHandlerAspect.class);

    /**
     * Around advice for service-layer methods that catches and handles exceptions thrown by the invoked method and by
     * the interceptors that run after this one.
     *
     * @throws NGFWApplicationException
     *             : rethrown or wrapping the caught exception
     */
    @Around("com.cisco.ngfw.onbox.aspects.SystemArchitecture.inServiceLayer()")
    public Object validateMethodInvocation(ProceedingJoinPoint pjp) throws NGFWApplicationException {
        Object retVal = null;
        // The three catches are ordered from most to least specific, so a NGFWApplicationException
        // is passed on as it is rather than wrapped a second time.
        try {
            retVal = pjp.proceed();
        }
        catch (NGFWApplicationException e) {
            // Managed exceptions are logged by message and short signature only, without a stack
            // trace.
            logger.error("Managed NGFWApplicationException:"+e.getMessage()+"-"+pjp.getSignature().toShortString());
            throw e;
        }
        catch (ApplicationException ae) {
            logger.error("Managed ApplicationException:"+ae.getMessage()+"-"+pjp.getSignature().toShortString());
            throw new NGFWApplicationException(ae);
        }
        catch (Throwable throwable) {
            logger.error("Un-managed Exception:"+pjp.getSignature().toString(), throwable);
            // Any other throwable, including errors, reaches the caller only as the generic
            // "GENERAL.unknownError" code, so its stack trace is logged here and nowhere else.
            throw new NGFWApplicationException(new ApplicationException("GENERAL.unknownError", throwable, new String[0]));
        }


        // Reached only when proceed returns normally, so a null here is the method's own result.
        return retVal;
    }

}
