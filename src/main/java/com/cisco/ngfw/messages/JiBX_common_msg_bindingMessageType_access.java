/*
 * Converts a MessageType to and from a <message> element for JiBX and passes the element's content
 * to static routines in JiBX_common_msg_bindingMungeAdapter. Reading creates an instance when none
 * is given, then consumes the start tag, the content and the end tag in that order. Writing puts
 * the content between a start tag and an end tag inside a pushed namespace scope.
 */
package com.cisco.ngfw.messages;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_common_msg_bindingMessageType_access implements IUnmarshaller, IMarshaller
{
    public final boolean isPresent(final IUnmarshallingContext ctx) throws JiBXException {
        return ctx.isAt(null, "message");
    }
    
    public final Object unmarshal(final Object obj, final IUnmarshallingContext ctx) throws JiBXException {
        MessageType objx = (MessageType)obj;
        if (objx == null) {
            // A null target makes the adapter build a new object before any input is consumed.
            objx = JiBX_common_msg_bindingMungeAdapter.JiBX_common_msg_binding_newinstance_1_0(null, (UnmarshallingContext)ctx);
        }
        ((UnmarshallingContext)ctx).parsePastStartTag(null, "message");
        objx = JiBX_common_msg_bindingMungeAdapter.JiBX_common_msg_binding_unmarshal_1_2(objx, (UnmarshallingContext)ctx);
        ((UnmarshallingContext)ctx).parsePastCurrentEndTag(null, "message");
        return objx;
    }
    
    public final void marshal(final Object obj, final IMarshallingContext ictx) throws JiBXException {
        // The namespaces come from the common binding factory, and popNamespaces after the end tag
        // restores the caller's scope.
        ictx.pushNamespaces("com.cisco.ngfw.messages.JiBX_common_msg_bindingFactory");
        final MessageType objx = (MessageType)obj;
        ((MarshallingContext)ictx).startTag(0, "message");
        JiBX_common_msg_bindingMungeAdapter.JiBX_common_msg_binding_marshal_1_3(objx, (MarshallingContext)ictx);
        ((MarshallingContext)ictx).endTag(0, "message");
        ictx.popNamespaces();
    }
    
    public final boolean isExtension(final String mapping) {
        // Only the exact class name of MessageType matches, and every other mapping name returns
        // false.
        return mapping.equals("com.cisco.ngfw.messages.MessageType") ? true : false;
    }
}
