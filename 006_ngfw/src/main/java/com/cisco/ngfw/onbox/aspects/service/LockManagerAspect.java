/*
 * Wraps every method annotated with @ReadLock or @WriteLock in an acquire and release of the
 * matching lock from the injected LockManager. Each advice reads the timeout from the annotation,
 * asks the lock manager for a lock, and refuses to run the method with
 * ApplicationException("VAL.lockTimeout") if no lock comes back. The lock is released in a finally
 * block only when one was obtained, so it is freed whether the method returns or throws.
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

/**
 * Ensures appropriate use of Read/Write locks
 *
 */
@Component
@Aspect
@Order(LockManagerAspect.ORDER)
public class LockManagerAspect {

    /**
     * Spring gives lower order values higher precedence, so where ExceptionHandlerAspect (order 5)
     * also applies, it wraps this advice and converts its lock-timeout ApplicationException.
     */
    public static final int ORDER = 10;

    @Autowired
    LockManager lockManager;

    private static Logger logger = LoggerFactory.getLogger(LockManagerAspect.class);

    /**
     * Pointcut for Around method which is annotated with @ReadLock will get a ReadLock
     */
    @Around("execution(* *(..)) && @annotation(com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock)")
    public Object ReadLockedInvocation(final ProceedingJoinPoint pjp)  throws Throwable {
        Object rVal = null;
        Object lock = null;
        // -1 is passed to the lock manager unchanged when the resolved method carries no ReadLock
        // annotation; what -1 means is up to LockManager.
        long timeout=-1;

        MethodSignature signature = (MethodSignature) pjp.getSignature();
        Annotation annotation = signature.getMethod().getAnnotation(ReadLock.class);

        // instanceof is also false when getAnnotation returns null, so a missing annotation keeps
        // the -1 default.
        if (annotation instanceof ReadLock) {
            ReadLock readLockAnnotation = (ReadLock) annotation;
            timeout = readLockAnnotation.timeout();  //Override defaults timeout with client specified.
        }

        try {
            lock = lockManager.acquireReadLock(timeout);
            // A null lock counts as a failed acquire: the target method is not invoked and the
            // caller gets the lock-timeout error.
            if (null == lock) {
                logger.error("Unable to acquire the read-lock - after " + timeout + ". Method " + pjp.getSignature().toShortString() + " will not be executed.");
                throw new ApplicationException("VAL.lockTimeout");
            }

            rVal = pjp.proceed();   //Invoke the method in this case
        } catch(Exception e) {
            throw e;
        } finally {
            // The null check keeps a failed acquire from releasing a lock it never held.
            if (lock != null)
                lockManager.releaseReadLock(lock);
        }
        // This is the target method's own return value, or null for a void method.
        return rVal;
    }

    /**
     * Pointcut for Around method which is annotated with @WriteLock will get a WriteLock
     */
    @Around("execution(* *(..)) && @annotation(com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock)")
    public Object WriteLockedInvocation(final ProceedingJoinPoint pjp)  throws Throwable {
        Object rVal = null;
        Object lock = null;
        // Same -1 fallback as the read path, passed to acquireWriteLock when no WriteLock
        // annotation is found.
        long timeout = -1;

        MethodSignature signature = (MethodSignature) pjp.getSignature();
        Annotation annotation = signature.getMethod().getAnnotation(WriteLock.class);

        if (annotation instanceof WriteLock) {
            WriteLock writeLockAnnotation = (WriteLock) annotation;
            timeout = writeLockAnnotation.timeout();  //Override defaults timeout with client specified.
        }

        try {
            lock = lockManager.acquireWriteLock(timeout);
            // Same failure path as the read lock: the method is skipped and VAL.lockTimeout is
            // thrown.
            if (null == lock) {
                logger.error("Unable to acquire the write-lock after " + timeout + ". Method " + pjp.getSignature().toShortString() + " will not be executed.");
                throw new ApplicationException("VAL.lockTimeout");
            }

            rVal = pjp.proceed();   //Invoke the method in this case
        } catch(Exception e) {
            throw e;
        } finally {
            // Runs after proceed returns or throws, so the write lock never stays held past this
            // call.
            if (lock != null)
                lockManager.releaseWriteLock(lock);
        }
        return rVal;
    }
}
