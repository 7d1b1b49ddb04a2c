/*
 * Rebuilds one AuditEvent from the row the result set cursor currently points at. extractData
 * reads the columns every event shares and loads the class named in event_class. It then picks a
 * constructor by testing that class against known event types in a fixed order. Entity-based
 * events go through transformToAuditEntityEvent, which reads the extra entity columns. JSON
 * payloads are decoded into typed data objects by the injected AuditDataColumnMapper. Unknown or
 * unloadable classes end in an ApplicationException after logging.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.extractor;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.mapper.column.AuditDataColumnMapper;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.audit.AuditBaseEntityEvent;
import com.cisco.ngfw.onbox.models.audit.AuditCustomFeedUpdateEvent;
import com.cisco.ngfw.onbox.models.audit.AuditDeploymentEvent;
import com.cisco.ngfw.onbox.models.audit.AuditDiscardPendingChangesEvent;
import com.cisco.ngfw.onbox.models.audit.AuditEntityCreateEvent;
import com.cisco.ngfw.onbox.models.audit.AuditEntityDeleteEvent;
import com.cisco.ngfw.onbox.models.audit.AuditEntityUpdateEvent;
import com.cisco.ngfw.onbox.models.audit.AuditEvent;
import com.cisco.ngfw.onbox.models.audit.AuditFailedLoginEvent;
import com.cisco.ngfw.onbox.models.audit.AuditHAConfigSyncEvent;
import com.cisco.ngfw.onbox.models.audit.AuditHaActionEvent;
import com.cisco.ngfw.onbox.models.audit.AuditInterfacePresenceChangeEvent;
import com.cisco.ngfw.onbox.models.audit.AuditJobExecutionEvent;
import com.cisco.ngfw.onbox.models.audit.AuditLoginEvent;
import com.cisco.ngfw.onbox.models.audit.AuditLogoutEvent;
import com.cisco.ngfw.onbox.models.audit.AuditOutOfBandChangeEvent;
import com.cisco.ngfw.onbox.models.audit.AuditRulesUpdateEvent;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditCustomFeedUpdateData;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditDeploymentData;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditHAActionData;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditHAConfigSyncData;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditJobExecutionData;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditRulesUpdateData;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Component;

@Component
@SuppressWarnings("rawtypes")
public class AuditEventResultSetExtractor implements ResultSetExtractor {
    private static final Logger logger = LoggerFactory.getLogger(AuditEventResultSetExtractor.class);

    @Autowired
    private AuditDataColumnMapper auditDataColumnMapper;

    @Override
    public Object extractData(ResultSet rs) throws SQLException {
        String id = rs.getString("id");
        String eventClassName = rs.getString("event_class");
        // getLong turns an SQL NULL into 0, so a missing timestamp becomes epoch 0 rather than
        // failing.
        long timeStamp = rs.getLong("timestamp");
        String username = rs.getString("username");
        String sourceIp = rs.getString("source_ip");

        Class<? extends AuditEvent> eventClass = getClassByName(eventClassName);

        AuditEvent event;
        // Each test uses isAssignableFrom, so a subclass of a listed type takes that type's
        // branch, and the first match wins; reordering the branches changes where a class that is
        // under two listed types lands.
        if (AuditLoginEvent.class.isAssignableFrom(eventClass)) {
            event = new AuditLoginEvent(sourceIp, username, timeStamp);
        } else if (AuditFailedLoginEvent.class.isAssignableFrom(eventClass)) {
            event = new AuditFailedLoginEvent(sourceIp, username, timeStamp);
        } else if (AuditLogoutEvent.class.isAssignableFrom(eventClass)) {
            event = new AuditLogoutEvent(sourceIp, username, timeStamp);
        } else if (AuditDiscardPendingChangesEvent.class.isAssignableFrom(eventClass)) {
            event = new AuditDiscardPendingChangesEvent(sourceIp, username, timeStamp);
        } else if (AuditHaActionEvent.class.isAssignableFrom(eventClass)) {
            // Only this branch and the entity branches read json_payload; a payload that does not
            // parse as AuditHAActionData surfaces as ApplicationException from the mapper.
            String payload = rs.getString("json_payload");
            AuditHAActionData data = auditDataColumnMapper.fromColumnValue(payload, AuditHAActionData.class);
            event = new AuditHaActionEvent(sourceIp, username, timeStamp, data);
        } else if (AuditInterfacePresenceChangeEvent.class.isAssignableFrom(eventClass)) {
            event = new AuditInterfacePresenceChangeEvent(sourceIp, username, timeStamp);
        } else if (AuditBaseEntityEvent.class.isAssignableFrom(eventClass)) {
            String entityKindName = rs.getString("entity_kind");
            String entityId = rs.getString("entity_id");
            String entityName = rs.getString("entity_name");
            String payload = rs.getString("json_payload");
            event = transformToAuditEntityEvent(timeStamp, username, sourceIp, eventClass, entityKindName, entityId, entityName, payload);
        } else {
            // Reached when the class loads but matches none of the listed types, including classes
            // that are not AuditEvents at all.
            throw unrecognizedAuditEventClass(eventClass);
        }

        // The constructors take no identifier, so the row's id column is attached afterwards;
        // every branch that returns passes through here.
        event.setUuid(id);

        return event;
    }

    /**
     * Repeats the ordered isAssignableFrom dispatch for entity events. Create, update and delete
     * events ignore the payload. The custom feed, deployment, HA config sync, rules update and job
     * execution events decode it into their own data type. The out-of-band change event uses
     * neither entityName nor payload.
     */
    private AuditEvent transformToAuditEntityEvent(long timeStamp, String username, String sourceIp, Class<? extends AuditEvent> eventClass, String entityKindName, String entityId, String entityName, String payload) {
        AuditEvent event;
        if (AuditEntityCreateEvent.class.isAssignableFrom(eventClass)) {
            event = new AuditEntityCreateEvent(sourceIp, username, timeStamp, entityKindName, entityId, entityName);
        } else if (AuditEntityUpdateEvent.class.isAssignableFrom(eventClass)) {
            event = new AuditEntityUpdateEvent(sourceIp, username, timeStamp, entityKindName, entityId, entityName);
        } else if (AuditEntityDeleteEvent.class.isAssignableFrom(eventClass)) {
            event = new AuditEntityDeleteEvent(sourceIp, username, timeStamp, entityKindName, entityId, entityName);
        } else if (AuditCustomFeedUpdateEvent.class.isAssignableFrom(eventClass)) {
            AuditCustomFeedUpdateData data = auditDataColumnMapper.fromColumnValue(payload, AuditCustomFeedUpdateData.class);
            event = new AuditCustomFeedUpdateEvent(sourceIp, username, timeStamp, entityKindName, entityId, entityName, data);
        } else if(AuditDeploymentEvent.class.isAssignableFrom(eventClass)) {
            AuditDeploymentData data = auditDataColumnMapper.fromColumnValue(payload, AuditDeploymentData.class);
            event = new AuditDeploymentEvent(sourceIp, username, timeStamp, entityKindName, entityId, entityName, data);
        } else if(AuditHAConfigSyncEvent.class.isAssignableFrom(eventClass)) {
            AuditHAConfigSyncData data = auditDataColumnMapper.fromColumnValue(payload, AuditHAConfigSyncData.class);
            event = new AuditHAConfigSyncEvent(sourceIp, username, timeStamp, entityKindName, entityId, entityName, data);
        } else if(AuditRulesUpdateEvent.class.isAssignableFrom(eventClass)) {
            AuditRulesUpdateData data = auditDataColumnMapper.fromColumnValue(payload, AuditRulesUpdateData.class);
            event = new AuditRulesUpdateEvent(sourceIp, username, timeStamp, entityKindName, entityId, entityName, data);
        } else if(AuditJobExecutionEvent.class.isAssignableFrom(eventClass)) {
            AuditJobExecutionData data = auditDataColumnMapper.fromColumnValue(payload, AuditJobExecutionData.class);
            event = new AuditJobExecutionEvent(sourceIp, username, timeStamp, entityKindName, entityId, entityName, data);
        } else if(AuditOutOfBandChangeEvent.class.isAssignableFrom(eventClass)) {
            event = new AuditOutOfBandChangeEvent(sourceIp, username, timeStamp, entityKindName, entityId);
        } else {
            throw unrecognizedAuditEventClass(eventClass);
        }
        return event;
    }

    /**
     * The cast is unchecked because generics are erased, so any loadable class passes here; a
     * class outside AuditEvent then fails every branch in extractData and ends in
     * unrecognizedAuditEventClass.
     */
    private static Class<? extends AuditEvent> getClassByName(String className) {
        try {
            return (Class<? extends AuditEvent>)Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The missing class name goes only to the log; callers see just the generic
            // "GENERAL.unknownError" key with the original exception as cause.
            logger.error(String.format("Couldn't find class by %s name", className), e);

            throw new ApplicationException("GENERAL.unknownError", e);
        }
    }

    /**
     * Returns the exception instead of throwing it, so call sites write throw, and the compiler
     * sees that the branch ends and that event is always assigned after the if chain.
     */
    private static ApplicationException unrecognizedAuditEventClass(Class clazz) {
        logger.error(String.format("Couldn't deserialize AuditEvent object. " +
                "Unrecognized Event: %s", clazz));

        return new ApplicationException("GENERAL.unknownError");
    }
}
