/*
 * Serializes entities for HA export with the shared export serializer, except that the
 * encrypted-string hook always returns false.
 */
package com.cisco.ngfw.onbox.backend.services.ha.exporter;

import com.cisco.ngfw.onbox.backend.services.exporter.EntityExportSerializer;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HAIdEntityExportSerializer extends EntityExportSerializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(EntityExportSerializer.class);

    public HAIdEntityExportSerializer(BeanSerializerBase src) {
        super(src);
    }

    @Override
    protected boolean serializeEncryptedString(Object bean, JsonGenerator gen, BeanPropertyWriter prop) throws Exception {
        return false;
    }

}
