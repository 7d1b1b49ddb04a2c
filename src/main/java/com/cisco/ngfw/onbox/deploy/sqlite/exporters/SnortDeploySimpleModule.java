/*
 * Jackson module for the deploy export. In setupModule it runs the base setup and then adds
 * EncryptedStringExportSerializer and EncryptedStringDeserializer for EncryptedString values.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.serializers.EncryptedStringDeserializer;
import com.cisco.ngfw.onbox.models.serializers.EncryptedStringExportSerializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

public class SnortDeploySimpleModule extends SimpleModule {
    
    /**
     * Nothing is added at construction; the EncryptedString handlers are added only in
     * setupModule.
     */
    public SnortDeploySimpleModule() {
    }

    /**
     * @see com.fasterxml.jackson.databind.module.SimpleModule#setupModule(com.fasterxml.jackson.databind.Module.SetupContext)
     */
    @Override
    public void setupModule(SetupContext context) {
        super.setupModule(context);
        addSerializer(EncryptedString.class, new EncryptedStringExportSerializer());
        addDeserializer(EncryptedString.class, new EncryptedStringDeserializer());
    }

}
