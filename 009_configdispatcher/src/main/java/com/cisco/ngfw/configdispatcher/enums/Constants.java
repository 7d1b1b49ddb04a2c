/*
 * Collects the values the dispatcher code shares: integer status and node codes, event and log
 * texts, device CLI command strings, filesystem paths, property keys, and socket endpoint names
 * and URIs for the KP, non-KP, OffBox and OnBox layouts. Everything is static and is set once
 * during class initialization, in textual order. Paths wrapped in Util.relocate are computed at
 * that point, and the static block at the end fills the rsync peer map after every field exists.
 * Several String fields are not final, so other code can reassign them at runtime, but values
 * derived from them at load time keep the old text.
 */
package com.cisco.ngfw.configdispatcher.enums;

import com.cisco.ngfw.utils.Util;

import java.util.HashMap;
import java.util.Map;

public class Constants {
	
	public static final int RETRY_SLEEP_TIME = 1000;
   	
	//Event Type strings
   	public static final String UNABLE_TO_CONNECT_TO_DM = "Unable to connect to DM";
   	/**
   	 * Event type texts come in connected and unable-to-connect pairs, one pair per peer; they are
   	 * plain sentences, so any comparison against them must match case and spacing exactly.
   	 */
   	public static final String CONNECTED_TO_DM = "Connected to DM";
   	public static final String UNABLE_TO_CONNECT_TO_LINA = "Unable to connect to Lina";
   	public static final String CONNECTED_TO_LINA = "Connected to Lina";
   	public static final String UNABLE_TO_CONNECT_TO_APP = "Unable to connect to App/snort";
   	public static final String CONNECTED_TO_APP = "Connected to App/snort";

	// Hybrid cluster enumeration values
	public static final int CD_CLIENT_ID = 0x01;
	/**
	 * The reserved node IDs sit at the top of the one-byte range: 0xFD is 253 for master, 0xFE is
	 * 254 for broadcast and 0xFF is 255 for a node disabled for itself, while the client IDs above
	 * use 0 for Lina and 1 for the dispatcher.
	 */
	public static final int LINA_CLIENT_ID = 0x00;
	public static final int BROADCAST_NODE_ID = 0xFE;
	public static final int MASTER_NODE_ID = 0xFD;
	public static final int DISABLED_NODE_ID_FOR_ITSELF = 0xFF;
	/**
	 * Unlike the numeric IDs above, this is a key name whose value equals its own name.
	 */
	public static final String NODE_ID = "NODE_ID";
	
	// Ftd cluster App Sync done return status 
	public static final int CLUSTER_APP_SYNC_DONE_SUCCESS = 1;
	/**
	 * Status codes across groups reuse the same small integers: success is 1 and failure is 2 here
	 * and in the deploy and SSP groups, while the state types below use 2 for hold and 1 for
	 * release, so a raw 1 only has meaning next to the constant group it came from.
	 */
	public static final int CLUSTER_APP_SYNC_DONE_FAILURE = 2;

	// Ftd cluster State Type 
	public static final int CLUSTER_STATE_TYPE_HOLD = 2;
	public static final int CLUSTER_STATE_TYPE_RELEASE = 1;
	/**
	 * A successful state change is reported as 1, the same number as RELEASE, so the two cannot be
	 * told apart from the integer alone.
	 */
	public static final int CLUSTER_STATE_TYPE_STATUS_SUCCESS = 1;

	// Ftd cluster deploy status
	public static final int CLUSTER_APP_CONF_SUCCESS = 1;
	public static final int CLUSTER_APP_CONF_FAILURE = 2;
	/**
	 * Generic Success and Failure repeat the 1/2 pair of the cluster groups, not the 0 used by
	 * PKG_ARCHIVE_SUCCESS.
	 */
	public static final int Success = 1;
	public static final int Failure = 2;
	
	/**
	 * ENABLED is 1 and DISABLED is 0, the opposite of RSYNC_ENABLED further down, where 0 marks
	 * the enabled case.
	 */
	public static final int ENABLED = 1;
	public static final int DISABLED = 0;
	
