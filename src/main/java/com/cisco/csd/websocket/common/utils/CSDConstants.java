/*
 * Holds the constants shared by the CSD client and static helpers that read the NGFW environment.
 * setNGFWEnvironment reads MODEL_TYPE from the ims.conf properties file and stores FTD or FMC in
 * CSDExecutor.ngfwEnvironment. The path and command helpers then read that field to choose the FTD
 * paths under /ngfw or the plain FMC paths, so it must be set before any of them runs.
 * getRequestType classifies an incoming request model. getRunnungProcessCount runs pgrep through
 * PerlScriptExecutionHandler to count matching processes.
 */
package com.cisco.csd.websocket.common.utils;

import com.cisco.csd.websocket.client.CSDExecutor;
import com.cisco.csd.websocket.client.PerlScriptExecutionHandler;
import com.cisco.csd.websocket.model.RequestModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This is a constants class which contains all the required String constants and Enums.
 * Also it provides method to get request type based on input raw json request model.
 *  
 */
public class CSDConstants {

    /**
     * With -f, pgrep matches the pattern against each process's full command line rather than only
     * its name, so a Java main class name given as the pattern can be found.
     */
    private static final String PGREP_COMMAND = "pgrep";
    private static final String PGREP_OPTION_F = "-f";
    /**
     * Used as the pgrep pattern in checkIfCSDProcessExists, so it must match the main class text
     * on the command line of a running instance.
     */
    public static final String CSD_APP_MAIN_CLASS = "com.cisco.csd.websocket.client.CSDExecutor";
    public static final String CSD_SERVICE_JSON_DIRECTORY = "/etc/sf/";
    public static final String CSD_SERVICE_JSON = "csd-service.json";
    public static final String ENABLE_CSD_JSON_KEY = "enable_csd";
    public static final String WEBSOCKET_PROXY_HEADER = "X-WebSocket-Proxy-To";
    public static final String SSE_REGISTRY_URL = "http://localhost:8989/v1/contexts/default/services/registry";
    public static final String SERVICE_JSON_TAG = "services";
    public static final String NAME_JSON_TAG = "name";
    public static final String APIS_JSON_TAG = "apis";
    public static final String TYPE_JSON_TAG = "type";
    public static final String URL_JSON_TAG = "url";
    public static final String CDX_SERVICE_NAME = "CX Diagnostics Service";
    public static final String CDX_SERVICE_NAME_NEW = "CX-Diagnostics-Service";
    public static final String API_TYPE_NAME = "Events";
    /**
     * WebsocketClientEndpoint.onMessage compares incoming text to this value ignoring case and
     * drops a match instead of passing it to the message handler.
     */
    public static final String CDX_HANDSHAKE_MESSAGE = "Server recived connection";

    /**
     * Chosen by setNGFWEnvironment from the MODEL_TYPE value; FTD makes the path helpers put
     * FTD_DIR in front of their paths.
     */
    public static enum NGFWEnvironment {
        FMC,
        FTD;
    }
    public static final String EMPTY_STRING = "";
    
    // DB related constants
    public static final String JDBC_SQLITE = "jdbc:mariadb://localhost:3306/sfsnort";
    /**
     * CSDDao reads this file as JSON and takes the password from the object stored under the
     * DB_USER_NAME key.
     */
    public static final String DB_DYNAMIC_PASSWORD_FILE = "/etc/sf/dbaccess.conf";
    public static final String ORG_JDBC_SQLITE = "org.mariadb.jdbc.Driver";
    public static final String DB_USER_NAME = "root";
    public static final String SFSNORT_DB = "sfsnort";
    
    // Action Queue related constants
    public static final int AQ_STATUS_SENDING = 7;
    public static final int AQ_STATUS_SENT = 8;
    public static final int AQ_STATUS_SEND_FAILED = 9;
    public static final int AQ_STATUS_UNKNOWN = -1;
    public static final int AQ_STATUS_INVALID = -2;
    public static final int AQ_STATUS_BIGGER_FILE = -3;
    

    // Database operation related constants
    public static final String OLD_TYPE = "old";
    public static final String SWAP_OP = "SWAP";
    public static final String REMOVE_OP = "REMOVE";
    public static final String INSERT_OP = "INSERT";
    public static final String UPDATE_OP = "UPDATE";
    public static final String UPDATE_DUMMY = "UPDATE_DUMMY";
    public static final int NO_STATUS = 0;
    public static final String NEW_TYPE = "new";
    public static final String DUMMY_STRING = "dummy";
    
