/*
 * Lets the JiBX runtime read and write HealthFaultList objects as healthFaultList elements. Both
 * directions skip any attribute pass. Only the element's child content goes through
 * JiBX_common_msg_bindingMungeAdapter, and this class opens and closes the element around that
 * call.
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
 * Marshaller and unmarshaller for the healthFaultList element.
 */
public class JiBX_clustering_msg_bindingHealthFaultList_access1 implements
		IUnmarshaller, IMarshaller {
	// type extension support
	public final boolean isExtension(String type) {
		// Returns true only for the exact HealthFaultList class name, so any other string,
		// including a subclass name, gives false.
		if (!type.equals("com.cisco.ngfw.messages.HealthFaultList")) {
			return false;
		}
		return true;
	}

	// presence test
	public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
		return ctx.isAt(null, "healthFaultList");
	}

	// basic unmarshalling
	public final Object unmarshal(Object obj, IUnmarshallingContext uctx)
			throws JiBXException {
		UnmarshallingContext ctx = (UnmarshallingContext) uctx;
		if (obj == null) {
			// A null target makes the adapter supply a new HealthFaultList. Otherwise the given
			// object is cast and filled, and a wrong type fails with ClassCastException.
			obj = JiBX_common_msg_bindingMungeAdapter
					.JiBX_clustering_msg_binding_newinstance_1_14(null, ctx);
		}
		HealthFaultList inst = (HealthFaultList) obj;
		ctx.parsePastStartTag(null, "healthFaultList");
		inst = JiBX_common_msg_bindingMungeAdapter
				.JiBX_clustering_msg_binding_unmarshal_1_17(inst, ctx);
		ctx.parsePastCurrentEndTag(null, "healthFaultList");
		return inst;
	}

	// basic marshalling
	public final void marshal(Object obj, IMarshallingContext mctx)
			throws JiBXException {
		MarshallingContext ctx = (MarshallingContext) mctx;
		// Pushing the namespace set named by JiBX_clustering_msg_bindingFactory before startTag
		// and popping it after endTag keeps the context's namespace stack balanced across nested
		// marshal calls.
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
