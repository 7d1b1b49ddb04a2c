/*
 * Runs the matched advices around one intercepted call. Each proceed pops one advice, which calls
 * proceed again, and the real method runs once the stack is empty.
 */
package com.cisco.ngfw.onbox.aspects.service.audit;

import com.cisco.ngfw.onbox.aspects.service.audit.advices.AuditAdvice;

import java.util.Collection;
import java.util.Stack;

public class AuditAdviceChain {


    private final Stack<AuditAdvice> advices;
    private final AuditAdviceContext context;

    AuditAdviceChain(Collection<AuditAdvice> advices, AuditAdviceContext context) {
        this.context = context;
        this.advices = new Stack<>();
        // addAll pushes in collection order, so pop returns the last advice in that order first.
        this.advices.addAll(advices);
    }

    public Object proceed() throws Throwable {
        if (advices.empty()) {
            return context.proceed();
        }
        return advices.pop().advise(context, this);
    }
}
