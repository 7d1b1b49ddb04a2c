/*
 * Maps an ErrorListType to and from an unqualified "ErrorList" element for the JiBX runtime. It
 * handles no attributes: unmarshal passes the start tag and reads the content, and marshal writes
 * the tags around one munge adapter call for the body.
 */
package com.cisco.ngfw.messages;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_bindingErrorListType_access1
    implements IUnmarshaller, IMarshaller
{
    public final boolean isPresent(IUnmarshallingContext ictx) throws JiBXException {
        return ictx.isAt(null, "ErrorList");
    }
    public final Object unmarshal(Object old, IUnmarshallingContext ictx)
        throws JiBXException {

        UnmarshallingContext ctx = (UnmarshallingContext)ictx;
        ErrorListType inst;
        // When old is null, the adapter supplies a fresh instance; a non-null old must be an
        // ErrorListType and is reused.
        if (old == null) {
            inst =
                JiBX_common_msg_bindingMungeAdapter.JiBX_binding_newinstance_1_26(null, ctx);
        } else {
            inst = (ErrorListType)old;
        }
        ctx.parsePastStartTag(null, "ErrorList");
        inst =
            JiBX_common_msg_bindingMungeAdapter.JiBX_binding_unmarshal_1_33(inst, ctx);
        ctx.parsePastCurrentEndTag(null, "ErrorList");
        return inst;
    }
    public final void marshal(Object obj, IMarshallingContext ictx)
        throws JiBXException {

        // The namespace push and the pop at the end must stay paired, or later marshalling would
        // resolve index 0 against the wrong table.
        ictx.pushNamespaces("com.cisco.ngfw.messages.JiBX_bindingFactory");
        MarshallingContext ctx = (MarshallingContext)ictx;
        ErrorListType value = (ErrorListType)obj;
        ctx.startTag(0, "ErrorList");
        JiBX_common_msg_bindingMungeAdapter.JiBX_binding_marshal_1_38(value, ctx);
        ctx.endTag(0, "ErrorList");
        ictx.popNamespaces();
    }
    /**
     * Matches only the exact ErrorListType mapping name; any other string, even one that differs
     * only in case, returns false.
     */
    public final boolean isExtension(String mapping) {
        return !mapping.equals("com.cisco.ngfw.messages.ErrorListType") ? false : true;
    }
}