	public static final int LINA_EVENTS_PROCESSING_THRESHOLD_LIMIT = 3;
	/**
	 * An HA pair counts two nodes, matching the two node IDs PRIMARY_NODEID 0 and SECONDARY_NODEID
	 * 1 below.
	 */
	public static final int HA_TOTAL_NODE_COUNT = 2;
	
	//Ftd clustering message delivery Status
	public static final int CLUSTER_MSG_DELIVERY_SUCCESS = 1;
	/**
	 * Despite the FAILURE in its name, this is a node count of 1, equal to the success code above
	 * and to the master-only count on the next line.
	 */
	public static final int CLUSTER_MSG_DELIVERY_FAILURE_NODE_COUNT = 1;
	public static final int CLUSTER_NODE_COUNT_IF_MASTER_ONLY_PRESENT =1;
		
	//Ftd cluster file copy status
	public static final int CLUSTER_FILE_COPY_SUCCESS = 1;
		
	// Ftd cluster App Apply status
	public static final int CLUSTER_APP_CONF_APPLY_SUCCESS = 1;

	// Ftd cluster App Finalize status
	public static final int CLUSTER_APP_CONF_FINALIZE_SUCCESS = 1;

	// Ftd cluster App Rollback status
	public static final int CLUSTER_APP_CONF_ROLLBACK_SUCCESS = 1;	

	// Ftd cluster Lina file copy and config apply status
	public static final int CLUSTER_LINA_FILE_CONF_SUCCESS = 1;

	// Ftd cluster Lina commit status
	public static final int CLUSTER_LINA_FILE_COMMIT_SUCCESS = 1;

	// Ftd cluster Lina rollback status
	public static final int CLUSTER_LINA_FILE_ROLLBACK_SUCCESS = 1;
	
	/**
	 * These seven strings are human-readable labels with spaces and mixed case, not property keys.
	 */
	public static final String CLUSTER_NAME="Cluster Name";
	public static final String CLUSTERING_STATUS="Clustering Status";
	public static final String CLUSTER_HOST_NODE_ID="Cluster Host Node ID";
	public static final String CLUSTER_HOST_NODE_MODE="Cluster Host Node Mode";
	public static final String CLUSTERS_MASTER_NODE_NAME="Cluster Masters Node Name";
	public static final String CLUSTER_TOTAL_NODE_COUNT="Cluster Total Node Count";
	public static final String CLUSTER_SLAVE_NODE_COUNT="Cluster Slave Node Count";
	
	/**
	 * The text equals the name of EnumeratedDeploymentTypes.APP_SYNC_PROCESS, so that constant's
	 * name() yields exactly this string.
	 */
	public static final String APP_SYNC_PROCESS = "APP_SYNC_PROCESS";
	
	/**
	 * Both failure texts are complete user-facing sentences and are logged as written.
	 */
	public static final String CLUSTER_FILE_COPY_FAILURE_LOG = "Failed copying deployment information to standby device. Verify connectivity between the 2 FTDs over the HA link using pings. Check for memory, CPU and memory block over utilization.";
	public static final String CLUSTER_HOLD_ABORT_FAILURE_LOG = "Deployment failed due to switch in the FTD role";
	
	/**
	 * Archive success is 0, unlike the cluster statuses where success is 1, so the check must use
	 * this constant and not a shared success value.
	 */
	public static final int PKG_ARCHIVE_SUCCESS =0;

	/**
	 * These share the numbers 0 and 1 with LINA_CLIENT_ID and CD_CLIENT_ID but belong to a
	 * different set, so the two must not be mixed.
	 */
	public static final int PRIMARY_NODEID = 0;
	public static final int SECONDARY_NODEID = 1;
	
	public static final int MAX_LENGTH_LINA = 300;
	
   	public static final String PRIMARY_SERIAL_NUMBER="FCH1725J48U";
   	public static final String SECONDARY_SERIAL_NUMBER="FCH1849743K";

   	public static final String HA_PAIR_NAME_FROM_DB="12345_54321";

	/**
	 * Padded with one space on each side, so it can be concatenated between other command words
	 * without adding separators; the relocated path is fixed when the class loads.
	 */
	public static final String APP_PERL_SCRIPT_PATH= " "+Util.relocate("/usr/local/sf/bin/policy_apply.pl") + " ";
	/**
	 * Ends in the same digits as START_DEPLOYMENT_MESSAGE_TRANSACTION_ID, 12345, but is written as
	 * a literal, so changing one leaves the other as it is.
	 */
	public static final String START_DEPLOYMENT_MESSAGE_DEPLOYMENT_PATH = "/var/cisco/deploy/db/12345";
	
