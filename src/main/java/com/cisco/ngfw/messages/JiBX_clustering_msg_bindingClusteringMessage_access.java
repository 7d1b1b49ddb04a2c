/*
 * Converts a clusteringMessage element to and from a ClusteringMessage object. The element's
 * children go to JiBX_common_msg_bindingMungeAdapter while this class handles the surrounding tags
 * itself. Marshalling uses the namespace set named by JiBX_clustering_msg_bindingFactory, and both
 * directions bracket the helper call with start and end tag handling.
 */
package com.cisco.ngfw.messages;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_clustering_msg_bindingClusteringMessage_access implements
		IUnmarshaller, IMarshaller {
	public final boolean isExtension(String type) {
		if (!type.equals("com.cisco.ngfw.messages.ClusteringMessage")) {
			return false;
		}
		return true;
	}

	public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
		return ctx.isAt(null, "clusteringMessage");
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext uctx)
			throws JiBXException {
		UnmarshallingContext ctx = (UnmarshallingContext) uctx;
		if (obj == null) {
			obj = JiBX_common_msg_bindingMungeAdapter
					.JiBX_clustering_msg_binding_newinstance_1_13(null, ctx);
		}
		ClusteringMessage inst = (ClusteringMessage) obj;
		// There is no attribute step here: parsePastStartTag consumes the start tag directly, so
		// attributes on clusteringMessage are not passed to any helper.
		ctx.parsePastStartTag(null, "clusteringMessage");
		inst = JiBX_common_msg_bindingMungeAdapter
				.JiBX_clustering_msg_binding_unmarshal_1_13(inst, ctx);
		ctx.parsePastCurrentEndTag(null, "clusteringMessage");
		return inst;
	}

	public final void marshal(Object obj, IMarshallingContext mctx)
			throws JiBXException {
		MarshallingContext ctx = (MarshallingContext) mctx;
		ctx
				.pushNamespaces("com.cisco.ngfw.messages.JiBX_clustering_msg_bindingFactory");
		ClusteringMessage inst = (ClusteringMessage) obj;
		// startTag writes a finished start tag without attributes, so the helper writes only
		// nested content before endTag closes the element.
		ctx.startTag(0, "clusteringMessage");
		JiBX_common_msg_bindingMungeAdapter.JiBX_clustering_msg_binding_marshal_1_13(
				inst, ctx);
		ctx.endTag(0, "clusteringMessage");
		ctx.popNamespaces();
	}
}
