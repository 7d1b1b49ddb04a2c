/*
 * Adds to the export module one serializer modifier that wraps the serializer Jackson built for
 * any IdEntity or NestedEntity class in HAIdEntityExportSerializer, and leaves every other class's
 * serializer unchanged.
 */
package com.cisco.ngfw.onbox.backend.services.ha.exporter;

import com.cisco.ngfw.onbox.backend.services.exporter.ExportSimpleModule;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;

/**
 * Export module of the HA sync: every entity the peer gets (configuration and management entities
 * and their nested entities) is written by HAIdEntityExportSerializer, which leaves encrypted
 * strings to the default serialization.
 */
public class HAExportSimpleModule extends ExportSimpleModule {

  @Override
  protected void registerSerializers(SetupContext context) {
    // The modifier is consulted for every bean class Jackson builds a serializer for while this
    // module is registered.
    context.addBeanSerializerModifier(new BeanSerializerModifier() {
      @Override
      public JsonSerializer<?> modifySerializer(SerializationConfig config, BeanDescription beanDesc, JsonSerializer<?> serializer) {
        if (IdEntity.class.isAssignableFrom(beanDesc.getBeanClass()) ||
            NestedEntity.class.isAssignableFrom(beanDesc.getBeanClass())) {
          // The default serializer must be a BeanSerializerBase, or this cast throws
          // ClassCastException when that entity class is first serialized.
          return new HAIdEntityExportSerializer((BeanSerializerBase) serializer);
        } else {
          return serializer;
        }
      }
    });
  }
}