	public static final  String SHOW_CHECKSUM ="show checksum";
	/**
	 * A variant of SHOW_CHECKSUM that uses the short command form plus an include filter, so only
	 * the line containing Cryptochecksum is returned.
	 */
	public static final  String SHOW_CHECKSUM_INC  ="sh checksum | include Cryptochecksum";
	public static final  String SHOW_CHASSIS_DETAIL ="show chassis detail";
	/**
	 * CHASSIS_URL and MSG_ID are key names whose values equal their own names.
	 */
	public static final  String CHASSIS_URL="CHASSIS_URL";
	/**
	 * Despite its name, this command requests the whole startup configuration rather than a
	 * checksum line.
	 */
	public static final String SHOW_STARTUP_CHECKSUM="show startup-config";
	public static final String MSG_ID ="MSG_ID";
	
	/**
	 * BASE_STORE_PATH and BASE_PATH are not final and are not passed through Util.relocate, unlike
	 * most paths in this class.
	 */
	public static String BASE_STORE_PATH = "/var/cisco/ngfwManager/store";
	public static String BASE_PATH = "/var/cisco/ngfwManager";
	/**
	 * CHANNEL_PROPERTIES and NGFW_MGR_PROPERTIES are built from BASE_PATH once, at class load, so
	 * reassigning BASE_PATH later leaves them under the old directory; with the default base,
	 * CHANNEL_PROPERTIES is that base followed by /channelStrings.properties.
	 */
	public static String CHANNEL_PROPERTIES = BASE_PATH + "/channelStrings.properties";
    public static String NGFW_MGR_PROPERTIES = BASE_PATH+"/ngfw-manager.properties";
    
   	public static final String NGFW_STANDALONE = "NGFW_STANDALONE";
   	public static final String NGFW_HA_PAIR = "NGFW_HA_PAIR";

   	/**
   	 * Holds the same text as DB_NAME below, but in a separate final field; DB_NAME is not final
   	 * and may diverge at runtime.
   	 */
   	public static final String START_DEPLOYMENT_MESSAGE_DEPLOYMENT_DATABASE="policy_deployment.db";
   	public static final int START_DEPLOYMENT_MESSAGE_TRANSACTION_ID = 12345;
   	
	public static final String CLUSTER_PKG_ARCHIVE_PATH = "/mnt/disk0/";
	
	/**
	 * This is a name prefix ending in an underscore, so a suffix appended to it forms the archive
	 * file name inside CLUSTER_PKG_ARCHIVE_PATH, which already ends with a slash.
	 */
	public static final String CLUSTER_PKG_ARCHIVE_FILE_NAME_PATTERN = "clusterPkgArchive_";

	/* Following files are used by cd */
	public static String DEPLOY_PREFIX = Util.relocate("/var/cisco/deploy/");
	/**
	 * DEPLOY_PREFIX ends with a slash, so DATABASE_DIR can be appended directly; reaching the
	 * database file then needs FILE_SEPARATOR and DB_NAME, giving prefix + db + / +
	 * policy_deployment.db.
	 */
	public static final String DATABASE_DIR   = "db";
	public static String DB_NAME  = "policy_deployment.db";
	/**
	 * The three archive names differ only by their prefix, and none of them is final.
	 */
	public static String ARCHIVE_NAME = "policy-bundle.tgz";
	public static String FAILED_ARCHIVE_NAME = "failed-policy-bundle.tgz";
	public static String SUCCESS_ARCHIVE_NAME = "current-policy-bundle.tgz";

    /**
     * Padded with spaces so it can sit inside a sentence without adding separators.
     */
    public static final  String POLICY_APPLY_APP_LOG_FILE = " action_queue.log ";
    public static final  String POLICY_APPLY_LOG_MSG = "Please refer action_queue.log file for more details;";
	/**
	 * A marker returned in place of a parsed number, so a real input of -1 looks the same as a
	 * parse failure.
	 */
	public static final int UNPARSEABLE_INT = -1;
	
