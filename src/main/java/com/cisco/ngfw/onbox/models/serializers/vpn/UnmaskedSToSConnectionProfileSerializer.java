/*
 * A variant of the REST site-to-site profile serializer that writes password fields as the plain
 * text returned by EncryptionUtil.decrypt.
 */
package com.cisco.ngfw.onbox.models.serializers.vpn;

import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.fasterxml.jackson.databind.util.NameTransformer;

import java.io.IOException;

public class UnmaskedSToSConnectionProfileSerializer extends RESTSToSConnectionProfileSerializer {
    public UnmaskedSToSConnectionProfileSerializer(BeanSerializerBase src, NameTransformer transformer) {
        super(src, transformer);
    }

    /**
     * Returns this class again, so unwrapped use keeps the decrypted output.
     */
    @Override
    public JsonSerializer<Object> unwrappingSerializer(NameTransformer transformer) {
        return new UnmaskedSToSConnectionProfileSerializer(this, transformer);
    }

    @Override
    protected void serializePasswordField(String password, String fieldName, JsonGenerator gen) throws IOException {
        // A missing password keeps its key, written as JSON null, and is never passed to decrypt.
        if (password!=null){
            gen.writeStringField(fieldName, EncryptionUtil.decrypt(password));
        }else {
            gen.writeNullField(fieldName);
        }
    }
}
