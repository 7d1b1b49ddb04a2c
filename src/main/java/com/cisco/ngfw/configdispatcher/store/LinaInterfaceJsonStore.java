package com.cisco.ngfw.configdispatcher.store;

/**
 * JSON-serialized holder of interface change data and its checksum; StateStore rejects it only
 * when both are null.
 */
public class LinaInterfaceJsonStore {
	public String linaInterfaceChangesChecksum;

	public String linaInterfaceJsonData;

	public LinaInterfaceJsonStore() {
	}

	public LinaInterfaceJsonStore(String jsonContent, String checksum) {
		linaInterfaceJsonData = jsonContent;
		linaInterfaceChangesChecksum = checksum;
	}

	/**
	 * @return the lina interface changes json data checksum
	 */
	public String getLinaInterfaceChangesChecksum() {
		return this.linaInterfaceChangesChecksum;
	}

	/**
	 * @param computedLinaInterfaceChangesChecksum
	 *            the lina tracked interfaces changes checksum to set
	 */
	public void setLinaInterfaceChangesChecksum(
			String computedLinaInterfaceChangesChecksum) {
		this.linaInterfaceChangesChecksum = computedLinaInterfaceChangesChecksum;
	}

	/**
	 * @return the lina  interface json Data
	 */
	public String getLinaInterfaceJsonData() {
		return this.linaInterfaceJsonData;
	}

	/**
	 * @param linaInterfaceChangeJsonData
	 *            the lina interface json to be saved
	 */
	public void setLinaInterfaceJsonData(String linaInterfaceChangeJsonData) {
		this.linaInterfaceJsonData = linaInterfaceChangeJsonData;
	}

}