	public static final String CLUSTER_HEALTH_EVENT_FILE = Util.relocate("/var/cisco/ngfwManager/store/clustering_health_events");
	
	/**
	 * The value is 5000000 bytes, decimal 5 MB, which is about 4.77 MiB and not 5 × 1024 × 1024 =
	 * 5242880.
	 */
	public static final long CLUSTER_HEALTH_EVENTS_FILE_MAX_SIZE = 5000000; //5MB
	
	/**
	 * A fixed forward slash that does not change with the platform, unlike java.io.File.separator.
	 */
	public static final String FILE_SEPARATOR = "/";
	
	public static final String NODE_CERT_EVENT_FILE = Util.relocate("/var/cisco/ngfwManager/store/NODE_CERT_EVENT");
	
    public static final String ONBOX_RUN_FILE_PATH = Util.relocate("/etc/sf/onbox.run");
    /**
     * Prepend sudo before executing any OS command.
     */
    public static final String SUDO = "sudo ";

	public static final String DEVICE_VERSION_UNAVAILABLE = "deviceVersionUnAvailable";

	/**
	 * The error, progress and status message files share the deploy directory and are relocated at
	 * class load, while STBY_ERR_PATH sits in a different directory tree.
	 */
	public static final String ERR_MSG_PATH = Util.relocate("/var/cisco/deploy/errmsg.txt");

	public static final String PRG_MSG_PATH = Util.relocate("/var/cisco/deploy/progressmsg.txt");

	public static final String STATUS_MSG_PATH = Util.relocate("/var/cisco/deploy/statusmsg.txt");
	
	public static final String STBY_ERR_PATH = Util.relocate("/usr/local/sf/bin/stbyErrMsg.txt");
	
	/**
	 * These are field-name keys; ERROR_CODE and DEVICE_ERROR_CODE differ in spelling, camel case
	 * against underscore, so the one used must match the format being read or written.
	 */
	public static final String DEPLEXCP = "DeploymentException";
	public static final String ERROR_CODE = "errorCode";
	public static final String ERROR_STRING = "errorString";
	public static final String POS_ARGUMENTS = "posArguments";
	public static final String STATUS = "status";
	public static final String DEVICE_ERROR_MESSAGE = "error_message";
	public static final String PROGRESS_MESSAGE = "progress_message";
	public static final String DEVICE_ERROR = "device_error";
	public static final String DEVICE_ERROR_CODE = "error_code";
	public static final String DEVICE_CSMARGSLIST = "csmArgsList";
	/**
	 * The key for a hold timeout or abort is mandatory_redeployment, text that does not echo the
	 * constant's name.
	 */
	public static final String CLUSTER_HOLD_TIMEOUT_OR_CLUSTER_ABORT = "mandatory_redeployment";
	public static final String DEFAULT_DEPLOY_ERROR_MESSAGE = "App Config Apply Failed";
	/**
	 * The node-info wait is 30 seconds and the manager-configuration wait is 240; both sleep
	 * values are 1000, so if read as milliseconds, a loop polling until the timeout makes about 30
	 * and 240 attempts.
	 */
	public static final int CLUSTER_NODE_INFO_TIMEOUT = 30;	// Seconds
	public static final long CLUSTER_NODE_INFO_SLEEP_VALUE = 1000;
	public static final int CONFIGURE_MANAGER_INFO_TIMEOUT = 240;	// Seconds
	public static final long CONFIGURE_MANAGER_INFO_SLEEP_VALUE = 1000;

	/**
	 * Space-padded like APP_PERL_SCRIPT_PATH, so it drops into a command string between other
	 * words.
	 */
	public static final String ADD_MANAGER_SCRIPT= " "+Util.relocate("/usr/local/sf/bin/add_manager.pl") + " ";

	public static final int KP_DEVICE_MODEL = 77;
	public static final int WM_DEVICE_MODEL = 78;   
	
