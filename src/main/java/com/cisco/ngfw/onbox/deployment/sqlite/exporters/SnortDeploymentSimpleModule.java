/*
 * Jackson module that adds an export serializer and a deserializer for EncryptedString when it is
 * set up on a mapper; BaseSnortExporter registers it on both of its mappers.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.serializers.EncryptedStringDeserializer;
import com.cisco.ngfw.onbox.models.serializers.EncryptedStringExportSerializer;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.module.SimpleModule;

public class SnortDeploymentSimpleModule extends SimpleModule {
    @Override
    public void setupModule(Module.SetupContext context) {
        super.setupModule(context);
        addSerializer(EncryptedString.class, new EncryptedStringExportSerializer());
        addDeserializer(EncryptedString.class, new EncryptedStringDeserializer());
    }
}
