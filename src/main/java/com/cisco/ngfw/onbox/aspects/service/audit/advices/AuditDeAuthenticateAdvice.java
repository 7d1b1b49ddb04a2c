/*
 * After a revokeToken call returns normally, logs a logout event built from its second and third
 * arguments, the user name and the IP address.
 */
package com.cisco.ngfw.onbox.aspects.service.audit.advices;

import com.cisco.ngfw.onbox.aspects.service.audit.AuditAdviceContext;
import com.cisco.ngfw.onbox.models.audit.AuditLogoutEvent;

import org.springframework.stereotype.Component;

@Component
public class AuditDeAuthenticateAdvice extends AuditAdvice {

    private static final String METHOD_TO_DEAUTHENTICATE = "revokeToken";

    public AuditDeAuthenticateAdvice() {
        super(AdviceExecutionOrder.AFTER);
    }

    @Override
    public boolean matches(AuditAdviceContext context) {
        return METHOD_TO_DEAUTHENTICATE.equals(context.getMethodName());
    }

    @Override
    protected void execute(AuditAdviceContext context)  {
        // Requires exactly four parameters, the middle two declared String; Object accepts any
        // type at the others.
        checkMethodParamTypes(context.getSignature(), Object.class, String.class, String.class, Object.class);

        Object[] arguments = context.getArguments();
        String username = (String) arguments[1];
        String ipAddress = (String) arguments[2];

        AuditLogoutEvent event = new AuditLogoutEvent(ipAddress, username);
        context.eventsService.log(event);
    }
}