	/* All sockets used by CD to interact with lina */
	public static final String LINA_ASYNC_CLI_SERVER_ENDPOINT = "LINA_ASYNC_CLI_SERVER_ENDPOINT";
	/**
	 * These seven names are lookup keys whose values equal their own names; the KP_ and NON_KP_
	 * groups below hold the actual endpoint URIs under matching names.
	 */
	public static final String LINA_ASYNC_HA_SERVER_ENDPOINT = "LINA_ASYNC_HA_SERVER_ENDPOINT";
	public static final String LINA_PUBLISH_SERVER_ENDPOINT = "LINA_PUBLISH_SERVER_ENDPOINT";
	public static final String CD_CLUSTERING_SERVER_ENDPOINT = "CD_CLUSTERING_SERVER_ENDPOINT";
	public static final String CD_CLUSTERING_SERVER_ENDPOINT_WORKER = "CD_CLUSTERING_SERVER_ENDPOINT_WORKER";
	public static final String LINA_INTERFACE_EVENT_SERVER_ENDPOINT = "LINA_INTERFACE_EVENT_SERVER_ENDPOINT";
	public static final String LINA_INTERFACE_REQ_SERVER_ENDPOINT = "LINA_INTERFACE_REQ_SERVER_ENDPOINT";
	
    /* Kernel Based: Lina sockets */
	public static final String KP_LINA_ASYNC_CLI_SERVER_ENDPOINT = "tcp://203.0.113.2:6000";
	/**
	 * KP endpoints use tcp with a separate port per socket, the Lina servers on one host and the
	 * dispatcher clustering servers on another, so each host and port pair stays unique.
	 */
	public static final String KP_LINA_ASYNC_HA_SERVER_ENDPOINT = "tcp://203.0.113.2:6001";
	public static final String KP_LINA_PUBLISH_SERVER_ENDPOINT = "tcp://203.0.113.2:6002";
	/* Kernel Based: Java Sockets*/
	public static final String KP_CD_CLUSTERING_SERVER_ENDPOINT = "tcp://203.0.113.1:6003";
	public static final String KP_CD_CLUSTERING_SERVER_ENDPOINT_WORKER = "tcp://203.0.113.1:6006";
	public static final String KP_LINA_INTERFACE_EVENT_SERVER_ENDPOINT = "tcp://203.0.113.2:6004";
	public static final String KP_LINA_INTERFACE_REQ_SERVER_ENDPOINT = "tcp://203.0.113.2:6005";
	
	/* Non-Kernel Based: Lina sockets */
	public static final String NON_KP_LINA_ASYNC_CLI_SERVER_ENDPOINT = "ipc:///tmp/asa-lina-xml-server";
	public static final String NON_KP_LINA_ASYNC_HA_SERVER_ENDPOINT = "ipc:///tmp/asa-lina-cluster-recv";
	public static final String NON_KP_LINA_PUBLISH_SERVER_ENDPOINT = "ipc:///tmp/asa-lina-cluster-events";
	
	/* Non-Kernel Based: Java Sockets*/
	public static final String NON_KP_CD_CLUSTERING_SERVER_ENDPOINT = "ipc:///tmp/cd-message-server";
	public static final String NON_KP_LINA_INTERFACE_EVENT_SERVER_ENDPOINT = "ipc:///tmp/cdGenericEventChannel";
	public static final String NON_KP_LINA_INTERFACE_REQ_SERVER_ENDPOINT = "ipc:///tmp/cdGenericReqChannel";
	
	/*OffBox and OnBox socket names for communicating using FTDBridge*/
	public static final String OFFBOX_CD_ASYNC_MSG_SERVER = "OFFBOX_CD_ASYNC_MSG_SERVER";
	/**
	 * The values equal their own names; the constants with the matching _ENDPOINT suffix below
	 * hold the URIs.
	 */
	public static final String OFFBOX_CD_PUBLISH_SERVER = "OFFBOX_CD_PUBLISH_SERVER";
	public static final String ONBOX_CD_ASYNC_MSG_SERVER = "ONBOX_CD_ASYNC_MSG_SERVER";
	public static final String ONBOX_CD_PUBLISH_SERVER = "ONBOX_CD_PUBLISH_SERVER";

    /*OffBox Sockets used for communicating with FTDBridge*/
	public static final String OFFBOX_CD_ASYNC_MSG_SERVER_ENDPOINT = "ipc:///tmp/cd-async";
	public static final String OFFBOX_CD_PUBLISH_SERVER_ENDPOINT = "ipc:///tmp/cd-publish-server";

