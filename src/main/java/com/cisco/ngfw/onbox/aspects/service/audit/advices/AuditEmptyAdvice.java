/*
 * Do-nothing advice the aspect uses when auditing is disabled, so the chain just runs the
 * intercepted method. It is built with new, so it never registers itself.
 */
package com.cisco.ngfw.onbox.aspects.service.audit.advices;

import com.cisco.ngfw.onbox.aspects.service.audit.AuditAdviceContext;

public class AuditEmptyAdvice extends AuditAdvice {

    public AuditEmptyAdvice() {
        super(AdviceExecutionOrder.BEFORE);
    }

    @Override
    public boolean matches(AuditAdviceContext context) {
        return true;
    }

    @Override
    protected void execute(AuditAdviceContext context) {

    }
}
