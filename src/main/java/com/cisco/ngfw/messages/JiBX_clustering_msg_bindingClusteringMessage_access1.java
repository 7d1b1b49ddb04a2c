/*
 * Gives the JiBX runtime a marshaller and unmarshaller pair keyed to the clusteringMessage element
 * name and the ClusteringMessage class. isPresent checks the current parser position for that name
 * with no namespace. unmarshal fills a new or supplied object, and marshal writes the element
 * wrapped in a namespace push and pop.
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
 * Marshaller and unmarshaller for the clusteringMessage element.
 */
public class JiBX_clustering_msg_bindingClusteringMessage_access1 implements
		IUnmarshaller, IMarshaller {
	// type extension support
	public final boolean isExtension(String type) {
		// Exact string comparison of the class name, so any other name, including a subclass,
		// yields false.
		if (!type.equals("com.cisco.ngfw.messages.ClusteringMessage")) {
			return false;
		}
		return true;
	}

	// presence test
	public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
		return ctx.isAt(null, "clusteringMessage");
	}

	// basic unmarshalling
	public final Object unmarshal(Object obj, IUnmarshallingContext uctx)
			throws JiBXException {
		UnmarshallingContext ctx = (UnmarshallingContext) uctx;
		if (obj == null) {
			// Passing null asks the adapter for a new ClusteringMessage. A non-null argument is
			// cast and reused, so an object of another class fails with ClassCastException.
			obj = JiBX_common_msg_bindingMungeAdapter
					.JiBX_clustering_msg_binding_newinstance_1_13(null, ctx);
		}
		ClusteringMessage inst = (ClusteringMessage) obj;
		ctx.parsePastStartTag(null, "clusteringMessage");
		inst = JiBX_common_msg_bindingMungeAdapter
				.JiBX_clustering_msg_binding_unmarshal_1_13(inst, ctx);
		ctx.parsePastCurrentEndTag(null, "clusteringMessage");
		return inst;
	}

	// basic marshalling
	public final void marshal(Object obj, IMarshallingContext mctx)
			throws JiBXException {
		MarshallingContext ctx = (MarshallingContext) mctx;
		// pushNamespaces must precede startTag so the element is written with this binding's
		// namespace set, and popNamespaces after endTag restores the previous set.
		ctx
				.pushNamespaces("com.cisco.ngfw.messages.JiBX_clustering_msg_bindingFactory");
		ClusteringMessage inst = (ClusteringMessage) obj;
		ctx.startTag(0, "clusteringMessage");
		JiBX_common_msg_bindingMungeAdapter.JiBX_clustering_msg_binding_marshal_1_13(
				inst, ctx);
		ctx.endTag(0, "clusteringMessage");
		ctx.popNamespaces();
	}
}
