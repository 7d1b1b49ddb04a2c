/*
 * Turns token lifecycle events into LOGOUT audit entries, one per event: revocation logs a
 * successful logout, while expiry and purge log a session ended by an expired token.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.AuditLogger;
import com.cisco.ngfw.onbox.models.OAuthTokenInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class defines a specific oauth token action listener.
 */
@Component
public class OAuthAuditTokenActionListener implements TokenActionListener {

    @Autowired
    AuditLogger auditLogger;

    @Override
    public void onTokenRevoke(String userName, String sourceIp) {
        auditLogger.log(userName, sourceIp, AuditLogger.SubSystem.LOGOUT, "Logout successful");
    }

    @Override
    public void onTokenExpire(OAuthTokenInfo.TokenInfoEntry entry, String sourceIp) {
        // Takes the user from the entry's subject and the source IP from the caller.
        auditLogger.log(entry.getSubject(), sourceIp, AuditLogger.SubSystem.LOGOUT, "Session terminated due to expired token");
    }


    @Override
    public void onTokenPurge(OAuthTokenInfo.TokenInfoEntry entry) {
        // Purge has no source IP, so the overload without one is used, and the user comes from
        // getUsername instead of getSubject.
        auditLogger.log(entry.getUsername(), AuditLogger.SubSystem.LOGOUT, "Session terminated due to expired token");
    }
}
