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
 * Ensures that un-managed exceptions have to be handled by ALL service layer methods.  Exceptions are always converted
 * into a NGFWApplication exception and thrown to the REST layer.
 *
 */
@Aspect
@Component
@Order(ExceptionHandlerAspect.ORDER)
public class ExceptionHandlerAspect {

    /**
     * A lower Spring order gives higher precedence, so this aspect wraps the lock aspect (order
     * 10) and also translates its lock-timeout exception.
     */
    public static final int ORDER = 5;

   private static Logger logger = LoggerFactory.getLogger(ExceptionHandlerAspect.class);

    /**
     * Surrounds the service layer and ensures that the exceptions are translated into NGFWRestAPI compatible exceptions
     * before leaving the service layer.
     *
     * @param pjp        - The join point for the service layer.
     * @throws NGFWApplicationException - Thrown for application exceptions encountered.
     */
    @Around("com.cisco.ngfw.onbox.aspects.SystemArchitecture.inServiceLayer()")
    public Object validateMethodInvocation(ProceedingJoinPoint pjp) throws NGFWApplicationException {
        Object retVal = null;

        try {
            // The service call runs inside this try, so every exception it throws passes through
            // the handlers below.
            retVal =  pjp.proceed();
        } catch (NGFWApplicationException e) {
            logger.error("Managed NGFWApplicationException:" + e.getMessage() + "-" + pjp.getSignature().toShortString());
            // This is rethrown unchanged, so it is not wrapped a second time.
            throw e;  //Ngfw exceptions get thrown without any fuss.
        } catch (ApplicationException ae) {
            logger.error("Managed ApplicationException:" + ae.getMessage() + "-" + pjp.getSignature().toShortString());
            // The order of the catch clauses matters: NGFWApplicationException must come before
            // ApplicationException and Throwable.
            throw new NGFWApplicationException(ae);
        } catch (Throwable t) {
            // A wrapped NGFWApplicationException is unwrapped and rethrown without logging, so its
            // original error is kept.
            if(t.getCause() instanceof NGFWApplicationException){
                throw (NGFWApplicationException) t.getCause();
            }
            logger.error("Un-managed Exception:" + pjp.getSignature().toString(), t);
            // Anything else, including Errors, becomes a generic unknownError that carries the
            // original throwable.
            throw new NGFWApplicationException(new ApplicationException("GENERAL.unknownError", t)); //Throw the unknown error
        }
        return retVal;
    }

}
