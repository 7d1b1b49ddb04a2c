/*
 * Rebuilds an AuditEvent from a stored row whose event_class column holds a fully qualified class
 * name. The name is loaded with Class.forName and tested against the known event types in a fixed
 * order. Login, failed-login, logout and discard events need only the common columns, the HA
 * action event also decodes json_payload, and entity-based events go to a helper that loads
 * entity_class and builds the concrete subtype. An unloadable class name or unknown event type is
 * logged and turned into an ApplicationException.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.extractor;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.mapper.column.AuditDataColumnMapper;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.audit.AuditBaseEntityEvent;
import com.cisco.ngfw.onbox.models.audit.AuditDeploymentEvent;
import com.cisco.ngfw.onbox.models.audit.AuditDiscardPendingChangesEvent;
import com.cisco.ngfw.onbox.models.audit.AuditEntityCreateEvent;
import com.cisco.ngfw.onbox.models.audit.AuditEntityDeleteEvent;
import com.cisco.ngfw.onbox.models.audit.AuditEntityUpdateEvent;
import com.cisco.ngfw.onbox.models.audit.AuditEvent;
import com.cisco.ngfw.onbox.models.audit.AuditFailedLoginEvent;
import com.cisco.ngfw.onbox.models.audit.AuditHaActionEvent;
import com.cisco.ngfw.onbox.models.audit.AuditJobExecutionEvent;
import com.cisco.ngfw.onbox.models.audit.AuditLoginEvent;
import com.cisco.ngfw.onbox.models.audit.AuditLogoutEvent;
import com.cisco.ngfw.onbox.models.audit.AuditOutOfBandChangeEvent;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditDeploymentData;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditHAActionData;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditJobExecutionData;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Component;

@Component
public class AuditEventResultSetExtractor implements ResultSetExtractor {

    private static final Logger logger = LoggerFactory.getLogger(AuditEventResultSetExtractor.class);

    @Autowired
    private AuditDataColumnMapper auditDataColumnMapper;

    @Override
    public Object extractData(ResultSet rs) throws SQLException {
        final String id = rs.getString("id");
        final String eventClassName = rs.getString("event_class");
        // Per JDBC, getLong returns 0 when the timestamp column is SQL NULL.
        final long timeStamp = rs.getLong("timestamp");
        final String username = rs.getString("username");
        final String sourceIp = rs.getString("source_ip");

        AuditEvent event = null;

        // A name that cannot be loaded fails here, before any branch is tried.
        Class<? extends AuditEvent> eventClass = getClassByName(eventClassName);

        // Branches are tried top to bottom and the first assignable type wins, so a class that
        // extends more than one listed type is built as the earliest one; a new subtype must be
        // placed above any listed parent.
        if (AuditLoginEvent.class.isAssignableFrom(eventClass)) {
            event = new AuditLoginEvent(sourceIp, username, timeStamp);
        } else if (AuditFailedLoginEvent.class.isAssignableFrom(eventClass)) {
            event = new AuditFailedLoginEvent(sourceIp, username, timeStamp);
        } else if (AuditLogoutEvent.class.isAssignableFrom(eventClass)) {
            event = new AuditLogoutEvent(sourceIp, username, timeStamp);
        } else if (AuditDiscardPendingChangesEvent.class.isAssignableFrom(eventClass)) {
            event = new AuditDiscardPendingChangesEvent(sourceIp, username, timeStamp);
        } else if (AuditHaActionEvent.class.isAssignableFrom(eventClass)) {
            // Only this branch and the entity-event path read json_payload; the other simple
            // events ignore it.
            final String payload = rs.getString("json_payload");
            final AuditHAActionData actionData = auditDataColumnMapper.fromColumnValue(payload, AuditHAActionData.class);
            event = new AuditHaActionEvent(sourceIp, username, timeStamp, actionData);
        } else if (AuditBaseEntityEvent.class.isAssignableFrom(eventClass)) {
            final String entityClassName = rs.getString("entity_class");
            final String entityKindName = rs.getString("entity_kind");
            final String entityId = rs.getString("entity_id");
            final String entityName = rs.getString("entity_name");
            final String payload = rs.getString("json_payload");

            event = transformToAuditEntityEvent(timeStamp, username, sourceIp, eventClass, entityClassName, entityKindName, entityId, entityName, payload);
        } else {
            // A class that loads but matches none of the listed types, including one that is not
            // an AuditEvent at all, ends here.
            throw unrecognizedAuditEventClass(eventClass);
        }

        // Every branch either assigns event or throws, so event is never null at this point.
        event.setUuid(id);

        return event;
    }

    private AuditEvent transformToAuditEntityEvent(long timeStamp, String username, String sourceIp, Class<? extends AuditEvent> eventClass, String entityClassName, String entityKindName, String entityId, String entityName, String payload) {
        AuditEvent event = null;
        // Loaded before the type checks, so an unloadable entity_class fails the whole row
        // whatever the event type.
        Class<? extends Entity> entityClass = getClassByName(entityClassName);
        if (AuditEntityCreateEvent.class.isAssignableFrom(eventClass)) {
            event = new AuditEntityCreateEvent(sourceIp, username, timeStamp, entityClass, entityKindName, entityId, entityName);
        } else if (AuditEntityUpdateEvent.class.isAssignableFrom(eventClass)) {
            event = new AuditEntityUpdateEvent(sourceIp, username, timeStamp, entityClass, entityKindName, entityId, entityName);
        } else if (AuditEntityDeleteEvent.class.isAssignableFrom(eventClass)) {
            event = new AuditEntityDeleteEvent(sourceIp, username, timeStamp, entityClass, entityKindName, entityId, entityName);
        } else if (AuditDeploymentEvent.class.isAssignableFrom(eventClass)) {
            final AuditDeploymentData data = auditDataColumnMapper.fromColumnValue(payload, AuditDeploymentData.class);
            event = new AuditDeploymentEvent(sourceIp, username, timeStamp, entityClass, entityKindName, entityId, entityName, data);
        } else if (AuditJobExecutionEvent.class.isAssignableFrom(eventClass)) {
            final AuditJobExecutionData data = auditDataColumnMapper.fromColumnValue(payload, AuditJobExecutionData.class);
            event = new AuditJobExecutionEvent(sourceIp, username, timeStamp, entityClass, entityKindName, entityId, entityName, data);
        } else if (AuditOutOfBandChangeEvent.class.isAssignableFrom(eventClass)) {
            // Out-of-band changes take no entity name, so entityName is passed in but unused for
            // this type.
            event = new AuditOutOfBandChangeEvent(sourceIp, username, timeStamp, entityClass, entityKindName, entityId);
        } else {
            throw unrecognizedAuditEventClass(eventClass);
        }
        return event;
    }

    private static <T> Class<? extends T> getClassByName(String className) {
        try {
            // The cast is unchecked and T is inferred at the call site, so no type check happens
            // here. For event classes, a class of the wrong kind falls through to the
            // unrecognized-event branch.
            return (Class<? extends T>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            logger.error(String.format("Couldn't find class by %s name", className), e);
            throw new ApplicationException("GENERAL.unknownError", e);
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers can write throw
     * unrecognizedAuditEventClass(...) and the compiler sees that the branch ends.
     */
    private static ApplicationException unrecognizedAuditEventClass(Class clazz) {
        logger.error(String.format("Couldn't deserialize AuditEvent object. Unrecognized Event: %s", clazz));
        return new ApplicationException("GENERAL.unknownError");
    }
}
