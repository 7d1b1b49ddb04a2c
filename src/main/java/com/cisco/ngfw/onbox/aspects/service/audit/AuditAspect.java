/*
 * Intercepts every method annotated with Audited. For each call it builds a context, keeps the
 * registered advices whose matches accepts it, and runs them as a chain around the real method.
 * Advices join through registerAdvice; the linked set keeps registration order and drops equal
 * duplicates. When the audit service reports itself disabled, a do-nothing advice stands in, so
 * the method still runs. When auditing is enabled but no advice matches, the call fails before the
 * method runs.
 */
package com.cisco.ngfw.onbox.aspects.service.audit;

import com.cisco.ngfw.onbox.aspects.service.audit.advices.AuditAdvice;
import com.cisco.ngfw.onbox.aspects.service.audit.advices.AuditEmptyAdvice;
import com.cisco.ngfw.onbox.backend.services.audit.AuditEventsComposer;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Aspect
@Component
@Order(16)
public class AuditAspect {

    private static final Logger logger = LoggerFactory.getLogger(AuditAspect.class);

    private final LinkedHashSet<AuditAdvice> advicesRegistered = new LinkedHashSet<>();
    @Autowired
    private AuditService auditService;
    @Autowired
    private AuditEventsComposer auditEventsComposer;

    @Around("@annotation(com.cisco.ngfw.onbox.backend.audit.annotations.Audited)")
    public Object auditMethodInvocation(ProceedingJoinPoint pjp) throws Throwable {

        AuditAdviceContext context = new AuditAdviceContext(auditService, auditEventsComposer, pjp);
        List<AuditAdvice> advices = findMatchedAdvices(context);
        // The chain pops the last matched advice first, so with advices A then B matched, B's
        // advise wraps A's.
        AuditAdviceChain chain = new AuditAdviceChain(advices, context);

        logger.debug(String.format("Invocation of audit method for %s", context.getMethodName()));

        return chain.proceed();
    }

    public void registerAdvice(@NotNull AuditAdvice advice) {
        advicesRegistered.add(advice);
        logger.info(String.format("Advice registered: %s", advice));
    }

    public void unregisterAdvice(@NotNull AuditAdvice advice) {
        boolean result = advicesRegistered.remove(advice);
        logger.info(String.format("Advice to un-register: %s, result: %s", advice, result));
    }

    private List<AuditAdvice> findMatchedAdvices(AuditAdviceContext adviceContext) {
        LinkedList<AuditAdvice> result = new LinkedList<>();

        // Checked on every call, so enabling or disabling the service takes effect on the next
        // audited call.
        if(!auditService.isEnabled()){
            result.add(new AuditEmptyAdvice());
            return result;
        }

        for (AuditAdvice auditAdvice : advicesRegistered) {
            if (auditAdvice.matches(adviceContext)) {
                result.add(auditAdvice);
            }
        }

        // With auditing enabled, an unmatched audited method is refused with an
        // ApplicationException and never runs.
        if (result.size() == 0) {
            logger.error(String.format("Can't audit method, methodName: %s", adviceContext.getMethodName()));
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        }
        return result;
    }
}
