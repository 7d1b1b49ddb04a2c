/*
 * Reads and writes a show-data XML element as a ShowDataType object through the JiBX runtime
 * interfaces. unmarshal and marshal handle only the element's own tags. They hand attribute and
 * child content to static helpers on JiBX_common_msg_bindingMungeAdapter, in both directions
 * processing attributes before the body. isPresent lets a caller test for the element before
 * calling unmarshal.
 */
package com.cisco.ngfw.messages;

import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class JiBX_bindingShowDataType_access implements IUnmarshaller,
		IMarshaller {
	/**
	 * Matches only the exact fully qualified ShowDataType name, so a subclass name gives false,
	 * and a null argument throws NullPointerException.
	 */
	public final boolean isExtension(String type) {
		if (!type.equals("com.cisco.ngfw.messages.ShowDataType")) {
			return false;
		}
		return true;
	}

	public final boolean isPresent(IUnmarshallingContext ctx) throws JiBXException {
		return ctx.isAt(null, "show-data");
	}

	public final Object unmarshal(Object obj, IUnmarshallingContext uctx)
			throws JiBXException {
		UnmarshallingContext ctx = (UnmarshallingContext) uctx;
		if (obj == null) {
			obj = JiBX_common_msg_bindingMungeAdapter
					.JiBX_binding_newinstance_1_20(null, ctx);
		}
		ShowDataType inst = (ShowDataType) obj;
		// The attribute helper runs after parseToStartTag and before parsePastStartTag because
		// attributes can only be read while the parser still sits on the start tag.
		ctx.parseToStartTag(null, "show-data");
		inst = JiBX_common_msg_bindingMungeAdapter
				.JiBX_binding_unmarshalAttr_1_20(inst, ctx);
		ctx.parsePastStartTag(null, "show-data");
		inst = JiBX_common_msg_bindingMungeAdapter
				.JiBX_binding_unmarshal_1_23(inst, ctx);
		ctx.parsePastCurrentEndTag(null, "show-data");
		return inst;
	}

	public final void marshal(Object obj, IMarshallingContext mctx)
			throws JiBXException {
		MarshallingContext ctx = (MarshallingContext) mctx;
		ctx.pushNamespaces("com.cisco.ngfw.messages.JiBX_bindingFactory");
		ShowDataType inst = (ShowDataType) obj;
		ctx.startTagAttributes(0, "show-data");
		JiBX_common_msg_bindingMungeAdapter
				.JiBX_binding_marshalAttr_1_23(inst, ctx);
		// closeStartContent ends the open start tag, so it must come after the attribute helper
		// and before any child content is written.
		ctx.closeStartContent();
		JiBX_common_msg_bindingMungeAdapter
				.JiBX_binding_marshal_1_26(inst, ctx);
		ctx.endTag(0, "show-data");
		ctx.popNamespaces();
	}
}
