package com.cisco.ngfw.onbox.rest.services.converters;

import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.serializers.EncryptedStringExportSerializer;
import com.cisco.ngfw.onbox.models.serializers.vpn.UnmaskedSToSConnectionProfileSerializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.fasterxml.jackson.databind.util.NameTransformer;

/**
 * Module to register all the serializers for unmasked rest representations
 */
public class UnmaskedRESTSimpleModule extends RESTSimpleModule {

    @Override
    public void setupModule(SetupContext context) {
        // The base setup runs first. The line below then maps EncryptedString to the export
        // serializer under the same class key that the base registered.
        super.setupModule(context);
        addSerializer(EncryptedString.class, (JsonSerializer) new EncryptedStringExportSerializer());
    }

    /**
     *
     * @param serializer from base class
     * @return serializer to be used according to the derived class
     */
    @SuppressWarnings("unchecked")
    @Override
    protected JsonSerializer<?> getSToSConnectionProfileSerializer(JsonSerializer<?> serializer) {
        // For site-to-site profiles, this makes the REST chain use the unmasked serializer in
        // place of the default REST one.
        return new UnmaskedSToSConnectionProfileSerializer((BeanSerializerBase) serializer, NameTransformer.NOP);
    }
}
