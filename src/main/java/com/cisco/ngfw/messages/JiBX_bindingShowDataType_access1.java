/*
 * Maps the show-data element to and from ShowDataType using the JiBX context implementations. Both
 * methods get these by casting the interface argument, so a context of any other class causes
 * ClassCastException. Each direction works in three stages: open the element, let
 * JiBX_common_msg_bindingMungeAdapter handle attributes and then children, and close the element.
 */
package com.cisco.ngfw.messages;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * Marshaller and unmarshaller for the show-data element.
 */
public class JiBX_bindingShowDataType_access1 implements IUnmarshaller,
		IMarshaller {
	// type extension support
	public final boolean isExtension(String type) {
		if (!type.equals("com.cisco.ngfw.messages.ShowDataType")) {
			return false;
		}
		return true;
	}

	// presence test
	public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
		return ctx.isAt(null, "show-data");
	}

	// basic unmarshalling
	public final Object unmarshal(Object obj, IUnmarshallingContext uctx)
			throws JiBXException {
		UnmarshallingContext ctx = (UnmarshallingContext) uctx;
		// Without a target object a fresh ShowDataType comes from the adapter. With one, that
		// object is filled in, and the result is whatever the helpers return for it.
		if (obj == null) {
			obj = JiBX_common_msg_bindingMungeAdapter
					.JiBX_binding_newinstance_1_20(null, ctx);
		}
		ShowDataType inst = (ShowDataType) obj;
		ctx.parseToStartTag(null, "show-data");
		inst = JiBX_common_msg_bindingMungeAdapter
				.JiBX_binding_unmarshalAttr_1_20(inst, ctx);
		ctx.parsePastStartTag(null, "show-data");
		inst = JiBX_common_msg_bindingMungeAdapter
				.JiBX_binding_unmarshal_1_23(inst, ctx);
		ctx.parsePastCurrentEndTag(null, "show-data");
		return inst;
	}

	// basic marshalling
	public final void marshal(Object obj, IMarshallingContext mctx)
			throws JiBXException {
		MarshallingContext ctx = (MarshallingContext) mctx;
		// The namespace push before the start tag and the pop after the end tag must stay paired,
		// keeping the context's namespace stack balanced for whatever is marshalled next.
		ctx.pushNamespaces("com.cisco.ngfw.messages.JiBX_bindingFactory");
		ShowDataType inst = (ShowDataType) obj;
		ctx.startTagAttributes(0, "show-data");
		JiBX_common_msg_bindingMungeAdapter
				.JiBX_binding_marshalAttr_1_23(inst, ctx);
		ctx.closeStartContent();
		JiBX_common_msg_bindingMungeAdapter
				.JiBX_binding_marshal_1_26(inst, ctx);
		ctx.endTag(0, "show-data");
		ctx.popNamespaces();
	}
}
