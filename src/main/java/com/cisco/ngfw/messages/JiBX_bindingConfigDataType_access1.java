/*
 * Reads and writes a ConfigDataType as an unqualified "config-data" element for JiBX. Both
 * directions split the work into an attribute step and a content step in the munge adapter, with
 * the tag parsing and writing placed around them.
 */
package com.cisco.ngfw.messages;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_bindingConfigDataType_access1
    implements IUnmarshaller, IMarshaller
{
    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "config-data");
    }
    public final Object unmarshal(Object old, IUnmarshallingContext ictx)
        throws JiBXException {

        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        ConfigDataType inst;
        // The adapter creates the object only when old is null; otherwise old is cast to
        // ConfigDataType and populated in place.
        if (old == null) {
            inst =
                JiBX_common_msg_bindingMungeAdapter.JiBX_binding_newinstance_1_38(null, ctx);
        } else {
            inst = (ConfigDataType)old;
        }
        ctx.parseToStartTag(null, "config-data");
        // Attributes are read here, while the start tag is current and before the parser moves
        // past it.
        inst =
            JiBX_common_msg_bindingMungeAdapter.JiBX_binding_unmarshalAttr_1_38(inst, ctx);
        ctx.parsePastStartTag(null, "config-data");
        inst =
            JiBX_common_msg_bindingMungeAdapter.JiBX_binding_unmarshal_1_39(inst, ctx);
        ctx.parsePastCurrentEndTag(null, "config-data");
        return inst;
    }
    public final void marshal(Object obj, IMarshallingContext ictx)
        throws JiBXException {

        ictx.pushNamespaces("com.cisco.ngfw.messages.JiBX_bindingFactory");
        MarshallingContext ctx = (MarshallingContext)ictx;
        ConfigDataType value = (ConfigDataType)obj;
        ctx.startTagAttributes(0, "config-data");
        JiBX_common_msg_bindingMungeAdapter.JiBX_binding_marshalAttr_1_39(value, ctx);
        // closeStartContent ends the start tag, so any attribute written after this line would be
        // too late.
        ctx.closeStartContent();
        JiBX_common_msg_bindingMungeAdapter.JiBX_binding_marshal_1_39(value, ctx);
        ctx.endTag(0, "config-data");
        ictx.popNamespaces();
    }
    public final boolean isExtension(String mapping) {
        return !mapping.equals("com.cisco.ngfw.messages.ConfigDataType") ? false : true;
    }
}
