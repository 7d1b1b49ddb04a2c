/*
 * Holds a list of HealthFault entries as a clustering message and lets the JiBX runtime read and
 * write it: unmarshal and marshal each look up the handler registered under this class name in the
 * supplied context and pass this object to it.
 */
package com.cisco.ngfw.messages;

import java.util.ArrayList;
import java.util.List;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;

public class HealthFaultList extends ClusteringMessage implements IUnmarshallable,
		IMarshallable {

	
	/**
	 * Starts as an empty list, and the getter returns this same list, so callers can add faults in
	 * place; the setter replaces the reference outright.
	 */
	private List<HealthFault> healthFaults = new ArrayList<HealthFault>();
	public static final String JiBX_bindingList = "|com.cisco.ngfw.messages.JiBX_clustering_msg_bindingFactory|";
	
	public List<HealthFault> getHealthFaults() {
		return healthFaults;
	}

	public void setHealthFaults(List<HealthFault> healthFaults) {
		this.healthFaults = healthFaults;
	}
	

	public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
	    (ctx.getUnmarshaller("com.cisco.ngfw.messages.HealthFaultList")).unmarshal(this, ctx);
	}
	public String JiBX_getName() {
	    return "com.cisco.ngfw.messages.HealthFaultList";
	}

	public String JiBX_className() {
	    return "com.cisco.ngfw.messages.HealthFaultList";
	}
	public void marshal(IMarshallingContext ctx) throws JiBXException {
	    (ctx.getMarshaller("com.cisco.ngfw.messages.HealthFaultList")).marshal(this, ctx);
	}
	
}
