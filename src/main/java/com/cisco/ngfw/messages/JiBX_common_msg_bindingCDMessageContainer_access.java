/*
 * Converts between a cdMessagesList element and a CDMessageContainer object. unmarshal moves past
 * the start tag, has JiBX_common_msg_bindingMungeAdapter read the children into a new or supplied
 * container, then consumes the end tag. marshal writes the start tag, delegates the children and
 * closes the element inside a namespace scope named by JiBX_common_msg_bindingFactory.
 */
package com.cisco.ngfw.messages;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_common_msg_bindingCDMessageContainer_access implements
		IUnmarshaller, IMarshaller {
	public final boolean isExtension(String type) {
		if (!type.equals("com.cisco.ngfw.messages.CDMessageContainer")) {
			return false;
		}
		return true;
	}

	public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
		// The element name is cdMessagesList, not the class name, and it is checked with no
		// namespace.
		return ctx.isAt(null, "cdMessagesList");
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext uctx)
			throws JiBXException {
		UnmarshallingContext ctx = (UnmarshallingContext) uctx;
		if (obj == null) {
			obj = JiBX_common_msg_bindingMungeAdapter
					.JiBX_common_msg_binding_newinstance_1_3(null, ctx);
		}
		CDMessageContainer inst = (CDMessageContainer) obj;
		// No attribute step is done: the start tag is consumed at once, so attributes on
		// cdMessagesList reach no helper.
		ctx.parsePastStartTag(null, "cdMessagesList");
		inst = JiBX_common_msg_bindingMungeAdapter
				.JiBX_common_msg_binding_unmarshal_1_7(inst, ctx);
		ctx.parsePastCurrentEndTag(null, "cdMessagesList");
		return inst;
	}

	public final void marshal(Object obj, IMarshallingContext mctx)
			throws JiBXException {
		MarshallingContext ctx = (MarshallingContext) mctx;
		ctx
				.pushNamespaces("com.cisco.ngfw.messages.JiBX_common_msg_bindingFactory");
		CDMessageContainer inst = (CDMessageContainer) obj;
		// startTag emits a start tag without attributes, leaving the helper to write only nested
		// content.
		ctx.startTag(0, "cdMessagesList");
		JiBX_common_msg_bindingMungeAdapter
				.JiBX_common_msg_binding_marshal_1_9(inst, ctx);
		ctx.endTag(0, "cdMessagesList");
		ctx.popNamespaces();
	}
}
