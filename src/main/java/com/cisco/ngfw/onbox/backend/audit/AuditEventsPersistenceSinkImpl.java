/*
 * Stores audit events as they are published: after injection it registers itself with AuditService
 * as a sink, and it unregisters before the bean is destroyed.
 */
package com.cisco.ngfw.onbox.backend.audit;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.dao.audit.AuditEntityRepository;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.models.audit.AuditEvent;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Simple sink that propagates audit events to the store
 */
@Component
public class AuditEventsPersistenceSinkImpl implements AuditEventsPersistenceSink {
    @Autowired
    private AuditService events;

    @Autowired
    private AuditEntityRepository auditEntityRepository;

    @PostConstruct
    public void register() {
        events.register(this);
    }

    @PreDestroy
    public void unregister() {
        events.unregister(this);
    }

    @Override
    public void handle(AuditEvent event) {
        // Each event is passed straight to create, with no filtering or batching.
        auditEntityRepository.create(event);
    }
}