    // Troubleshoot file generation related constants
    public static final int FILE_GENERATED = 1;
    public static final int FILE_GENERATION_FAILED = 4;
    public static final int FILE_GENERATION_SKIPPED_FOR_SHUT_DOWN = -2;    
    public static final int MAX_TAR_FILE_SIZE_GB = 4;
    /**
     * Put in front of the FMC paths below when the environment is FTD, e.g. TS_FILE_NAME_PREFIX
     * becomes /ngfw/var/common/.
     */
    private static final String FTD_DIR = "/ngfw";
    /**
     * getPerlDirectoryLocation uses this directory on a non-FTD host when it exists on disk, and
     * falls back to the _OLD directory otherwise.
     */
    private static final String PERL_SCRIPT_DIR_LOCATION = "/var/sf/lib/perl/5.24.4/SF/";
    private static final String PERL_SCRIPT_DIR_LOCATION_OLD = "/var/sf/lib/perl/5.10.1/SF/";
    public static final String TS_FILE_NAME_FINDER_PERL_SCRIPT = "GetCSDTroubleshoot.pm";
    private static final String TS_FILE_NAME_PREFIX = "/var/common/";
    public static final String TS_FILE_NAME_POSTFIX = "-troubleshoot.tar.gz";
    public static final String ACTION_QUEUE_ITEM_INSERTION_PERL_SCRIPT = "CSDAction.pm";
    public static final String FILE_LOCATION_PERL_ARGUMENT = "--file_location";
    private static final String THIN_TS_CONF_FILE_LOCATION = "/etc/sf/troubleshoot_thin.conf";
    
    // Action Queue item insertion related constants
    public static final String ACTION_QUEUE_ID_RESULT_IDENTIFIER = "ACTION_QUEUE_ID";
    public static final String ACTION_QUEUE_ITEM_STATUS_PERL_SCRIPT = "TaskStatus.pm";
    public static final String ACTION_QUEUE_ID_PERL_ARGUMENT = "--aqId";
    public static final String ACTION_QUEUE_STATUS_RESULT_IDENTIFIER = "STATE_OF_AQ_ID";
    public static final String AUDIT_LOG_ENTRY_INSERTION_PERL_SCRIPT = "AddAuditLog.pm";
    public static final String ACTION_CODE_PERL_ARGUMENT = "--actCode";
    public static final String TASK_ID_PERL_ARGUMENT = "--taskId";
    public static final String REQUEST_ID_PERL_ARGUMENT = "--requestId";
    public static final String MANIFEST_PERL_ARGUMENT = "--manifest";
    /**
     * getPerlCommand returns this bare command name on FMC and the absolute PERL_FTD_COMMAND path
     * on FTD.
     */
    public static final String PERL_FMC_COMMAND = "perl";
    public static final String PERL_FTD_COMMAND = "/usr/bin/perl";
    
    // SSE PROXY RELATED CONSTANTS
    public static final String SSE_WEBSOCKET_URL = "ws://localhost:8989/v1/contexts/default/services/wsproxy";
    
    // Retry FW Constants
    public static final int maxRetryCount=3;
    /**
     * Evaluates to 1000 * 60 = 60000.
     */
    public static final int WAIT_PERIOD_BEFORE_RETRY=1000*60;
    
    //FMC, FTD MODEL_TYPE identification constants
	public static final String FMC_MODEL_TYPE="CONSOLE";
	public static final String FTD_MODEL_TYPE="Sensor";

	public static final String MODEL_TYPE_KEY = "MODEL_TYPE";
	/**
	 * Properties file read by getModelType; only the MODEL_TYPE key is used.
	 */
	public static final String IMS_CONF_FILE="/etc/sf/ims.conf";

    
    
    /*
     * Below enum is responsible to identify request is passed for action or for
     * troubleshoot generation
     */
    public static enum RequestType {
        /**
         * Result of getRequestType; FILE_GENERATION_STATUS_CHECK is also the fallback for requests
         * that match no other rule.
         */
        TROUBLESHOOT_FILE_GENERATION,
        FILE_GENERATION_STATUS_CHECK,
        FILE_RESEND;
    }

