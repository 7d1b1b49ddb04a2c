/*
 * Adds an interfaceOption string to the fields that the DeploymentStatusSerializer base writes for
 * a BreakHAStatus, so the extra field follows the base fields in the same JSON object.
 */
package com.cisco.ngfw.onbox.models.serializers;

import com.cisco.ngfw.onbox.models.BreakHAStatus;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.fasterxml.jackson.databind.util.NameTransformer;

import java.io.IOException;

public class BreakHAStatusSerializer extends DeploymentStatusSerializer {

    private static final String INTERFACE_OPTION = "interfaceOption";

    public BreakHAStatusSerializer(BeanSerializerBase src, NameTransformer transformer) {
        super(src, transformer);
    }

    /**
     * Returning this subclass keeps the extra field when the serializer is re-created for
     * unwrapped output.
     */
    @Override
    public JsonSerializer<Object> unwrappingSerializer(NameTransformer transformer) {
        return new BreakHAStatusSerializer(this, transformer);
    }

    @Override
    public void serializeFields(Object bean, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        super.serializeFields(bean, gen, serializers);

        BreakHAStatus.InterfaceOption interfaceOption = ((BreakHAStatus) bean).getInterfaceOption();
        // A null option is written as an empty string, not as JSON null; the cast on the line
        // above requires the bean to be a BreakHAStatus.
        gen.writeStringField(INTERFACE_OPTION, interfaceOption != null ? interfaceOption.toString() : "");
    }

}
