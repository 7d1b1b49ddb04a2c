/*
 * Maps a CliType to and from a "cli" element with no namespace for JiBX. Each direction makes two
 * munge adapter calls, attributes first and then content, placed between the start-tag and end-tag
 * steps.
 */
package com.cisco.ngfw.messages;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_bindingCliType_access1
    implements IUnmarshaller, IMarshaller
{
    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "cli");
    }
    public final Object unmarshal(Object old, IUnmarshallingContext ictx)
        throws JiBXException {

        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        CliType inst;
        // A null old means a fresh CliType from the adapter; a non-null old is reused and filled,
        // and anything other than a CliType fails the cast.
        if (old == null) {
            inst =
                JiBX_common_msg_bindingMungeAdapter.JiBX_binding_newinstance_1_21(null, ctx);
        } else {
            inst = (CliType)old;
        }
        ctx.parseToStartTag(null, "cli");
        // Runs while the parser sits on the "cli" start tag, since attributes can no longer be
        // read once parsePastStartTag has moved on.
        inst =
            JiBX_common_msg_bindingMungeAdapter.JiBX_binding_unmarshalAttr_1_21(inst, ctx);
        ctx.parsePastStartTag(null, "cli");
        inst =
            JiBX_common_msg_bindingMungeAdapter.JiBX_binding_unmarshal_1_21(inst, ctx);
        ctx.parsePastCurrentEndTag(null, "cli");
        return inst;
    }
    public final void marshal(Object obj, IMarshallingContext ictx)
        throws JiBXException {

        ictx.pushNamespaces("com.cisco.ngfw.messages.JiBX_bindingFactory");
        MarshallingContext ctx = (MarshallingContext)ictx;
        CliType value = (CliType)obj;
        ctx.startTagAttributes(0, "cli");
        JiBX_common_msg_bindingMungeAdapter.JiBX_binding_marshalAttr_1_24(value, ctx);
        // Once the start tag is closed no more attributes can be added, so every attribute must be
        // written by the call above it.
        ctx.closeStartContent();
        JiBX_common_msg_bindingMungeAdapter.JiBX_binding_marshal_1_24(value, ctx);
        ctx.endTag(0, "cli");
        ictx.popNamespaces();
    }
    public final boolean isExtension(String mapping) {
        return !mapping.equals("com.cisco.ngfw.messages.CliType") ? false : true;
    }
}
