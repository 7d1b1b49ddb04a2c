/*
 * Jackson module that swaps in EntityExportSerializer for every ConfigEntity or NestedEntity
 * subclass and leaves all other types on their default serializer. An ObjectMapper that registers
 * it produces the export format for those entities.
 */
package com.cisco.ngfw.onbox.backend.services.exporter;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;

public class ExportSimpleModule extends SimpleModule {

  @Override
  public void setupModule(SetupContext context) {
    // super.setupModule is not called, so serializers or deserializers added to this module's own
    // SimpleModule collections are not registered; only the modifier below is installed.
    registerSerializers(context);
  }

  protected void registerSerializers(SetupContext context) {
    context.addBeanSerializerModifier(new BeanSerializerModifier() {
      public JsonSerializer<?> modifySerializer(SerializationConfig config, BeanDescription beanDesc, JsonSerializer<?> serializer) {
        if (ConfigEntity.class.isAssignableFrom(beanDesc.getBeanClass()) ||
            NestedEntity.class.isAssignableFrom(beanDesc.getBeanClass())) {
          // The cast assumes the serializer Jackson built for these bean classes is a
          // BeanSerializerBase.
          return new EntityExportSerializer((BeanSerializerBase) serializer);
        } else {
          return serializer;
        }
      }
    });
  }

}
