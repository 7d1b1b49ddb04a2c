package com.cisco.ngfw.messages;

import java.util.ArrayList;
import java.util.List;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;

/**
 * Its XML form comes from JiBX bindings looked up by the class name string, so renaming or moving
 * this class breaks marshalling unless the binding is changed too.
 */
public class ShowDataType extends MessageType implements IUnmarshallable, IMarshallable
{
	private List<CliType> cliList = new ArrayList<CliType>();
	private String errors;
	private String configAction;
	/**
	 * The flags are kept as the strings "true" and "false" rather than booleans, presumably to
	 * match the XML binding.
	 */
	private String cdataRequired = "false";
	private String showCommandOutputAsFile = "false";
	
	/**
	 * @return the showCommandOutputAsFile
	 */
	public String getShowCommandOutputAsFile() {
		return showCommandOutputAsFile;
	}

	/**
	 * @param showCommandOutputAsFile the showCommandOutputAsFile to set
	 */
	public void setShowCommandOutputAsFile(String showCommandOutputAsFile) {
		this.showCommandOutputAsFile = showCommandOutputAsFile;
	}

	/**
	 * Default Constructor
	 */
	public ShowDataType() {
		// set name as simple name of class
		this.setName(this.getClass().getSimpleName());
	}
	
	/**
	 * @return the cliList
	 */
	public List<CliType> getCliList() {
		return cliList;
	}

	/**
	 * @param cliList
	 *            the cliList to set
	 */
	public void setCliList(List<CliType> cliList) {
		this.cliList = cliList;
	}

	/**
	 * @return the configAction
	 */
	public String getConfigAction() {
		return configAction;
	}

	/**
	 * @param configAction the configAction to set
	 */
	public void setConfigAction(String configAction) {
		this.configAction = configAction;
	}

	/**
	 * @return the errors
	 */
	public String getErrors() {
		return errors;
	}

	/**
	 * @param errors the errors to set
	 */
	public void setErrors(String errors) {
		this.errors = errors;
	}

	/**
	 * @return the cdataRequired
	 */
	public String isCdataRequired() {
		return cdataRequired;
	}

	/**
	 * @param cdataRequired the cdataRequired to set
	 */
	public void setCdataRequired(String cdataRequired) {
		this.cdataRequired = cdataRequired;
	}

	public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
		// The key must match the class name given in the binding; this is the same literal that
		// JiBX_getName returns.
		ctx.getUnmarshaller("com.cisco.ngfw.messages.ShowDataType").unmarshal(this, ctx);
	}

	/**
	 * Method used by JiBX during marshalling
	 */
	public String JiBX_getName() {
		return "com.cisco.ngfw.messages.ShowDataType";
	}

	public String JiBX_className() {
		return "com.cisco.ngfw.messages.ShowDataType";
	}

	/**
	 * Method used by JiBX during marshalling
	 */
	public void marshal(IMarshallingContext ctx) throws JiBXException {
		ctx.getMarshaller("com.cisco.ngfw.messages.ShowDataType").marshal(this, ctx);
	}

	public static final String JiBX_bindingList = "|com.cisco.ngfw.messages.JiBX_bindingFactory|";

}
