/*
 * Holds fixed dotted string identifiers, all under the ngfw prefix, for deployment, install and
 * import events. The enum groups the three deployment outcomes, so callers can iterate over them
 * and read each string through getValue.
 */
package com.cisco.ngfw.onbox.ngfweventbus;

public class NGFWEventBusConstants {

	public static final String DEPLOYMENT_SERVICE_STATUS = "ngfw.deploy.serviceStatus";
	public static final String DEPLOYMENT_SERVICE_UP = "ngfw.deploy.up";
	public static final String DEPLOYMENT_START = "ngfw.deploy.start";
	public static final String FIRST_DEPLOYMENT_START = "ngfw.first.deploy.start";
	public static final String DEPLOYMENT_RECOVERED = "ngfw.deploy.recover";

	public static final String SRU_INSTALL_COMPLETE = "ngfw.sru.install.complete";
	public static final String GEODB_INSTALL_COMPLETE = "ngfw.geodb.install.complete";
	public static final String VDB_INSTALL_COMPLETE = "ngfw.vdb.install.complete";
	public static final String USERS_IMPORT_COMPLETE = "ngfw.users.import.complete";

	/**
	 * Each constant's string is held in value and differs from name(): DEPLOYMENT_FAIL gives
	 * ngfw.deploy.fail from getValue but DEPLOYMENT_FAIL from name().
	 */
	public enum DeploymentCompletionEvents {
		DEPLOYMENT_COMPLETE("ngfw.deploy.complete"),
		DEPLOYMENT_FAIL("ngfw.deploy.fail"),
		DEPLOYMENT_TIMEOUT("ngfw.deploy.timeout");

		private String value;

		private DeploymentCompletionEvents(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}
	}
}
