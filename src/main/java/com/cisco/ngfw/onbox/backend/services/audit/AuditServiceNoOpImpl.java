package com.cisco.ngfw.onbox.backend.services.audit;

import com.cisco.ngfw.onbox.models.audit.AuditEvent;
import com.google.common.annotations.VisibleForTesting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A no-op implementation of an AuditLog Service, to be used in contexts that
 * would not warrant the full integration of an Audit Log Service. Every call
 * is only logged at debug level.
 */
@VisibleForTesting
public class AuditServiceNoOpImpl implements AuditService {
    private static final Logger LOGGER = LoggerFactory.getLogger(AuditServiceNoOpImpl.class);

    @Override
    public void log(AuditEvent event) {
        // The event is dropped, so tests using this class need no sink.
        LOGGER.debug(String.format("Attempt to send event: %s. The AuditNoOpService did nothing.", event));
    }

    @Override
    public void register(AuditEventsSink sink) {
        // Registration is ignored, so contains stays false even right after this call.
        LOGGER.debug(String.format("Attempt to register sink: %s. The AuditNoOpService did nothing.", sink));
    }

    @Override
    public void unregister(AuditEventsSink sink) {
        // Never throws, unlike the full service, even for a sink that was never registered.
        LOGGER.debug(String.format("Attempt to unregister sink: %s. The AuditNoOpService did nothing.", sink));
    }

    @Override
    public void enable() {
        LOGGER.debug("Attempt to enable Audit Event Service. The AuditNoOpService did nothing.");
    }

    @Override
    public void disable() {
        LOGGER.debug("Attempt to disable Audit Event Service. The AuditNoOpService did nothing.");
    }

    @Override
    public boolean isEnabled() {
        // Always false, whatever enable or disable has been called, since nothing is ever
        // recorded.
        return false;
    }

    @Override
    public boolean contains(AuditEventsSink sink) {
        // Always false, since register never stores anything.
        return false;
    }
}
