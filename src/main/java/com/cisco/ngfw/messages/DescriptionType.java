/*
 * Holds a single string value for JiBX-bound XML messages, exposed through a plain getter and
 * setter.
 */
package com.cisco.ngfw.messages;

public class DescriptionType {
	private String string;
	
	public String getString() {
		return string;
	}
	
	public void setString(String description) {
		this.string = description;
	}
	
	public static final String JiBX_bindingList =
    	"|com.cisco.ngfw.messages.JiBX_bindingFactory|";
}
