/*
 * Holds one config failure and a list of errors, and lets JiBX marshal and unmarshal the object.
 * Each call is handed to the marshaller or unmarshaller that the context has registered under this
 * class's fully qualified name.
 */
package com.cisco.ngfw.messages;

import java.util.ArrayList;
import java.util.List;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;

public class ErrorListType implements IUnmarshallable, IMarshallable {
	private ConfigFailureType configFailure;
	/**
	 * Starts as an empty list so callers can add to it directly; the getter hands out this same
	 * list, and the setter replaces the reference.
	 */
	private List<ErrorType> errorTypeList = new ArrayList<ErrorType>();
	
    public ConfigFailureType getConfigFailure() {
		return configFailure;
	}

	public void setConfigFailure(ConfigFailureType configFailure) {
		this.configFailure = configFailure;
	}

	public List<ErrorType> getErrorTypeList() {
		return errorTypeList;
	}

	public void setErrorTypeList(List<ErrorType> errors) {
		this.errorTypeList = errors;
	}

	public void unmarshal(IUnmarshallingContext arg1)
            throws JiBXException {
        arg1.getUnmarshaller("com.cisco.ngfw.messages.ErrorListType").unmarshal(this, arg1);
        
    }
    
    /**
     * Both name methods return the same fully qualified class name that marshal and unmarshal use
     * as their lookup key.
     */
    public String JiBX_getName() {
        return "com.cisco.ngfw.messages.ErrorListType";
    }

    public String JiBX_className() {
        return "com.cisco.ngfw.messages.ErrorListType";
    }

    public void marshal(IMarshallingContext arg1)
            throws JiBXException {
        arg1.getMarshaller("com.cisco.ngfw.messages.ErrorListType").marshal(this, arg1);
        
    }
    

    public static final String JiBX_bindingList =
    	"|com.cisco.ngfw.messages.JiBX_bindingFactory|";
}
