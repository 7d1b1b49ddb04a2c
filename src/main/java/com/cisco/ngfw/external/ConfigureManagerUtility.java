/*
 * Handles a request to register a manager on the node by running shell scripts and turning the
 * outcome into a ConfigureManagerInfo reply. addOrDeleteManager is the entry point. When the
 * request asks to add and reports no manager present, it first runs the remove script through
 * removeManager. It then calls addManagerAndSendConfigureManagerInfo, which checks the fields with
 * validateArguements, builds the script arguments with createArguements and runs the add script.
 * Each outcome maps to a fixed error code whose reason text is looked up in
 * ConfigureManagerInfo.mapOfErrorCodesAndErrorReasons, and the class keeps no state beyond the
 * logger and a separator constant.
 */
package com.cisco.ngfw.external;

import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.external.utils.NgfwExternalConstants;
import com.cisco.ngfw.external.utils.NgfwExternalUtility;
import com.cisco.ngfw.messages.ConfigureManagerInfo;

import org.apache.log4j.Logger;

/**
 * This class is used to add manager on the Node and send response back
 * to the Central Dispatcher
 */
public class ConfigureManagerUtility {

	private static Logger logger = Logger.getLogger(ConfigureManagerUtility.class);

	/**
	 * Separator that createArguements puts between script arguments.
	 */
	private static final String EMPTY_SPACE = " ";
	/**
	 * This is method is used add manager or delete manager since the information
	 * which node wants to do will be present in the request. 
	 * 
	 * @param tempConfigureManagerInfo
	 * 
	 * @return ConfigureManagerInfo, there may be scenarios where we may not want
	 * to send any response back
	 */
	public static ConfigureManagerInfo addOrDeleteManager(ConfigureManagerInfo tempConfigureManagerInfo) {

		logger.trace("addOrDeleteManager : Add or delete configureManagerInfo");

		// Stays null unless the request asks to add, so a request whose isAddManager is false
		// returns null rather than any reply.
		ConfigureManagerInfo configureManagerInfo = null;

		// A null request gets no reply at all, not a FAILED reply.
		if(tempConfigureManagerInfo == null) {

			logger.info("Cannot add manager as tempConfigureManagerInfo is null");

			return null;
		}

		logger.debug("LinaCommunicatorImpl : configureManagerInfo.isAddManager is : "+tempConfigureManagerInfo.isAddManager());

		logger.debug("LinaCommunicatorImpl : configureManagerInfo.isManagerPresent is : "+tempConfigureManagerInfo.isManagerPresent());

		// If it is add manager, we should add provided that there is no other manager present.
		if( tempConfigureManagerInfo.isAddManager()){

			// If there is no manager, then we have to add the manager and the response will be sent back
			if(!tempConfigureManagerInfo.isManagerPresent()) {

				// Removal always runs before an add so the add starts from no configured managers;
				// its exit value is ignored here, so the add goes ahead even when removal fails.
				logger.debug("Removing all the managers before adding a manager");
				// Removing the managers added earlier
				removeManager();

				configureManagerInfo = addManagerAndSendConfigureManagerInfo(tempConfigureManagerInfo);
			}
			else {

				// There is another manager present in the node, so we cannot add any one. We have send a failure which says that 
				// Manager is already present 

				configureManagerInfo = new ConfigureManagerInfo(ConfigureManagerInfo.ConfigureManagerInfoStatus.FAILED, 
						tempConfigureManagerInfo.getNodeSerial(), 
						"errorCode004", 
						ConfigureManagerInfo.mapOfErrorCodesAndErrorReasons.get("errorCode004"));

			}
		}

		return configureManagerInfo;
	}