    /*OnBox Sockets used for communicating with FTDBridge*/
	public static final String ONBOX_CD_ASYNC_MSG_SERVER_ENDPOINT = "inproc://tmp/cd-async";
	public static final String ONBOX_CD_PUBLISH_SERVER_ENDPOINT = "inproc://tmp/cd-publish-server";

	/**
	 * Following are the SSP config entries 
	 */
	public static final String SSP_PROTO = "ssp.protocol";
	/**
	 * The SSP entries are dotted property keys, not values.
	 */
	public static final String SSP_IP = "ssp.ip";
	public static final String SSP_PORT = "ssp.port";
	public static final String SSP_BASE_URL = "ssp.baseurl";
	public static final String SSP_TIMEOUT = "ssp.timeout";
	public static final String SSP_TOKENATTEMPTS = "ssp.tokenattempts";
	public static final String SSP_PASS_TMP_FILE = "ssp.passtmpfile";
	
	public static final String ENABLE_ELASTIC_TIMEOUT = "enable.elastic.timeout";

	/**
	 * This has the same text as DEPLOY_PREFIX, but unlike it, it is not passed through
	 * Util.relocate, and it is not final.
	 */
	public static String SSP_DEPLOY_PREFIX = "/var/cisco/deploy/";
	
	// Ftd cluster Ssp deploy status
	public static final int CLUSTER_SSP_DEPLOY_SUCCESS = 1;
	public static final int CLUSTER_SSP_DEPLOY_FAILURE = 2;
	public static final String CLSUTER_SSP_DEPLOY_NULL_CASE_LOG_MSG = "Received Ssp deploy Status is null";
	public static final String CLSUTER_SSP_DEPLOY_FAILED_LOG_MSG = "Ssp deployment Failed on StandBy";
	public static String SSP_DEPLOY_PREFIX_TEMP = Util.relocate("/var/cisco/deploy/sspconfigtemp/");
	public static String SSP_CONFIG_FILE_NAME = "SspConfig.txt";
	public static String SSP_CONFIG_URL_DURING_NEW_NODE_JOIN_KEY = "ssp.configurlduringnewnodejoin";
	/**
	 * A query string made of four classId parameters joined by &, paired by name with the key on
	 * the previous line.
	 */
	public static String SSP_CONFIG_URL_DURING_NEW_NODE_JOIN_DEFAULT_VALUE = "classId=fabricEthLan&classId=smLogicalDevice&classId=commDateTime&classId=commSnmp";
	public static final String SSP_CLUSTER_START_CONFIG_SEQUENCE_TIMEOUT_KEY = "ssp.startconfigsequencetimeout";
	/**
	 * Key-and-default pairs: the start-config-sequence timeout and the file-stream timeout both
	 * default to 300, the latter in seconds per its comment.
	 */
	public static final int SSP_CLUSTER_START_CONFIG_SEQUENCE_TIMEOUT_DEFAULT_VALUE = 300;
	public static final String DEFAULT_FILE_STREAM_TIMEOUT_KEY = "file-stream-timeout";
	public static final int DEFAULT_FILE_STREAM_TIMEOUT_VALUE = 300;	// Seconds
	
	/**
	 * TEMP ROLLBACK DIR 
	 */
	public static final String TEMP_ROLLBACK_DIR = Util.relocate("/var/cisco/deploy/tmp/rollback");
	
	/**
	 * Browser download related
	 */
	public static final String PKG="pkg";           
	/**
	 * The location ends with a slash and DELTA_FILE ends with an underscore, so a delta file name
	 * is formed by appending a suffix; this path is not relocated.
	 */
	public static final String DELTA_FILE_LOCATION = "/mnt/disk0/cd-delta/";
	public static final String DELTA_FILE = "DeltaFile_";
	
	/* Property for how long the slave waits for heartbeat before giving up */
	public static final String SLAVE_HEARTBEAT_WAIT_TIME = "slave.heartbeat.wait.time";
	
	/* cluster hold timeout in seconds*/
	public static final String CLUSTER_HOLD_TIMEOUT = "cluster.hold.timeout";

	/* wait for app sync completion in seconds*/
	public static final String APP_SYNC_TIMEOUT = "appsync.timeout";
	
