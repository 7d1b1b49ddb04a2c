/*
 * Runs methods in any layer that are marked ReadLock under a read-lock, and those marked WriteLock
 * under a write-lock, both taken from the shared LockManager with the timeout from the annotation.
 * Both advices acquire, proceed and then release in finally, so a lock is released whether the
 * method returns or throws. A null lock from the manager stops the call with VAL.lockTimeout. With
 * order 15 it sits inside ExceptionHandlerAspect (10), which logs and wraps that exception for
 * service-layer methods, and outside ValidationAspect (20), so validation runs while the lock is
 * held.
 */
package com.cisco.ngfw.onbox.aspects.service;

import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.util.LockManager;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.lang.annotation.Annotation;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Aspect
@Order(15)
public class LockManagerAspect {

    /**
     * Shared lock source: both advices acquire from it and release the returned handle back to
     * this same instance, so each acquire must be paired with a release.
     */
    @Autowired
    LockManager lockManager;

    private static Logger logger = LoggerFactory.getLogger(LockManagerAspect.class);

    /**
     * Runs the intercepted method annotated with ReadLock while holding a read-lock.
     * @throws ApplicationException
     *             - if the read-lock cannot be acquired within the timeout
     */
    @Around("com.cisco.ngfw.onbox.aspects.SystemArchitecture.inAnyLayer() && @annotation(com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock)")
    public Object ReadLockedInvocation(ProceedingJoinPoint pjp) throws Throwable {
        Object rVal = null;
        // Stays -1 only when ReadLock is not found on the reflected method; otherwise the
        // annotation's timeout is passed unchanged to the manager.
        long timeout = -1;
        MethodSignature signature = (MethodSignature) pjp.getSignature();
        Annotation annotation = signature.getMethod().getAnnotation(ReadLock.class);
        if (annotation instanceof ReadLock) {
            ReadLock readLockAnnotation = (ReadLock) annotation;
            timeout = readLockAnnotation.timeout();
        }

        Object lock = null;
        try {
            lock = lockManager.acquireReadLock(timeout);

            // A null handle means no lock was obtained; throwing here leaves lock null, so the
            // finally block releases nothing.
            if (null == lock) {
                logger.error("Unable to acquire the read-lock - after " + timeout + ". Method "
                        + pjp.getSignature().toShortString() + " will not be executed.");
                throw new ApplicationException("VAL.lockTimeout", new String[0]);
            }

            rVal = pjp.proceed();

        }
        catch (Exception e) {

            throw e;
        }
        finally {
            // Releases only a lock that was actually acquired, after proceed returns or throws,
            // including Errors that bypass the catch.
            if (lock != null) {
                lockManager.releaseReadLock(lock);
            }
        }

        return rVal;
    }

    /**
     * Runs the intercepted method annotated with WriteLock while holding a write-lock.
     * @throws ApplicationException
     *             - if the write-lock cannot be acquired within the timeout
     */
    @Around("com.cisco.ngfw.onbox.aspects.SystemArchitecture.inAnyLayer() && @annotation(com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock)")
    public Object WriteLockedInvocation(ProceedingJoinPoint pjp) throws Throwable {
        Object rVal = null;
        // Same timeout rule as the read path: -1 unless WriteLock is found on the reflected
        // method.
        long timeout = -1;
        MethodSignature signature = (MethodSignature) pjp.getSignature();
        Annotation annotation = signature.getMethod().getAnnotation(WriteLock.class);
        if (annotation instanceof WriteLock) {
            WriteLock writeLockAnnotation = (WriteLock) annotation;
            timeout = writeLockAnnotation.timeout();
        }

        Object lock = null;
        try {
            lock = lockManager.acquireWriteLock(timeout);

            if (null == lock) {
                logger.error("Unable to acquire the write-lock after " + timeout + ". Method "
                        + pjp.getSignature().toShortString() + " will not be executed.");
                throw new ApplicationException("VAL.lockTimeout", new String[0]);
            }

            rVal = pjp.proceed();

        }
        catch (Exception e) {

            throw e;
        }
        finally {
            // As on the read path, the write-lock is released whenever it was obtained, whatever
            // the outcome of proceed.
            if (lock != null) {
                lockManager.releaseWriteLock(lock);
            }
        }

        return rVal;
    }


}
