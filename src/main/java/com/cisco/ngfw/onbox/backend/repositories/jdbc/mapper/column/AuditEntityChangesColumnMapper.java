/*
 * Stores lists of BaseDiff changes as a single JSON array in a database column and reads them
 * back, using the shared ObjectMapper from ObjectMapperFactory. Serialization or parsing failures
 * are logged and rethrown as ApplicationException with the "GENERAL.unknownError" key.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.mapper.column;

import com.cisco.ngfw.onbox.backend.pjb.ObjectMapperFactory;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.diff.BaseDiff;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AuditEntityChangesColumnMapper {
    private static final ObjectMapper OBJECT_MAPPER = ObjectMapperFactory.getInstance();
    private static final Logger logger = LoggerFactory.getLogger(AuditDataColumnMapper.class);

    private ApplicationException unrecognizedPayload(String columnValue, Class<?> clazz, Exception cause) {
        logger.error(String.format("Unrecognized payload for entity %s: %s", clazz.getSimpleName(), columnValue), cause);

        return new ApplicationException("GENERAL.unknownError", cause);
    }

    /**
     * Writes the list as a JSON array, with each element serialized by its runtime type.
     */
    private <T extends BaseDiff> String asJson(List<T> objectToJson) {
        try {
            return OBJECT_MAPPER.writeValueAsString(objectToJson);
        } catch (JsonProcessingException e) {
            logger.error("Couldn't process event's payload", e);

            throw new ApplicationException("GENERAL.unknownError", e);
        }
    }

    public <T extends BaseDiff> String toColumnValue(List<T> changes) {
        return asJson(changes);
    }

    /**
     * The caller names the element type, because the stored array does not carry it.
     */
    public <T extends BaseDiff> List<T> fromColumnValue(String columnValue, Class<T> clazz) {
        try {
            // Builds a List-of-clazz type, because reading into a plain List.class would lose the
            // element type under erasure and Jackson would yield LinkedHashMap elements instead of
            // BaseDiff objects.
            JavaType type = OBJECT_MAPPER.getTypeFactory().constructCollectionType(List.class, clazz);
            return OBJECT_MAPPER.readValue(columnValue, type);
        } catch (IOException e) {
            throw unrecognizedPayload(columnValue, clazz, e);
        }
    }
}
