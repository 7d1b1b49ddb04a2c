/*
 * Jackson unwrapping serializer for CustomRulesFileImportImmediate. It writes the bean's normal
 * fields first, then appends a ruleGroups array in which each group ID becomes an object with an
 * id and a fixed intrusionrulegroup type.
 */
package com.cisco.ngfw.onbox.models.serializers;

import com.cisco.ngfw.onbox.models.sru.models.CustomRulesFileImportImmediate;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.impl.UnwrappingBeanSerializer;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.fasterxml.jackson.databind.util.NameTransformer;

import java.io.IOException;

import org.apache.commons.collections4.CollectionUtils;
import org.parboiled.common.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomRulesFileImportImmediateSerializer extends UnwrappingBeanSerializer {
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomRulesFileImportImmediateSerializer.class);

    public CustomRulesFileImportImmediateSerializer(BeanSerializerBase src, NameTransformer transformer) {
        super(src, transformer);
    }

    /**
     * Returns another instance of this class, so the custom ruleGroups output survives when the
     * bean is unwrapped again.
     */
    @Override
    public JsonSerializer<Object> unwrappingSerializer(NameTransformer transformer) {
        return new CustomRulesFileImportImmediateSerializer(this, transformer);
    }

    @Override
    protected void serializeFields(Object bean, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // Default fields are written first, and ruleGroups is appended after them.
        super.serializeFields(bean, gen, provider);
        if (bean == null) {
            return;
        }
        CustomRulesFileImportImmediate ruleImport = (CustomRulesFileImportImmediate) bean;
        // A null or empty set of groups writes no ruleGroups field at all.
        if (CollectionUtils.isEmpty(ruleImport.getRuleGroups())) {
            return;
        }
        gen.writeFieldName("ruleGroups");
        gen.writeStartArray();
        for (String id : ruleImport.getRuleGroups()) {
            // Empty IDs are logged and left out. For example, the set {"g1", ""} produces an array
            // with one element.
            if (StringUtils.isEmpty(id)) {
                LOGGER.error("tried to serialize empty intrusion rule group ID.. skipping");
                continue;
            }
            // Each group becomes {"id": <id>, "type": "intrusionrulegroup"}.
            gen.writeStartObject();
            gen.writeStringField("id", id);
            gen.writeStringField("type", "intrusionrulegroup");
            gen.writeEndObject();
        }
        gen.writeEndArray();
    }
}
