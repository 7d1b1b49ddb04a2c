/*
 * Writes an EncryptedString to JSON as its decrypted plaintext through EncryptionUtil, replacing
 * the parent's null and masked output. Both the plain and the typed path behave the same way. A
 * missing encrypted value becomes JSON null in either path.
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
    public void serialize( Object value, JsonGenerator gen, SerializerProvider serializers ) throws IOException {
        String encryptedString = ( (EncryptedString) value ).getEncryptedString();
        if ( encryptedString != null ) {
            gen.writeString( EncryptionUtil.decrypt( encryptedString ) );
        }
        else {
            // A null ciphertext yields JSON null without calling decrypt.
            gen.writeNull();
        }
    }

    /**
     * Writes the same bare string as serialize, so typeSer adds no type id around the exported
     * value.
     */
    @Override
    public void serializeWithType( Object value, JsonGenerator gen, SerializerProvider serializers,
                                   TypeSerializer typeSer ) throws IOException {
        String encryptedString = ( (EncryptedString) value ).getEncryptedString();
        if ( encryptedString != null ) {
            gen.writeString( EncryptionUtil.decrypt( encryptedString ) );
        }
        else {
            gen.writeNull();
        }
    }
}