	/**
	 * This is method which executes the add manager script and also create ConfigureManagerInfo
	 * and return it back
	 * 
	 * @param tempConfigureManagerInfo
	 * @return ConfigureManagerInfo with the result, or null on an exception
	 */
	public static ConfigureManagerInfo addManagerAndSendConfigureManagerInfo(ConfigureManagerInfo tempConfigureManagerInfo){

		logger.info("Adding manager and sending response");

		try {

			ConfigureManagerInfo configureManagerInfo = null;

			String arguements = EMPTY_SPACE;

			String nodeSerial = tempConfigureManagerInfo.getNodeSerial();

			// Validation runs before any script, so a rejected request never reaches the node and
			// gets errorCode005 instead.
			boolean isValid = validateArguements(tempConfigureManagerInfo);

			if(!isValid) {

				logger.debug("Creating invalid arguement message back to requesting CD");

				configureManagerInfo = new ConfigureManagerInfo(ConfigureManagerInfo.ConfigureManagerInfoStatus.FAILED,
						nodeSerial, "errorCode005", 
						ConfigureManagerInfo.mapOfErrorCodesAndErrorReasons.get("errorCode005"));

				return configureManagerInfo;
			}

			arguements = createArguements(tempConfigureManagerInfo);

			// The script constant and the argument string are joined directly into one command,
			// with createArguements keeping the fields apart with single spaces.
			String command = NgfwExternalConstants.ADD_MANAGER_SCRIPT + arguements;

			LinuxSystemCommand.CommandResult commandResult = NgfwExternalUtility.callAppScript(command);

			// Only exit value 0 counts as success and gives errorCode000; any other value gives
			// errorCode003, and that value is logged at debug level.
			if( commandResult.exitValue == 0 ) {

				logger.info("Adding manager Successful");

				configureManagerInfo = new ConfigureManagerInfo(ConfigureManagerInfo.ConfigureManagerInfoStatus.SUCCESS,
						nodeSerial, "errorCode000", 
						ConfigureManagerInfo.mapOfErrorCodesAndErrorReasons.get("errorCode000"));
			}
			else {

				logger.info("Adding manager Failed");

				logger.debug("commandResult.exitValue is : "+commandResult.exitValue);

				configureManagerInfo = new ConfigureManagerInfo(ConfigureManagerInfo.ConfigureManagerInfoStatus.FAILED,
						nodeSerial, "errorCode003", 
						ConfigureManagerInfo.mapOfErrorCodesAndErrorReasons.get("errorCode003"));
			}
			return configureManagerInfo;
		}
		catch(Exception ex) {
			// Any exception, including one from a null request at getNodeSerial, is logged and the
			// method falls through to return null instead of a FAILED reply.
			logger.error("Exception: "+ ex.getMessage());
		}
		return null;
	}

	/**
	 * This method is used to validate the arguements send
	 * 
	 * @param configureManagerInfo
	 * @return boolean
	 */
	public static boolean validateArguements(ConfigureManagerInfo configureManagerInfo){

		logger.trace("validateArguements : Validating configureManagerInfo arguements");

		// A key is always required, whatever else is set.
		if(!NgfwExternalUtility.isNotNullOrEmpty(configureManagerInfo.getKey())){
			return false;
		}

		if( !NgfwExternalUtility.isNotNullOrEmpty(configureManagerInfo.getManagerIpAddress()) ) {
			if( !NgfwExternalUtility.isNotNullOrEmpty(configureManagerInfo.getNatId()) || 
					!NgfwExternalUtility.isNotNullOrEmpty(configureManagerInfo.getRole()) ) {

				return false;
			}
		}
		else {
			if( NgfwExternalUtility.isNotNullOrEmpty(configureManagerInfo.getManagerIpAddress()) && 
					NgfwExternalUtility.isNotNullOrEmpty(configureManagerInfo.getNatId())){

				if( !NgfwExternalUtility.isNotNullOrEmpty(configureManagerInfo.getRole()) ) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * This method is used to crate the arguments which are send to the script
	 * 
	 * @param configureManagerInfo
	 * @return String
	 */
	public static String createArguements(ConfigureManagerInfo configureManagerInfo){

		logger.trace("createArguements : Creating arguements");

		String arguements = EMPTY_SPACE;
		String managerIpAddress = configureManagerInfo.getManagerIpAddress();
		String key = configureManagerInfo.getKey();
		String role = configureManagerInfo.getRole();
		String natId = configureManagerInfo.getNatId();

		if( NgfwExternalUtility.isNotNullOrEmpty(natId) && NgfwExternalUtility.isNotNullOrEmpty(role) ){

			if( NgfwExternalUtility.isNotNullOrEmpty(managerIpAddress)) {
				arguements = managerIpAddress+EMPTY_SPACE+key+EMPTY_SPACE+role+EMPTY_SPACE+natId;
			}
			else {
				arguements = "DONTRESOLVE"+EMPTY_SPACE+key+EMPTY_SPACE+role+EMPTY_SPACE+natId; 
			}

		}
		else {
			arguements = managerIpAddress+EMPTY_SPACE+key;
		}
		return arguements;

	}

	/**
	 * This method is used to remove manager
	 * 
	 * @return int, it returns the exit value of the command executed
	 */
	public static int removeManager(){

		logger.info("Removing all the managers which are added earlier");

		// Runs the remove script with no arguments; the exit value is only logged here and handed
		// back to the caller.
		LinuxSystemCommand.CommandResult commandResult = NgfwExternalUtility.callAppScript(NgfwExternalConstants.REMOVE_MANAGER_SCRIPT);

		if( commandResult.exitValue == 0 ) {
			logger.debug("Remove manager Successful");
		}
		else {
			logger.debug("Remove manager Failed : commandResult.exitValue is : "+commandResult.exitValue);
		}
		return commandResult.exitValue;
	}
}