    /**
     * Returns request type of input request model
     * @param requestModel {@link RequestModel} instance
     * @return RequestType instance
     */
    public static final RequestType getRequestType(RequestModel requestModel) {
        // Rules are checked in order, so a model with both a request id and a request body is
        // always a generation request, whatever its task id or option. The next two need a request
        // id and a non-empty task id and differ only in option CHECK or SENDFILE. Anything else,
        // e.g. a request id with no request and an empty task id, falls through to the status
        // check. A null requestModel throws NullPointerException.
        if (requestModel.getRequestId() != null && requestModel.getRequest() != null)
            return RequestType.TROUBLESHOOT_FILE_GENERATION;
        else if (requestModel.getRequestId() != null && requestModel.getTaskId() != null
                && !requestModel.getTaskId().isEmpty() && requestModel.getOption() != null
                && requestModel.getOption() == RequestModel.Option.CHECK)
            return RequestType.FILE_GENERATION_STATUS_CHECK;
        else if (requestModel.getRequestId() != null && requestModel.getTaskId() != null
                && !requestModel.getTaskId().isEmpty() && requestModel.getOption() != null
                && requestModel.getOption() == RequestModel.Option.SENDFILE)
            return RequestType.FILE_RESEND;
        else
            return RequestType.FILE_GENERATION_STATUS_CHECK;        
    }
    
    /**
     * Returns complete path of perl file name
     * @param scriptName - script class name
     * @return complete path of perl script
     */
    public static final String getPerlScript(String scriptName) {
        // Each of the four known script names maps to the environment's directory plus that name,
        // e.g. CSDAction.pm on FTD gives /ngfw/var/sf/lib/perl/5.24.4/SF/CSDAction.pm; any other
        // name returns null. equals is called on scriptName, so a null name throws
        // NullPointerException.
        String perlDirectoryLocation = getPerlDirectoryLocation();
       if (scriptName.equals(TS_FILE_NAME_FINDER_PERL_SCRIPT))
            return perlDirectoryLocation + TS_FILE_NAME_FINDER_PERL_SCRIPT;
        else if (scriptName.equals(ACTION_QUEUE_ITEM_INSERTION_PERL_SCRIPT))
            return perlDirectoryLocation + ACTION_QUEUE_ITEM_INSERTION_PERL_SCRIPT;
        else if (scriptName.equals(ACTION_QUEUE_ITEM_STATUS_PERL_SCRIPT))
            return perlDirectoryLocation + ACTION_QUEUE_ITEM_STATUS_PERL_SCRIPT;
        else if(scriptName.equals(AUDIT_LOG_ENTRY_INSERTION_PERL_SCRIPT))
            return perlDirectoryLocation + AUDIT_LOG_ENTRY_INSERTION_PERL_SCRIPT;
        else
            return null ;
    }
       
    /**
     * Returns the perl directory location based on the FMC/FTD
     * @return perl script directory location based on NGFW Environment
     */
    private static final String getPerlDirectoryLocation() {
        
        // Calls name() on CSDExecutor.ngfwEnvironment, so that field must already hold a value.
        // FTD always gets the /ngfw-prefixed newer directory without an existence check; other
        // hosts check the newer directory on disk and otherwise use the old one.
        if(NGFWEnvironment.FTD.name().equals(CSDExecutor.ngfwEnvironment.name()))
          return FTD_DIR+PERL_SCRIPT_DIR_LOCATION;
        else if (new File(PERL_SCRIPT_DIR_LOCATION).exists())
            return PERL_SCRIPT_DIR_LOCATION;
        else
            return PERL_SCRIPT_DIR_LOCATION_OLD;
            
    }
    
    /**
     * Returns the thin troubleshoot conf location based on NGFW environment
     * @return troubleshoot thin conf file location for specific NGFW env
     */
    public static String getThinTSConfLocation() {
         // FTD gives /ngfw/etc/sf/troubleshoot_thin.conf; any other environment gives the path
         // unchanged.
         if(NGFWEnvironment.FTD.name().equals(CSDExecutor.ngfwEnvironment.name())) 
            return FTD_DIR+THIN_TS_CONF_FILE_LOCATION;
         
         return THIN_TS_CONF_FILE_LOCATION;
    }
    
    /**
     * Returns the TS file name prefix based on NGFW environment
     * @return file name prefix
     */
    public static String getTSFileNamePrefix() {
        // On FTD this returns /ngfw/var/common/, otherwise /var/common/; the same non-null
        // ngfwEnvironment requirement applies.
        if(NGFWEnvironment.FTD.name().equals(CSDExecutor.ngfwEnvironment.name())) 
            return FTD_DIR+TS_FILE_NAME_PREFIX;
        
    return TS_FILE_NAME_PREFIX;
    }
    
