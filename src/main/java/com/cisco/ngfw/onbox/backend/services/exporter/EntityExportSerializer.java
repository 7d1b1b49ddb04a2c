/*
 * Serializes exported entities so that references to other entities come out as small shell
 * objects (type, nodeId, id), not full nested objects. Predecessor and Next relations are written
 * as objects carrying objId, action or containerUuid, and a shell for the end entity, and
 * EncryptedString values are written as plain text. serializeFields chooses a branch from each
 * property's declared raw class and falls back to Jackson's own property writer. Collections are
 * handled element by element using each element's runtime class. Failures are reported with the
 * name of the property being written.
 */
package com.cisco.ngfw.onbox.backend.services.exporter;

import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.relations.Next;
import com.cisco.ngfw.onbox.relations.Predecessor;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializer;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;

import java.io.IOException;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityExportSerializer extends BeanSerializer {

  private static final Logger LOGGER = LoggerFactory.getLogger(EntityExportSerializer.class);

  /**
   * Reuses the property writers, view filters and any-getter that Jackson already built for the
   * bean type, so only the per-field output changes.
   */
  public EntityExportSerializer(BeanSerializerBase src) {
    super(src);
  }

  @Override
  public void serializeFields(Object bean, JsonGenerator gen, SerializerProvider serializers) throws IOException, JsonProcessingException {
    final BeanPropertyWriter[] props;
    // The view-filtered writers are used only while a serialization view is active, the same
    // choice the stock BeanSerializerBase makes.
    if (_filteredProps != null && serializers.getActiveView() != null) {
      props = _filteredProps;
    } else {
      props = _props;
    }
    // i is declared outside the loop so the catch blocks can name the failing property; i ==
    // props.length means the failure came from the any-getter after all properties were written.
    int i = 0;
    try {
      for (final int len = props.length; i < len; ++i) {
        final BeanPropertyWriter prop = props[i];
        final String propertyName = prop.getName();
        // Branches test the property's declared type, not its runtime value, so a property
        // declared as Object that holds an IdEntity takes the generic path.
        if (IdEntity.class.isAssignableFrom(prop.getType().getRawClass())) {
          final IdEntity idEntity = (IdEntity) prop.get(bean);
          // A null reference is left out of the output entirely rather than written as a JSON
          // null.
          if (idEntity != null) {
            gen.writeFieldName(propertyName);
            serializeShellEntity(idEntity, gen);
          }
        } else if (Predecessor.class.isAssignableFrom(prop.getType().getRawClass())) {
          final Predecessor predecessor = (Predecessor) prop.get(bean);
          if (predecessor != null) {
            serializePredecessor(predecessor, prop.getName(), gen);
          }
        } else if (Next.class.isAssignableFrom(prop.getType().getRawClass())) {
          final Next next = (Next) prop.get(bean);
          if (next != null) {
            serializeNextRelations(next, prop.getName(), gen);
          }
        } else if (!EncryptedString.class.isAssignableFrom(prop.getType().getRawClass())
            || !serializeEncryptedString(bean, gen, prop)) {
          if (Collection.class.isAssignableFrom(prop.getType().getRawClass())) {
            final Collection collection = (Collection) prop.get(bean);
            if (collection != null) {
              gen.writeArrayFieldStart(propertyName);
              for (Object element : collection) {
                // Inside collections the runtime class of each element decides the format, because
                // the element type is not known from the declared Collection type.
                if (IdEntity.class.isAssignableFrom(element.getClass())) {
                  IdEntity idEntity = (IdEntity) element;
                  if (idEntity != null) {
                    serializeShellEntity(idEntity, gen);
                  }
                } else if (Predecessor.class.isAssignableFrom(element.getClass())) {
                  Predecessor predecessor = (Predecessor) element;
                  if (predecessor != null) {
                    serializePredecessor(predecessor, prop.getName(), gen);
                  }
                } else if (Next.class.isAssignableFrom(element.getClass())) {
                  Next next = (Next) element;
                  if (next != null) {
                    serializeNextRelations(next, prop.getName(), gen);
                  }
                } else if (EncryptedString.class.isAssignableFrom(element.getClass())
                    && serializeEncryptedString(bean, gen, prop)) {
                  continue;
                } else {
                  // Any other element is handed to the generator's codec for normal serialization.
                  gen.writeObject(element);
                }
              }
              gen.writeEndArray();
            }
          } else if (prop != null) {
            prop.serializeAsField(bean, gen, serializers);
          }
        }
      }
      // Entries from an any-getter are written after all regular properties.
      if (_anyGetterWriter != null) {
        _anyGetterWriter.getAndSerialize(bean, gen, serializers);
      }
    } catch (Exception e) {
      String name = (i == props.length) ? "[anySetter]" : props[i].getName();
      LOGGER.error("Exception ", e);
      wrapAndThrow(serializers, e, bean, name);
    } catch (StackOverflowError e) {
      // Deep recursion from cyclic object graphs is turned into a mapping exception whose path
      // names the bean and property being written.
      JsonMappingException mapE = new JsonMappingException(gen, "Infinite recursion (StackOverflowError)", e);
      String name = (i == props.length) ? "[anySetter]" : props[i].getName();
      mapE.prependPath(new JsonMappingException.Reference(bean, name));
      throw mapE;
    }
  }

  /**
   * Writes {"type": kind, "nodeId": nodeId, "id": uuid}; it writes no field name itself, so the
   * caller must have written one already or be inside an array.
   */
  private void serializeShellEntity(IdEntity idEntity, JsonGenerator gen) throws IOException {

    gen.writeStartObject();
    gen.writeFieldName("type");
    gen.writeString(idEntity.getKind());
    gen.writeFieldName("nodeId");
    gen.writeString(idEntity.getNodeId().toString());
    gen.writeFieldName("id");
    gen.writeString(idEntity.getUuid());
    gen.writeEndObject();
  }

  /**
   * Unlike the other helpers, this one writes its own field name, followed by an object holding
   * objId, action and a shell for the end node.
   */
  private void serializePredecessor(Predecessor predecessor, String propertyName, JsonGenerator gen) throws IOException {

    gen.writeFieldName(propertyName);
    gen.writeStartObject();

    gen.writeFieldName("objId");
    gen.writeString(predecessor.getObjId().toString());

    gen.writeFieldName("action");
    gen.writeString(predecessor.getAction().toString());

    gen.writeFieldName("endNode");
    serializeShellEntity(predecessor.getEndNode(), gen);

    gen.writeEndObject();
  }

  /**
   * Writes only the object value (objId, containerUuid and a shell for the end entity); it emits
   * no field name.
   */
  private void serializeNextRelations(Next next, String propertyName, JsonGenerator gen) throws IOException {

    gen.writeStartObject();
    gen.writeFieldName("objId");
    gen.writeString(next.getObjId().toString());

    gen.writeFieldName("containerUuid");
    gen.writeString(next.getContainerUuid());

    gen.writeFieldName("end");
    serializeShellEntity(next.getEnd(), gen);

    gen.writeEndObject();
  }

  /**
   * Custom serialization for encrypted strings.
   * Encrypted strings get decrypted when exported to json file.
   */
  protected boolean serializeEncryptedString(Object bean, JsonGenerator gen, BeanPropertyWriter prop) throws Exception {
       // The field name is written before the null check, so a null EncryptedString comes out as
       // "name": null; the method always returns true, so callers always treat the property as
       // written.
       gen.writeFieldName(prop.getName());
       EncryptedString encryptedString = (EncryptedString) prop.get(bean);
       if(encryptedString == null) {
           gen.writeNull();
       } else {
           // The stored ciphertext is decrypted through EncryptionUtil, and the resulting plain
           // text is what goes into the output.
           gen.writeString(EncryptionUtil.decrypt(encryptedString.getEncryptedString()));
       }
       return true;
  }
}
