/*
 * Writes an EncryptedString to JSON as its decrypted plain text for export, replacing the masked
 * output of the parent serializer, and writes JSON null when no encrypted value is stored.
 */
package com.cisco.ngfw.onbox.models.serializers;

import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.IOException;

public class EncryptedStringExportSerializer extends EncryptedStringSerializer {

    @Override
    public void serialize(EncryptedString value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        String encryptedString = value.getEncryptedString();
        if (encryptedString != null) {
            gen.writeString(EncryptionUtil.decrypt(encryptedString));
        } else {
            gen.writeNull();
        }
    }

    /**
     * Gives the same output as serialize and writes no type id, so the value stays a bare string
     * even when polymorphic typing is on.
     */
    @Override
    public void serializeWithType(EncryptedString value, JsonGenerator gen, SerializerProvider serializers,
                                  TypeSerializer typeSer) throws IOException {
        String encryptedString = value.getEncryptedString();
        if (encryptedString != null) {
            gen.writeString(EncryptionUtil.decrypt(encryptedString));
        } else {
            gen.writeNull();
        }
    }
}
