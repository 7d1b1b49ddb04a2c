/*
 * Gives the JiBX runtime a marshaller and unmarshaller for the cdMessagesList element mapped to
 * CDMessageContainer. Both methods cast their context argument to the runtime implementation class
 * and delegate child content to JiBX_common_msg_bindingMungeAdapter. Marshalling runs inside the
 * namespace set of JiBX_common_msg_bindingFactory rather than the clustering binding's factory.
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
 * Marshaller and unmarshaller for the cdMessagesList element.
 */
public class JiBX_common_msg_bindingCDMessageContainer_access1 implements
		IUnmarshaller, IMarshaller {
	// type extension support
	public final boolean isExtension(String type) {
		// Exact comparison with the CDMessageContainer class name, so any other value, including a
		// subclass name, yields false.
		if (!type.equals("com.cisco.ngfw.messages.CDMessageContainer")) {
			return false;
		}
		return true;
	}

	// presence test
	public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
		return ctx.isAt(null, "cdMessagesList");
	}

	// basic unmarshalling
	public final Object unmarshal(Object obj, IUnmarshallingContext uctx)
			throws JiBXException {
		UnmarshallingContext ctx = (UnmarshallingContext) uctx;
		if (obj == null) {
			// A null target gets a new container from the adapter. A supplied object is cast and
			// filled, so one of another class fails with ClassCastException.
			obj = JiBX_common_msg_bindingMungeAdapter
					.JiBX_common_msg_binding_newinstance_1_3(null, ctx);
		}
		CDMessageContainer inst = (CDMessageContainer) obj;
		ctx.parsePastStartTag(null, "cdMessagesList");
		inst = JiBX_common_msg_bindingMungeAdapter
				.JiBX_common_msg_binding_unmarshal_1_7(inst, ctx);
		// Runs only after the helper returns, so the helper must stop at the cdMessagesList end
		// tag for this call to succeed.
		ctx.parsePastCurrentEndTag(null, "cdMessagesList");
		return inst;
	}

	// basic marshalling
	public final void marshal(Object obj, IMarshallingContext mctx)
			throws JiBXException {
		MarshallingContext ctx = (MarshallingContext) mctx;
		// The push before startTag and the pop after endTag must stay paired so the context's
		// namespace stack is balanced after this element.
		ctx
				.pushNamespaces("com.cisco.ngfw.messages.JiBX_common_msg_bindingFactory");
		CDMessageContainer inst = (CDMessageContainer) obj;
		ctx.startTag(0, "cdMessagesList");
		JiBX_common_msg_bindingMungeAdapter
				.JiBX_common_msg_binding_marshal_1_9(inst, ctx);
		ctx.endTag(0, "cdMessagesList");
		ctx.popNamespaces();
	}
}