	/*
	*  FQCN of a class that implements com.cisco.ngfw.configdispatcher.validator.NodesValidator interface;
	*/
	public static final String VALIDATION_INTERCEPTOR_CLASS_PROPERTY = "validation.interceptor.class";
	/**
	 * The default validator is named by a string, so renaming or moving that class is not caught
	 * at compile time.
	 */
	public static final String DEFAULT_VALIDATION_INTERCEPTOR_CLASS = "com.cisco.ngfw.configdispatcher.validator.DefaultHANodesValidator";
	public static final String DEV_ERROR_PROPERTY_FILE = Util.relocate("/var/sf/htdocs/localization/en_US/messages/htdocs/device_err.properties");
	
	// SSP Deploy Messages
	public static final String SSP_DEPLY_FAILED_ERROR_MSG = "Ssp App config Apply failed";
	
	public static final String CLUSTER_FILE_COPY_ERROR_MSG = "Cluster file copy failed ";
	
	/**
	 * Both verify commands end at the csm directory with a slash, so an appended file name forms
	 * the full target; the first runs on the failover mate, the second across the cluster.
	 */
	public static final String FAILOVER_EXEC_MATE_VERIFY = "failover exec mate verify /md5 disk0:/csm/";
	public static final String CLUSTER_EXEC_VERIFY = "cluster exec verify /md5 disk0:/csm/";
	public static final String DEPLOY_PREFIX_TEMP = Util.relocate("/var/cisco/deploy/temp/");

	/* *********************************************************
	 * 
	 *                  OffBox HA Related Constants
	 * 
	 ********************************************************** */ 
	/*
	 * Following phase related messages will be sent to standby during standby
	 * file copy.
	 */
	public static final String PREPARE_PHASE = "PREPARE";
	public static final String SIGNAL_PHASE = "SIGNAL";
	
	public static final String RSYNC_MODULE_FTD_HA = "ftdha";
	/**
	 * RSYNC_ENABLED is 0, the reverse of ENABLED = 1 earlier in this class, so rsync checks
	 * compare against this constant rather than against ENABLED.
	 */
	public static final int RSYNC_ENABLED = 0;
	public static final String RSYNC_BASED_FILE_TRANSFER_ENABLED = "replicate_policy_bundle_using_rsync";
	/**
	 * final fixes only the reference: the HashMap is filled by the static block at the end of the
	 * class, and its entries stay modifiable by any code that can reach it.
	 */
	public static final Map<String, String> MY_ROLE_TO_RSYNC_PEER_IP_MAP = new HashMap<>();
	public static final String RSYNC_BUNDLE_DESTINATION_PATH = "/tmp/";
	public static final String RSYNC_CONNECTION_TIMEOUT = "rsync_connection_timeout";
	public static final String RSYNC_IDLE_TIMEOUT = "rsync_idle_timeout";
	public static final String RSYNC_FILE_TRANSFER_RETRY_COUNT = "rsync_file_transfer_retry_count";
	public static final String RSYNC_FILE_TRANSFER_TIMEOUT = "rsync_file_transfer_timeout";
	public static final String RSYNC_FILE_TRANSFER_WAIT_TIME = "rsync_file_transfer_wait_time";
	public static final String RSYNC_TRANSFER_BANDWIDTH_RATE = "rsync_transfer_bandwidth_rate";
	
	public static final String CCL_IP_PREFIX = "169.253.";
	
	public static final String ENABLE_NICE = "enable_nice";
	/**
	 * Ends with a space so a numeric increment can be appended directly; with 10 this gives sudo
	 * nice -n 10, followed by whatever command is added next.
	 */
	public static final String NICE_INCREMENT_COMMAND = "sudo nice -n ";
	public static final String NICE_INCREMENT_VALUE = "nice_increment_value";

	static {
		// The static block runs after every field initializer above, so the map already exists;
		// the keys are exact upper-case role names, and any other key, such as a lower-case role,
		// gets null from HashMap.get.
		Map<String, String> map = MY_ROLE_TO_RSYNC_PEER_IP_MAP;
		map.put("PRIMARY", "169.252.0.2");
		map.put("SECONDARY", "169.252.0.1");
	}
}
