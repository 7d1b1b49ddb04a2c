/*
 * Replaces the object output inherited from UISToSConnectionProfileSerializer with a short
 * reference object. It holds id, type, version and, for certain types, name. Each call opens and
 * closes its own object, so the output does not depend on the generator's current context.
 */
package com.cisco.ngfw.onbox.models.serializers.vpn;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;
import com.cisco.ngfw.onbox.models.vpn.IkeProposalBase;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ser.std.BeanSerializerBase;
import com.fasterxml.jackson.databind.util.NameTransformer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RESTSToSConnectionProfileSerializer extends UISToSConnectionProfileSerializer {
    private static Logger logger = LoggerFactory.getLogger(RESTSToSConnectionProfileSerializer.class);

    public RESTSToSConnectionProfileSerializer(BeanSerializerBase src, NameTransformer transformer) {
        super(src, transformer);
    }

    @Override
    protected void serializeObject(Object bean, JsonGenerator gen) throws IOException {
        ConfigEntity entity = (ConfigEntity) bean;
        gen.writeStartObject();
        gen.writeStringField("id", entity.getUuid());
        gen.writeStringField("type", entity.getKind());
        gen.writeStringField("version", entity.getVersion());
        // isAssignableFrom on the runtime class also accepts subclasses. A bean that is none of
        // the three base types gets no "name" key.
        if (IkeProposalBase.class.isAssignableFrom(bean.getClass())){
            gen.writeStringField("name", ((IkeProposalBase)bean).getName());
        } else if (NetworkObjectBase.class.isAssignableFrom(bean.getClass())){
            gen.writeStringField("name", ((NetworkObjectBase) bean).getName());
        } else if (InterfaceBase.class.isAssignableFrom(bean.getClass())){
            gen.writeStringField("name", ((InterfaceBase) bean).getName());
        }
        gen.writeEndObject();
    }
}
