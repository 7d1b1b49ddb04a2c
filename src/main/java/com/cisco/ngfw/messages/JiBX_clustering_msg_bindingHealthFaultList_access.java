/*
 * Translates between a healthFaultList element and a HealthFaultList object for the JiBX runtime.
 * unmarshal creates or reuses the object, steps past the start tag and lets
 * JiBX_common_msg_bindingMungeAdapter read the children before consuming the end tag. marshal
 * mirrors this inside a namespace push and pop tied to JiBX_clustering_msg_bindingFactory.
 */
package com.cisco.ngfw.messages;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_clustering_msg_bindingHealthFaultList_access implements
		IUnmarshaller, IMarshaller {
	public final boolean isExtension(String type) {
		if (!type.equals("com.cisco.ngfw.messages.HealthFaultList")) {
			return false;
		}
		return true;
	}

	public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
		// Tests the current parse position for a healthFaultList element in no namespace.
		return ctx.isAt(null, "healthFaultList");
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext uctx)
			throws JiBXException {
		UnmarshallingContext ctx = (UnmarshallingContext) uctx;
		if (obj == null) {
			obj = JiBX_common_msg_bindingMungeAdapter
					.JiBX_clustering_msg_binding_newinstance_1_14(null, ctx);
		}
		HealthFaultList inst = (HealthFaultList) obj;
		ctx.parsePastStartTag(null, "healthFaultList");
		inst = JiBX_common_msg_bindingMungeAdapter
				.JiBX_clustering_msg_binding_unmarshal_1_17(inst, ctx);
		// The end tag is consumed only after the helper returns, so the helper must leave the
		// parser at the healthFaultList end tag or this call fails.
		ctx.parsePastCurrentEndTag(null, "healthFaultList");
		return inst;
	}

	public final void marshal(Object obj, IMarshallingContext mctx)
			throws JiBXException {
		MarshallingContext ctx = (MarshallingContext) mctx;
		ctx
				.pushNamespaces("com.cisco.ngfw.messages.JiBX_clustering_msg_bindingFactory");
		HealthFaultList inst = (HealthFaultList) obj;
		ctx.startTag(0, "healthFaultList");
		JiBX_common_msg_bindingMungeAdapter.JiBX_clustering_msg_binding_marshal_1_19(
				inst, ctx);
		ctx.endTag(0, "healthFaultList");
		ctx.popNamespaces();
	}
}
