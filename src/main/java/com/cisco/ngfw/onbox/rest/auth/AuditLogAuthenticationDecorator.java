/*
 * Wraps another NgfwAuthenticationManager and logs the login attempts it handles. The delegate
 * makes the decision. This class then writes a line through AuditLogger and, in most cases, an
 * event through AuditService, based on the returned status or the thrown exception. Every caught
 * exception is rethrown after it is logged. The only shared state is a concurrent set of usernames
 * that hit a locked account, kept so that a later successful login also logs the unlock.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.cisco.ngfw.onbox.AuditLogger;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.exceptions.NoSuchUserFoundException;
import com.cisco.ngfw.onbox.models.AuthenticationContext;
import com.cisco.ngfw.onbox.models.audit.AuditFailedLoginEvent;
import com.cisco.ngfw.onbox.models.audit.AuditLoginEvent;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.LockedException;

/**
 * Decorator for {@link NgfwAuthenticationManager} which adds audit and 
 * syslog logging operations.
 *
 */
public class AuditLogAuthenticationDecorator implements NgfwAuthenticationManager {

    // Logged instead of the entered username if it doesn't match an actual user.
    private static final String UNAUTHORIZED_USER = "unauthorized user";

    /**
     * The delegate that performs the real authentication. Provider configuration is forwarded to
     * it as well.
     */
    private NgfwAuthenticationManager authenticationManager;
    private AuditService auditService;
    private AuditLogger auditLogger;

    /*
     * Names of users whose authentication failed due to a locked account. A name is removed
     * again once that user logs in successfully.
     */
    private Set<String> lockedAccountUsers = ConcurrentHashMap.newKeySet();

    public AuditLogAuthenticationDecorator(NgfwAuthenticationManager authenticationManager,
            AuditService auditService, AuditLogger auditLogger) {
        this.authenticationManager = authenticationManager;
        this.auditService = auditService;
        this.auditLogger = auditLogger;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AuthenticationContext authenticate(AuthenticationContext context)
            throws BadCredentialsException {
        try {
            // The username and source IP for logging always come from the incoming context, not
            // from the returned one.
            AuthenticationContext updatedContext = authenticationManager.authenticate(context);
            switch (updatedContext.getAuthenticationStatus()) {
            case FAILED:
                // This branch covers a failure reported through the status rather than an
                // exception. It is logged under the name the user entered.
                auditLogger.log(context.getUsername(), context.getSourceIp(),
                        AuditLogger.SubSystem.LOGIN, "Login failed");
                auditService
                        .log(new AuditFailedLoginEvent(context.getSourceIp(), context.getUsername()));
                break;
            case SUCCESSFUL:
                auditLogger.log(context.getUsername(), context.getSourceIp(),
                        AuditLogger.SubSystem.LOGIN, "Login successful");
                // If the user was previously found locked, log that the account is now unlocked.
                if (lockedAccountUsers.remove(context.getUsername())) {
                    auditLogger.log(context.getUsername(), context.getSourceIp(),
                            AuditLogger.SubSystem.LOGIN, "Unlocked account.");
                }
                auditService.log(new AuditLoginEvent(context.getSourceIp(), context.getUsername()));
                break;
            // Any other status is returned without writing a log line or an audit event.
            default:
            }
            return updatedContext;
        } catch (LockedException e) {
            // Remember the locked user so that a later successful login logs the unlock.
            lockedAccountUsers.add(context.getUsername());
            // A locked account produces only an AuditLogger line and no AuditService event.
            auditLogger.log(context.getUsername(), context.getSourceIp(),
                    AuditLogger.SubSystem.LOGIN, "Locked account.");
            throw e;
        } catch (NoSuchUserFoundException e) {
            // The entered name is replaced by a fixed placeholder, so a username that matches no
            // user is never written to either log.
            auditLogger.log(UNAUTHORIZED_USER, context.getSourceIp(),
                    AuditLogger.SubSystem.LOGIN, "Login failed");
            auditService
                    .log(new AuditFailedLoginEvent(context.getSourceIp(), UNAUTHORIZED_USER));
            throw e;
        } catch (RuntimeException e) {
            auditLogger.log(context.getUsername(), context.getSourceIp(),
                    AuditLogger.SubSystem.LOGIN, "Login failed");
            auditService.log(new AuditFailedLoginEvent(context.getSourceIp(), context.getUsername()));
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProviders(List<NgfwAuthenticationProvider> providers) {
        // The call is passed through unchanged, because the decorator holds no providers of its
        // own.
        authenticationManager.setProviders(providers);
    }
}