    /**
     * Sets the FMC/FTD Env variable to use in command execution
     * 
     */
    public static void setNGFWEnvironment() {
    	// If the model type is null or matches neither constant, nothing is assigned and
    	// CSDExecutor.ngfwEnvironment keeps its earlier value.
    	String modelType = getModelType();
    	if(FTD_MODEL_TYPE.equals(modelType)) {
    		LogUtil.info(CSDConstants.class, "Setting current Environment to FTD");
    		CSDExecutor.ngfwEnvironment = NGFWEnvironment.FTD;
    	}else if(FMC_MODEL_TYPE.equals(modelType)) {
    		LogUtil.info(CSDConstants.class, "Setting current Environment to FMC");
    		CSDExecutor.ngfwEnvironment = NGFWEnvironment.FMC;
    	}
    }
    
    /**
	 * Method to identify currently iPs hosting the NGFW FTD/FMC, based on model
	 * type NGFW model type is read from /etc/sf/ims.conf property file
	 * FMC- CONSOLE FTD- Sensor
	 * 
	 * @return the nGFW model type
	 */
    private static String getModelType() {
    	// Loads the properties file as UTF-8 and returns the MODEL_TYPE value, or null when the
    	// key is absent; a missing or unreadable file is logged and also yields null.
    	Properties p ;
    	InputStream in=null;
   		Reader read =null;
		try {
			in = new FileInputStream(IMS_CONF_FILE);
			read = new InputStreamReader(in,StandardCharsets.UTF_8);
			p = new Properties();
		 	p.load(read);
            String s = (String) p.get(MODEL_TYPE_KEY);
                read.close();
            return s;
		} catch (FileNotFoundException e) {
			LogUtil.error(CSDConstants.class, e.getMessage(), e);
		}catch(IOException e) {
			LogUtil.error(CSDConstants.class, e.getMessage(), e);
        } finally{
            // Closes both streams whether loading succeeded or not; a failure while closing is
            // logged, not thrown.
            try {
                if (in != null) {
                    in.close();
                }
                if(read!=null){
                    read.close();
                }
            } catch (IOException e) {
                LogUtil.error(CSDConstants.class, e.getMessage(), e);
            }
        
    }
		return null;
  }
    
    /**
     * Returns the number of the running process with provided input process name 
     * @param processName : process name
     * @return number of running process
     */
    public static int getRunnungProcessCount(String processName) {
        // The pgrep command runs through the handler's executePerlScript, which returns the
        // command's output as a reader.
        PerlScriptExecutionHandler p = new PerlScriptExecutionHandler();
        List<String> commands = new ArrayList<String>();
        commands.add(PGREP_COMMAND);
        commands.add(PGREP_OPTION_F);
        commands.add(processName);
        BufferedReader stdIn = p.executePerlScript(commands);
        String line = null;
        int count = 0;
        try {
            // pgrep prints one process id per line, so the count equals the number of matching
            // processes; an IOException mid-read is logged and the count reached so far is
            // returned.
            while ((line = (stdIn.readLine())) != null) {
                LogUtil.error(CSDConstants.class, "Already running " + processName + " ,App pid : " + line);
                ++count;
            }
            stdIn.close();
        } catch (IOException e) {
            LogUtil.error(CSDConstants.class, e.getMessage(), e);
        }
        LogUtil.info(CSDConstants.class, "# of CSDprocess running =" + count);
        return count;
    }
    
    /**
     * Returns true only when pgrep finds more than one process whose command line matches the CSD
     * main class; a count of 0 or 1 gives false.
     */
    public static boolean checkIfCSDProcessExists() {
    	int count=getRunnungProcessCount(CSD_APP_MAIN_CLASS);
        if(count>1)
            return true;
        return false;
    }
    
    /**
     * Calls name() on CSDExecutor.ngfwEnvironment, so setNGFWEnvironment must have set it first.
     */
    public static final String getPerlCommand() {
    	 if(NGFWEnvironment.FTD.name().equals(CSDExecutor.ngfwEnvironment.name())) {
    		 return PERL_FTD_COMMAND;
    	 }
    	return PERL_FMC_COMMAND;
    }

}
