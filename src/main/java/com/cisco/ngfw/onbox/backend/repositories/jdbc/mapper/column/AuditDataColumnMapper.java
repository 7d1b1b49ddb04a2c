/*
 * Converts audit event data objects to and from the JSON text kept in a database column, using one
 * shared ObjectMapper from ObjectMapperFactory. Both directions log failures and rethrow them as
 * ApplicationException with the "GENERAL.unknownError" key.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.mapper.column;

import com.cisco.ngfw.onbox.backend.pjb.ObjectMapperFactory;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditBaseEventData;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AuditDataColumnMapper {
    private static final ObjectMapper OBJECT_MAPPER = ObjectMapperFactory.getInstance();
    private static final Logger logger = LoggerFactory.getLogger(AuditDataColumnMapper.class);

    public <T extends AuditBaseEventData> String toColumnValue(T eventData) {
        return asJson(eventData);
    }

    /**
     * The caller passes the concrete data class, because the stored JSON alone does not say which
     * AuditBaseEventData type to build.
     */
    public <T extends AuditBaseEventData> T fromColumnValue(String columnValue, Class<T> clazz) {
        try {
            return OBJECT_MAPPER.readValue(columnValue, clazz);
        } catch (IOException e) {
            throw unrecognizedPayload(columnValue, clazz, e);
        }
    }

    private static String asJson(AuditBaseEventData objectToJson) {
        try {
            return OBJECT_MAPPER.writeValueAsString(objectToJson);
        } catch (JsonProcessingException e) {
            logger.error("Couldn't process event's payload", e);

            throw new ApplicationException("GENERAL.unknownError", e);
        }
    }

    private static ApplicationException unrecognizedPayload(String columnValue, Class<?> clazz, Exception cause) {
        // Logs the whole raw column value together with the target type's simple name, to show
        // which payload failed to map.
        logger.error(String.format("Unrecognized payload for entity %s: %s", clazz.getSimpleName(), columnValue), cause);

        return new ApplicationException("GENERAL.unknownError", cause);
    }
}
