/*
 * Audits logins: after an authenticateAuthorizeAudit call, it builds a login event from the call's
 * IP address argument and the context's username, and logs it through the events service.
 */
package com.cisco.ngfw.onbox.aspects.service.audit.advices;

import com.cisco.ngfw.onbox.aspects.service.audit.AuditAdviceContext;
import com.cisco.ngfw.onbox.models.audit.AuditLoginEvent;
import com.cisco.ngfw.onbox.models.auth.AuthenticationContext;

import org.springframework.stereotype.Component;

/**
 * Defines how to audit {@code authenticateAuthorizeAudit} invocations.
 */
@Component
public class AuditAuthenticateAdvice extends AuditAdvice {

	private static final String METHOD_TO_AUTHENTICATE = "authenticateAuthorizeAudit";

	public AuditAuthenticateAdvice() {
		// Runs with AFTER order, so the event follows the authentication call.
		super(AdviceExecutionOrder.AFTER);
	}

	@Override
	public boolean matches(AuditAdviceContext context) {
		return METHOD_TO_AUTHENTICATE.equals(context.getMethodName());
	}

	@Override
	protected void execute(AuditAdviceContext context) {
		// Guards the casts below: the signature must be AuthenticationContext then String,
		// matching arguments[0] and arguments[1].
		checkMethodParamTypes(context.getSignature(), AuthenticationContext.class, String.class);
		Object[] arguments = context.getArguments();
		AuthenticationContext authenticationContext = (AuthenticationContext) arguments[0];
		String ipAddress = (String) arguments[1];
		String username = authenticationContext.getUsername();

		AuditLoginEvent event = new AuditLoginEvent(ipAddress, username);
		context.eventsService.log(event);
	}
}
