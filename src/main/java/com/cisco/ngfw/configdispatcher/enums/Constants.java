/*
 * Holds the dispatcher's shared values as static fields: command-line strings, file-system paths,
 * property and data-context key names, cluster status codes and messaging endpoint URIs. Most
 * fields are compile-time constants. Fields that call Util.relocate or join non-final fields are
 * computed once, top to bottom, when the class is first initialized. A static initializer fills
 * two shared mutable maps: one from an HA role name to a peer address, and one from an exact
 * command string to the ShowParser that reads its output. Several String fields are not final, but
 * values already derived from them at class load keep their original text if they are later
 * reassigned.
 */
package com.cisco.ngfw.configdispatcher.enums;

import com.cisco.ngfw.cd.parsers.AnyConnectPackagesParser;
import com.cisco.ngfw.cd.parsers.ShowChassisDetailParser;
import com.cisco.ngfw.cd.parsers.ShowChecksumParser;
import com.cisco.ngfw.cd.parsers.ShowClusterInfoParser;
import com.cisco.ngfw.cd.parsers.ShowFailoverParser;
import com.cisco.ngfw.cd.parsers.ShowFirewallParser;
import com.cisco.ngfw.cd.parsers.ShowIpAddrParser;
import com.cisco.ngfw.cd.parsers.ShowParser;
import com.cisco.ngfw.cd.parsers.ShowRunMonitorIntfParser;
import com.cisco.ngfw.utils.Util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Only static members. A static final field with a literal or constant-expression initializer is a
 * compile-time constant, and javac copies it into each class that reads it, so changing such a
 * value needs those classes recompiled too.
 */
public class Constants {

    public static final int RETRY_SLEEP_TIME = 1000;

    // HealthStatusWatcher messages
    public static final String UNABLE_TO_CONNECT_TO_DM = "Unable to connect to DM";
    /**
     * Each peer gets a failure text and a success text: DM, Lina and App/snort.
     */
    public static final String CONNECTED_TO_DM = "Connected to DM";
    public static final String UNABLE_TO_CONNECT_TO_LINA = "Unable to connect to Lina";
    public static final String CONNECTED_TO_LINA = "Connected to Lina";
    public static final String UNABLE_TO_CONNECT_TO_APP = "Unable to connect to App/snort";
    public static final String CONNECTED_TO_APP = "Connected to App/snort";

    //Clustering Messages
    public static final int CD_CLIENT_ID = 1;
    /**
     * The client ids are 1 for CD and 0 for Lina. The three special node ids that follow (253,
     * 254, 255) are distinct from each other and from PRIMARY_NODEID 0 and SECONDARY_NODEID 1.
     */
    public static final int LINA_CLIENT_ID = 0;
    public static final int BROADCAST_NODE_ID = 254;
    public static final int MASTER_NODE_ID = 253;
    public static final int DISABLED_NODE_ID_FOR_ITSELF = 255;

    public static final String NODE_ID = "NODE_ID";
    /**
     * Status codes here use 1 for success and 2 for failure, so Success and Failure hold the same
     * numbers as the specific CLUSTER_* success and failure codes. CLUSTER_STATE_TYPE_HOLD is 2
     * and RELEASE is 1.
     */
    public static final int CLUSTER_APP_SYNC_DONE_SUCCESS = 1;
    public static final int CLUSTER_APP_SYNC_DONE_FAILURE = 2;
    public static final int CLUSTER_STATE_TYPE_HOLD = 2;
    public static final int CLUSTER_STATE_TYPE_RELEASE = 1;
    public static final int CLUSTER_STATE_TYPE_STATUS_SUCCESS = 1;
    public static final int CLUSTER_APP_CONF_SUCCESS = 1;
    public static final int CLUSTER_APP_CONF_FAILURE = 2;
    public static final int Success = 1;
    public static final int Failure = 2;
    /**
     * ENABLED and DISABLED use 1 and 0, but RSYNC_ENABLED further down is 0 and
     * PKG_ARCHIVE_SUCCESS is also 0. Check which convention a field uses before comparing against
     * it.
     */
    public static final int ENABLED = 1;
    public static final int DISABLED = 0;
    public static final int LINA_EVENTS_PROCESSING_THRESHOLD_LIMIT = 3;
    /**
     * Two nodes, matching the two ids PRIMARY_NODEID 0 and SECONDARY_NODEID 1.
     */
    public static final int HA_TOTAL_NODE_COUNT = 2;
    public static final int CLUSTER_MSG_DELIVERY_SUCCESS = 1;
    public static final int CLUSTER_MSG_DELIVERY_FAILURE_NODE_COUNT = 1;
    public static final int CLUSTER_NODE_COUNT_IF_MASTER_ONLY_PRESENT = 1;

    public static final int CLUSTER_FILE_COPY_SUCCESS = 1;
    public static final int CLUSTER_APP_CONF_APPLY_SUCCESS = 1;
    public static final int CLUSTER_APP_CONF_FINALIZE_SUCCESS = 1;
    public static final int CLUSTER_APP_CONF_ROLLBACK_SUCCESS = 1;
    public static final int CLUSTER_LINA_FILE_CONF_SUCCESS = 1;
    public static final int CLUSTER_LINA_FILE_COMMIT_SUCCESS = 1;
    public static final int CLUSTER_LINA_FILE_ROLLBACK_SUCCESS = 1;
    public static final String CLUSTER_NAME = "Cluster Name";
    public static final String CLUSTERING_STATUS = "Clustering Status";
    public static final String CLUSTER_HOST_NODE_ID = "Cluster Host Node ID";
    public static final String CLUSTER_HOST_NODE_MODE = "Cluster Host Node Mode";
    public static final String CLUSTERS_MASTER_NODE_NAME = "Cluster Masters Node Name";
    public static final String CLUSTER_TOTAL_NODE_COUNT = "Cluster Total Node Count";
    public static final String CLUSTER_SLAVE_NODE_COUNT = "Cluster Slave Node Count";
    public static final String APP_SYNC_PROCESS = "APP_SYNC_PROCESS";
    public static final String CLUSTER_FILE_COPY_FAILURE_LOG = "Failed copying deployment information to standby device. Verify connectivity between the 2 FTDs over the HA link using pings. Check for rsync service status, memory, CPU and memory block over utilization.";
    public static final String CLUSTER_HOLD_ABORT_FAILURE_LOG = "Deployment failed due to switch in the FTD role";
    public static final String CLUSTER_HOLD_TYPE = "Cluster Hold Type";
    public static final int PKG_ARCHIVE_SUCCESS = 0;
    public static final int PRIMARY_NODEID = 0;
    public static final int SECONDARY_NODEID = 1;
    public static final int MAX_LENGTH_LINA = 300;

    public static final String PRIMARY_SERIAL_NUMBER = "FCH1725J48U";
    public static final String SECONDARY_SERIAL_NUMBER = "FCH1849743K";
    public static final String HA_PAIR_NAME_FROM_DB = "12345_54321";

    /**
     * Padded with a space on each side so it can be concatenated between other command tokens
     * without adding separators. The path inside is whatever Util.relocate returns for the literal
     * at class load.
     */
    public static final String APP_PERL_SCRIPT_PATH = " " + Util.relocate("/usr/local/sf/bin/policy_apply.pl") + " ";
    /**
     * Equals DEPLOYMENT_DB_PATH, a slash and START_DEPLOYMENT_MESSAGE_TRANSACTION_ID:
     * "/var/cisco/deploy/db" + "/" + 12345. The three are separate literals, so changing one
     * leaves the other two as they are.
     */
    public static final String START_DEPLOYMENT_MESSAGE_DEPLOYMENT_PATH = "/var/cisco/deploy/db/12345";
    /**
     * Built from literals only, not through Util.relocate as DEPLOY_PREFIX is, so the two roots
     * can differ if relocate changes the path.
     */
    public static final String DEPLOYMENT_DB_PATH = "/var/cisco/deploy/" + "db";
    public static final String SHOW_CHECKSUM = "show checksum";
    /**
     * Abbreviated form with an include filter. parserMap is keyed by SHOW_CHECKSUM, and map keys
     * must match exactly, so looking up this string finds no parser.
     */
    public static final String SHOW_CHECKSUM_INC = "sh checksum | include Cryptochecksum";
    public static final String SHOW_CHASSIS_DETAIL = "show chassis detail";
    public static final String CHASSIS_URL = "CHASSIS_URL";
    public static final String SHOW_STARTUP_CHECKSUM = "show startup-config";
    public static final String MSG_ID = "MSG_ID";
    public static final String FAILED_PHASE = "FAILED_PHASE";
    public static final String APP_SYNC_NS = "APP_SYNC_NS";
    public static final String DEPLOYMENT_HISTORY = "DeploymentHistory :";

    public final static String NGFW_STANDALONE = "NGFW_STANDALONE";
    public final static String NGFW_HA_PAIR = "NGFW_HA_PAIR";

    public static final String START_DEPLOYMENT_MESSAGE_DEPLOYMENT_DATABASE = "policy_deployment.db";
    public static final int START_DEPLOYMENT_MESSAGE_TRANSACTION_ID = 12345;

    /**
     * The directory and the file-name prefix are kept apart. The prefix ends in an underscore and
     * holds no wildcard, so despite its name it is plain text that a full name starts with.
     */
    public static final String CLUSTER_PKG_ARCHIVE_PATH = "/mnt/disk0/";
    public static final String CLUSTER_PKG_ARCHIVE_FILE_NAME_PATTERN = "clusterPkgArchive_";

    /**
     * Not final, and computed once through Util.relocate. MANUAL_ROLLBACK_ARCHIVE_PATH and
     * POLICY_ROLLBACK_INFO_FILE_PATH copy its value during class initialization, so reassigning it
     * later does not change them. It must stay above them because static initializers run top to
     * bottom.
     */
    public static String DEPLOY_PREFIX = Util.relocate("/var/cisco/deploy/");

    public static final String DATABASE_DIR = "db";
    public static String DB_NAME = "policy_deployment.db";
    /**
     * Glob that matches both DB_NAME (the * matching nothing) and DB_NAME_SSP_ONLY_DEPLOY, which
     * evaluates to policy_deployment_sequence_1.db.
     */
    public static String DB_NAME_PATTERN = "policy_deployment*.db";
    public static String DB_NAME_SSP_ONLY_DEPLOY = "policy_deployment_sequence_" + 1 + ".db";
    public static String ARCHIVE_NAME = "policy-bundle.tgz";
    public static String FAILED_ARCHIVE_NAME = "failed-policy-bundle.tgz";
    public static String SUCCESS_ARCHIVE_NAME = "current-policy-bundle.tgz";
    public static String MANUAL_ROLLBACK_FILE_NAME = "manual-rollback-policy-bundle.tgz";
    /**
     * Format template with one %s slot before the fixed file name:
     * String.format(MANUAL_ROLLBACK_ARCHIVE_NAME, "7") gives 7-manual-rollback-policy-bundle.tgz.
     */
    public static String MANUAL_ROLLBACK_ARCHIVE_NAME = "%s-" + MANUAL_ROLLBACK_FILE_NAME;
    /**
     * Prefixes the same template with DEPLOY_PREFIX, so the result still contains %s and must go
     * through a formatter before it is used as a path. Any % in the relocated prefix would also be
     * read as a format specifier.
     */
    public static String MANUAL_ROLLBACK_ARCHIVE_PATH = DEPLOY_PREFIX + MANUAL_ROLLBACK_ARCHIVE_NAME;
    public static String MANUAL_ROLLBACK_TEMP = Util.relocate("/var/cisco/deploy/manual-rollback-temp/");
    public static String RUNNING_CONFIG_BACKUP_PATH = "/mnt/disk0/running-config-backup";
    public static String RUNNING_CONFIG_BACKUP_NAME = "running-config-backup.txt";
    public static String RUNNING_CONFIG_BACKUP_MODIFIED_NAME = "running-config-backup-modified.txt";
    /**
     * Evaluates to copy /noconfirm system:running-config disk0:/running-config-backup.txt.
     */
    public static String RUNNING_CONFIG_COPY_COMMAND= "copy /noconfirm system:running-config disk0:/" + RUNNING_CONFIG_BACKUP_NAME;
    public static final String PKG = "pkg";
    /**
     * Moves the file named by RUNNING_CONFIG_BACKUP_NAME out of /mnt/disk0 to MANUAL_ROLLBACK_TEMP
     * followed by pkg. It shares the name field with RUNNING_CONFIG_COPY_COMMAND, so renaming the
     * file keeps both commands in step. The relocated temp path comes from a literal ending in a
     * slash.
     */
    public static String RUNNING_CONFIG_BACKUP_MV_COMMAND = "mv /mnt/disk0/"
    		+ RUNNING_CONFIG_BACKUP_NAME + " " + MANUAL_ROLLBACK_TEMP + PKG;
    /**
     * Runs the perl interpreter with -M to load the FlyLoader module and -e to evaluate a one-line
     * program that prints the return value of SF::BackupRestore::isBackupRunning. The single
     * quotes group that program as one argument only when a shell parses the line.
     */
    public static String BACKUP_CHECK_COMMAND = Util.relocate("/usr/bin/perl") + " -MFlyLoader -e 'print SF::BackupRestore::isBackupRunning()'";
    public static String SHOW_RUNNING_CONFIG_FIPS = "show running-config fips";
    public static String FIPS_ENABLE = "fips enable";
    public static String SHOW_RUNNING_CONFIG_FAILOVER = "show running-config failover";
    public static String UPDATE_DDNS_SERVER = "debug menu ddns 1";
    public static String SSP_INI_CONFIG = "sspiniconfig.txt";
    public static final long SSP_INI_CONFIG_SIZE = 5000000L;

    /**
     * Padded with spaces on both sides, like APP_PERL_SCRIPT_PATH, for concatenation into a larger
     * string.
     */
    public static final String POLICY_APPLY_APP_LOG_FILE = " policy_deployment.log ";
    public static final String POLICY_APPLY_LOG_MSG = "Please refer policy_deployment.log file for more details;";

    /**
     * -1 marks a value that could not be parsed. It is a legal int, so a field that can genuinely
     * hold -1 cannot tell the two cases apart with this marker.
     */
    public static final int UNPARSEABLE_INT = -1;

    public static final String CLUSTER_HEALTH_EVENT_FILE = Util.relocate("/var/cisco/ngfwManager/store/clustering_health_events");
    public static final long CLUSTER_HEALTH_EVENTS_FILE_MAX_SIZE = 5000000L;

    /**
     * Stays a forward slash on every host, unlike java.io.File.separator, which follows the
     * running platform.
     */
    public static final String FILE_SEPARATOR = "/";   // linux separator
    public static final String NODE_CERT_EVENT_FILE = Util.relocate("/var/cisco/ngfwManager/store/NODE_CERT_EVENT");

    public static final String ONBOX_RUN_FILE_PATH = Util.relocate("/etc/sf/onbox.run");
    /**
     * Ends in a space so a command can follow directly: SUDO + "ls" gives "sudo ls".
     */
    public static final String SUDO = "sudo ";
    public static final String DEVICE_VERSION_UNAVAILABLE = "deviceVersionUnAvailable";
    public static final String ERR_MSG_PATH = Util.relocate("/var/cisco/deploy/errmsg.txt");
    public static final String PRG_MSG_PATH = Util.relocate("/var/cisco/deploy/progressmsg.txt");
    public static final String STATUS_MSG_PATH = Util.relocate("/var/cisco/deploy/statusmsg.txt");
    public static final String STBY_ERR_PATH = Util.relocate("/usr/local/sf/bin/stbyErrMsg.txt");
    public static final String DEPLEXCP = "DeploymentException";
  //idl file info
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR_STRING = "errorString";
    public static final String LINA_ERROR_LOG = "linaErrorLog";
    public static final String POS_ARGUMENTS = "posArguments";
    public static final String STATUS = "status";
    public static final String DEVICE_ERROR_MESSAGE = "error_message";
    public static final String PROGRESS_MESSAGE = "progress_message";
    public static final String DEVICE_ERROR = "device_error";
    public static final String DEVICE_ERROR_CODE = "error_code";
    public static final String DEVICE_CSMARGSLIST = "csmArgsList";
    /**
     * The name and the value differ. The string the code works with is mandatory_redeployment, not
     * the constant's name.
     */
    public static final String CLUSTER_HOLD_TIMEOUT_OR_CLUSTER_ABORT = "mandatory_redeployment";
    public static final String DEFAULT_DEPLOY_ERROR_MESSAGE = "App Config Apply Failed";
    public static final int CLUSTER_NODE_INFO_TIMEOUT = 30;
    public static final long CLUSTER_NODE_INFO_SLEEP_VALUE = 1000l;
    public static final int CONFIGURE_MANAGER_INFO_TIMEOUT = 240;
    public static final long CONFIGURE_MANAGER_INFO_SLEEP_VALUE = 1000l;

    // Manager Send Script
    public static final String ADD_MANAGER_SCRIPT = " " + Util.relocate("/usr/local/sf/bin/add_manager.pl") + " ";

	public static final int KP_DEVICE_MODEL = 77;
	public static final int WM_DEVICE_MODEL = 78;

	// @formatter:off
    public static final String LINA_ASYNC_CLI_SERVER_ENDPOINT = "LINA_ASYNC_CLI_SERVER_ENDPOINT";
    /**
     * Together with the field above, these hold their own names as values, so they act as lookup
     * keys. The endpoint URIs themselves are in the KP_ and NON_KP_ groups below.
     */
    public static final String LINA_ASYNC_HA_SERVER_ENDPOINT = "LINA_ASYNC_HA_SERVER_ENDPOINT";
    public static final String LINA_PUBLISH_SERVER_ENDPOINT = "LINA_PUBLISH_SERVER_ENDPOINT";
    public static final String CD_CLUSTERING_SERVER_ENDPOINT = "CD_CLUSTERING_SERVER_ENDPOINT";
    public static final String CD_CLUSTERING_SERVER_ENDPOINT_WORKER = "CD_CLUSTERING_SERVER_ENDPOINT_WORKER";
    public static final String LINA_INTERFACE_EVENT_SERVER_ENDPOINT = "LINA_INTERFACE_EVENT_SERVER_ENDPOINT";
    public static final String LINA_INTERFACE_REQ_SERVER_ENDPOINT = "LINA_INTERFACE_REQ_SERVER_ENDPOINT";

	/* KP endpoints */
	public final static String KP_LINA_ASYNC_CLI_SERVER_ENDPOINT = "tcp://203.0.113.2:6000";
    /**
     * The KP_ endpoints are tcp URIs. The Lina ones share one host and the two CD clustering ones
     * use another, and every one of the seven has its own port.
     */
    public final static String KP_LINA_ASYNC_HA_SERVER_ENDPOINT = "tcp://203.0.113.2:6001";
    public final static String KP_LINA_PUBLISH_SERVER_ENDPOINT = "tcp://203.0.113.2:6002";
    public final static String KP_CD_CLUSTERING_SERVER_ENDPOINT = "tcp://203.0.113.1:6003";
    public final static String KP_CD_CLUSTERING_SERVER_ENDPOINT_WORKER = "tcp://203.0.113.1:6006";
    public final static String KP_LINA_INTERFACE_EVENT_SERVER_ENDPOINT = "tcp://203.0.113.2:6004";
    public final static String KP_LINA_INTERFACE_REQ_SERVER_ENDPOINT = "tcp://203.0.113.2:6005";

	/* Non KP endpoints */
    public final static String NON_KP_LINA_ASYNC_CLI_SERVER_ENDPOINT = "ipc:///tmp/asa-lina-xml-server";
    /**
     * The NON_KP_ endpoints are ipc URIs that name socket paths under /tmp, not hosts and ports.
     */
    public final static String NON_KP_LINA_ASYNC_HA_SERVER_ENDPOINT = "ipc:///tmp/asa-lina-cluster-recv";
    public final static String NON_KP_LINA_PUBLISH_SERVER_ENDPOINT = "ipc:///tmp/asa-lina-cluster-events";
    public final static String NON_KP_CD_CLUSTERING_SERVER_ENDPOINT = "ipc:///tmp/cd-message-server";
    public final static String NON_KP_LINA_INTERFACE_EVENT_SERVER_ENDPOINT = "ipc:///tmp/cdGenericEventChannel";
    public final static String NON_KP_LINA_INTERFACE_REQ_SERVER_ENDPOINT = "ipc:///tmp/cdGenericReqChannel";

    /**
     * Key names for the CD's own async and publish servers. The offbox endpoints are ipc paths
     * under /tmp, and the onbox ones use inproc with the same trailing names.
     */
    public final static String OFFBOX_CD_ASYNC_MSG_SERVER = "OFFBOX_CD_ASYNC_MSG_SERVER";
    public final static String OFFBOX_CD_PUBLISH_SERVER = "OFFBOX_CD_PUBLISH_SERVER";
    public final static String ONBOX_CD_ASYNC_MSG_SERVER = "ONBOX_CD_ASYNC_MSG_SERVER";
    public final static String ONBOX_CD_PUBLISH_SERVER = "ONBOX_CD_PUBLISH_SERVER";
	public static final String OFFBOX_CD_ASYNC_MSG_SERVER_ENDPOINT = "ipc:///tmp/cd-async";
	public static final String OFFBOX_CD_PUBLISH_SERVER_ENDPOINT = "ipc:///tmp/cd-publish-server";
	public static final String ONBOX_CD_ASYNC_MSG_SERVER_ENDPOINT = "inproc://tmp/cd-async";
	public static final String ONBOX_CD_PUBLISH_SERVER_ENDPOINT = "inproc://tmp/cd-publish-server";

    /**
     * Property key names under the ssp. prefix. The values are keys to look up, not the settings
     * themselves.
     */
    public final static String SSP_PROTO="ssp.protocol";
    public final static String SSP_IP="ssp.ip";
    public final static String SSP_PORT="ssp.port";
    public final static String SSP_BASE_URL="ssp.baseurl";
    public final static String SSP_TIMEOUT="ssp.timeout";
    public final static String SSP_TOKENATTEMPTS="ssp.tokenattempts";
    public final static String SSP_PASS_TMP_FILE="ssp.passtmpfile";
    public final static String ENABLE_ELASTIC_TIMEOUT="enable.elastic.timeout";

	/**
	 * Repeats the deploy root literal without Util.relocate, while SSP_DEPLOY_PREFIX_TEMP below
	 * goes through it.
	 */
	public static String SSP_DEPLOY_PREFIX = "/var/cisco/deploy/";
	public static final int CLUSTER_SSP_DEPLOY_SUCCESS = 1;
    public static final int CLUSTER_SSP_DEPLOY_FAILURE = 2;
    public static final String CLSUTER_SSP_DEPLOY_NULL_CASE_LOG_MSG = "Recieved Ssp deploy Status is null";
    public static final String CLSUTER_SSP_DEPLOY_FAILED_LOG_MSG = "Ssp deployment Failed on StandBy";
	public static String SSP_DEPLOY_PREFIX_TEMP = Util.relocate("/var/cisco/deploy/sspconfigtemp/");
    public static String SSP_CONFIG_FILE_NAME = "SspConfig.txt";

    public static String SSP_CONFIG_URL_DURING_NEW_NODE_JOIN_KEY = "ssp.configurlduringnewnodejoin";
    /**
     * Default query string of four classId parameters joined by &. The two literals are
     * concatenated, so the & ending the first piece is what separates smLogicalDevice from
     * commDateTime.
     */
    public static String SSP_CONFIG_URL_DURING_NEW_NODE_JOIN_DEFAULT_VALUE = "classId=fabricEthLan&classId=smLogicalDevice&" +
									"classId=commDateTime&classId=commSnmp";

    /**
     * Property key, with its default of 300 on the next line; DEFAULT_FILE_STREAM_TIMEOUT_KEY
     * pairs with its value the same way.
     */
    public static final String SSP_CLUSTER_START_CONFIG_SEQUENCE_TIMEOUT_KEY = "ssp.startconfigsequencetimeout";
    public static final int SSP_CLUSTER_START_CONFIG_SEQUENCE_TIMEOUT_DEFAULT_VALUE = 300;
    public static final String SSP_HTTP_ACTIVE_SERVICE_FAILURE = "App Sync failed since http service is not up on active device";
    public static final String SSP_HTTP_STANDBY_SERVICE_FAILURE = "App Sync failed since http service is not up on standby device";
    public static final String IS_HTTP_SERVICE_FAILURE = "IsHttpServiceFailure";
    public static final String SSP_CONFIG_GENERATION_FAILURE = "SSP Config Generation Failure";
    public static final String SSP_STANDBY_CONFIG_GENERATION_FAILURE = "Failed to apply SSP config on standby";
    public static final String DEFAULT_FILE_STREAM_TIMEOUT_KEY = "file-stream-timeout";
    public static final int DEFAULT_FILE_STREAM_TIMEOUT_VALUE = 300;
	public static final String TEMP_ROLLBACK_DIR = Util.relocate("/var/cisco/deploy/tmp/rollback");
	public static final String CLUSTER_FILE_COPY_STATUS = "ClusterFileCopyStatus";
    public static final String CLUSTER_FILE_COPY_NODE_COUNT = "ClusterFileCopyNodeCount";
    public static final String CLUSTER_FILE_COPY_FILENAME = "ClusterFileCopyFileName";
    public static final String CLUSTER_FILE_COPY_FAILURE_NODES = "ClusterFileCopyFailureNodes";
	public static final String DELTA_FILE_LOCATION = "/mnt/disk0/cd-delta/";
	public static final String DELTA_FILE = "DeltaFile_";
	public static final String SLAVE_HEARTBEAT_WAIT_TIME = "slave.heartbeat.wait.time";
	public static final String SLAVE_HEARTBEAT_POLL_COUNT = "slave.heartbeat.poll.count";
	public static final String CLUSTER_HOLD_TIMEOUT = "cluster.hold.timeout";
	public static final String APP_SYNC_TIMEOUT = "appsync.timeout";
	
	public static final String VALIDATION_INTERCEPTOR_CLASS_PROPERTY = "validation.interceptor.class";
	/**
	 * Fully qualified class name held as a string, so the compiler does not check it. Moving or
	 * renaming that class breaks this default without a build error.
	 */
	public static final String DEFAULT_VALIDATION_INTERCEPTOR_CLASS = "com.cisco.ngfw.configdispatcher.validator.DefaultHANodesValidator";
	
    static public String BASE_STORE_PATH = "/var/cisco/ngfwManager/store";
	/**
	 * BASE_PATH is not final and is read once at class load by the four paths below.
	 * CHANNEL_PROPERTIES and NGFW_MGR_PROPERTIES use it as is, while the other two pass the joined
	 * path through Util.relocate. For example, CHANNEL_PROPERTIES is
	 * /var/cisco/ngfwManager/channelStrings.properties.
	 */
	static public String BASE_PATH = "/var/cisco/ngfwManager";
	public static String CHANNEL_PROPERTIES = BASE_PATH + "/channelStrings.properties";
	public static String NGFW_MGR_PROPERTIES = BASE_PATH + "/ngfw-manager.properties";
	public static String WORKFLOW_CONFIG_FILE = Util.relocate(BASE_PATH + "/phase-configuration.xml");
	public static String SLAVE_AUTO_REJOIN_FILE = Util.relocate(BASE_PATH + "/NODE_AUTO_REJOIN_STATE");
    static public final String DEV_ERROR_PROPERTY_FILE = Util.relocate("/var/sf/htdocs/localization/en_US/messages/htdocs/device_err.properties");

    public static final String SSP_DEPLY_FAILED_ERROR_MSG = "Ssp App config Apply failed";
    public static final String CLUSTER_FILE_COPY_ERROR_MSG = "Cluster file copy failed ";
	/**
	 * Both verify commands stop at the disk0:/csm/ directory with a trailing slash.
	 * FAILOVER_EXEC_MATE_VERIFY is also a parserMap key, and that entry matches only this exact
	 * string.
	 */
	public static final String FAILOVER_EXEC_MATE_VERIFY = "failover exec mate verify /md5 disk0:/csm/";
	public static final String CLUSTER_EXEC_VERIFY = "cluster exec verify /md5 disk0:/csm/";
	public static final String DEPLOY_PREFIX_TEMP = Util.relocate("/var/cisco/deploy/temp/");
    public static final String PHASE = "PHASE";
	public static final String PREPARE_PHASE = "PREPARE";
	public static final String SIGNAL_PHASE = "SIGNAL";
    /**
     * Unlike PREPARE_PHASE and SIGNAL_PHASE, this value carries a leading and trailing space, so
     * it does not equal the bare word FINALIZE in comparisons.
     */
    public static final String FINALIZE = " FINALIZE ";
	public static final String RSYNC_MODULE_FTD_HA = "ftdha";
	public static final int RSYNC_ENABLED = 0;
    public static final String RSYNC_BASED_FILE_TRANSFER_ENABLED = "replicate_policy_bundle_using_rsync";

	/**
	 * Filled once in the static initializer below with exactly two entries, keyed PRIMARY and
	 * SECONDARY, each mapped to a different peer address. The reference is final but the map
	 * contents are not. A lookup with any other key, such as a lower-case role, returns null.
	 */
	public static final Map<String, String> MY_ROLE_TO_RSYNC_PEER_IP_MAP = new HashMap<>();
	public static final String RSYNC_BUNDLE_DESTINATION_PATH = "/tmp/";
    public final static String RSYNC_CONNECTION_TIMEOUT="rsync_connection_timeout";
    public final static String RSYNC_IDLE_TIMEOUT="rsync_idle_timeout";
    public final static String LINA_COMMIT_SLEEP_TIME="lina_commit_sleep_time";
	public static final String RSYNC_FILE_TRANSFER_RETRY_COUNT = "rsync_file_transfer_retry_count";
	public static final String RSYNC_FILE_TRANSFER_TIMEOUT = "rsync_file_transfer_timeout";
	public static final String RSYNC_FILE_TRANSFER_WAIT_TIME = "rsync_file_transfer_wait_time";
    public static final String RSYNC_TRANSFER_BANDWIDTH_RATE = "rsync_transfer_bandwidth_rate";
	public static final String CCL_IP_PREFIX = "169.253.";

	/**
	 * Boxed Integer. 300 lies outside the -128 to 127 range that Integer.valueOf caches by
	 * default, so comparing two such values with == can be false even when they are equal; use
	 * equals or unbox to int.
	 */
	public static final Integer DEFAULT_CMD_TIMEOUT = 300;
	public static final String ENABLE_NICE = "enable_nice";
	public static final String NICE_INCREMENT_COMMAND = "sudo nice -n ";
	public static final String NICE_INCREMENT_VALUE = "nice_increment_value";
	/**
	 * Not final and mutable, keyed by exact command text. A get with any other spelling, such as
	 * sh for show or an extra space, returns null.
	 */
	public static Map<String, ShowParser> parserMap = new HashMap<>();

	public final static String SHOW_TIMEOUT = "SHOW_TIMEOUT";
	public final static Integer DEFAULT_SHOW_CMD_TIMEOUT = 300;

	public static final String SHOW_FAILOVER = "show failover";
	public static final String SHOW_CLUSTER_INFO = "show cluster info";
	public static final String SHOW_FIREWALL = "show firewall";
	public static final String SHOW_RUN_MONITORED_INTF = "show running-config all monitor-interface";
	/**
	 * The include filter keeps only output lines matching ^Interface, that is, lines starting with
	 * Interface. ShowIpAddrParser is registered for this exact filtered command.
	 */
	public static final String SHOW_INTERFACE_FILTERED = "show interface | include ^Interface";
	
	public static final String SHOW_COMMANDS_RESPONSE_MAP = "SHOW_COMMANDS_RESPONSE_MAP";
	public static final String APP_FAILURE_DETAILS = "APP_FAILURE_DETAILS";
	public static final String LINA_CONFIG_APPLIED = "LINA_CONFIG_APPLIED";
	public static final String LINA_CONFIG_COMMITTED = "LINA_CONFIG_COMMITTED";
	public static final String SUCCESS = "success";
	public static final String ERROR = "error";
	public static final String LINA_FILE_COPY_FAILED = "LINA_FILE_COPY_FAILED";
	public static final String LINA_CONFIG_APPLY_FAILED = "LINA_CONFIG_APPLY_FAILED";
	public static final String LINA_CONFIG_APPLY_PENDING = "LINA_CONFIG_APPLY_PENDING";
	public static final String LINA_HA_PRIMARY_SUCCESS = "LINA_HA_PRIMARY_SUCCESS";
	public static final String LINA_HA_SECONDARY_SUCCESS = "LINA_HA_SECONDARY_SUCCESS";
	public static final String CONFIG_XML = "CONFIG_XML";
	public static final String NODE_SERIAL_NUMBER = "NODE_SERIAL_NUMBER";
	public static final String LINA_CLUSTER_NAME = "LINA_CLUSTER_NAME";


	static {
		// @formatter:on
		MY_ROLE_TO_RSYNC_PEER_IP_MAP.put("PRIMARY", "169.252.0.2");
		// The static block runs once during class initialization, after the fields above it are
		// set and before CLUSTER_STATE_MASTER and the fields after it are assigned.
		MY_ROLE_TO_RSYNC_PEER_IP_MAP.put("SECONDARY", "169.252.0.1");
		// Eight command-to-parser entries, each holding a single parser object that every lookup
		// of that key returns. The key for AnyConnectPackagesParser is FAILOVER_EXEC_MATE_VERIFY,
		// a verify command rather than a show command.
		parserMap.put(SHOW_FAILOVER, new ShowFailoverParser());
		parserMap.put(SHOW_CLUSTER_INFO, new ShowClusterInfoParser());
        parserMap.put(SHOW_CHECKSUM, new ShowChecksumParser());
        parserMap.put(SHOW_CHASSIS_DETAIL, new ShowChassisDetailParser());
        parserMap.put(FAILOVER_EXEC_MATE_VERIFY, new AnyConnectPackagesParser());
        parserMap.put(SHOW_FIREWALL, new ShowFirewallParser());
        parserMap.put(SHOW_RUN_MONITORED_INTF, new ShowRunMonitorIntfParser());
        parserMap.put(SHOW_INTERFACE_FILTERED, new ShowIpAddrParser());
	}

	/**
	 * Boxed like DEFAULT_CMD_TIMEOUT. 1 falls inside the default Integer cache, but equals is
	 * still the reliable comparison.
	 */
	public static final Integer CLUSTER_STATE_MASTER = 1;
	public static final String WRITE_MEM = "write memory";
	public static final String CLUSTER_ENABLE = "cluster enable";
	public static final int TIMEOUT_STATUS = 50;
	/**
	 * Evaluates to <status>50</status>. TIMEOUT_STATUS is a constant, so the whole string is a
	 * compile-time constant, and changing TIMEOUT_STATUS needs classes that read TIMEOUT_STR
	 * recompiled.
	 */
	public static final String TIMEOUT_STR = "<status>" + TIMEOUT_STATUS + "</status>";
	public static final String TRUE = "true";
    public static final String FALSE = "false";
	public static final String CONTINUE = "continue";
    public static final String LINA_CONFIGURATION_REQ_MESSAGE = "CONFIG_XML_REQUEST";
    public static final String MERGE = "merge";
	public static final String CLEAR_CONFIG_ALL = "clear configure all";
	public static final String CLEAR_CONFIG_SNMP_SERVER = "clear configure snmp-server";
	public static final String CLEAR_CONFIG_SERVICE_POLICY = "clear config service-policy";
	public static final String CLEAR_CONFIG_POLICY_MAP = "clear config policy-map";
	public static final String CLEAR_CONFIG_CLASS_MAP = "clear config class-map";
	public static final String CLEAR_CONFIG_INTERFACE = "clear configure interface";
	public static final String CLEAR_CONFIG_FAILOVER = "clear configure failover";
	public static final String NO_CLUSTER_MEMBER_LIMIT = "no cluster-member-limit";
	public static final String CLUSTER_GROUP_PREFIX = "cluster group ";
    public static final String COPY_STARTUP_CONFIG_TO_RUNNING_CONFIG = "copy /noconfirm startup-config running-config";
	public static final String HA_REPLACE = "ha-replace";
    public static final String APP_CONFIG_SIGNAL_ROLLBACK = "APP_CONFIG_SIGNAL_ROLLBACK";
    public static final String ROLLBACK_REQUIRED = "ROLLBACK_REQUIRED";

	//ESS
	public static final String DC_MASTER_NODE_ID = "DC_MASTER_NODE_ID";
	/**
	 * Key names for entries in a shared data context. The string itself is the key, so two
	 * constants with equal text would address the same entry.
	 */
	public static final String DC_MASTER_CCL_IP = "DC_MASTER_CCL_IP";
	public static final String DC_MASTER_DEVICE_VERSION = "DC_MASTER_DEVICE_VERSION";

	public static final String DC_SYNC_IN_PROGRESS_NODE_ID = "DC_SYNC_IN_PROGRESS_NODE_ID";
	public static final String DC_PEER_NODE_ID = "DC_PEER_NODE_ID";
	public static final String DC_APP_SYNC_TIMEOUT = "DC_APP_SYNC_TIMEOUT";
	public static final String DC_APP_CONF_APPLY_RESPONSE_STATUS = "DC_APP_CONF_APPLY_RESPONSE_STATUS";
	public static final String DC_APP_CONF_FAILURE_MSG = "DC_APP_CONF_FAILURE_MSG";
	public static final String DC_INTER_NODE_MSG_ID = "DC_INTER_NODE_MSG_ID";

	//NLP new
	public final static String DC_CCL_TAP_NLP_IP = "DC_CCL_TAP_NLP_IP";
	/**
	 * public data context variables to be sent on AppConfApplyResponse
	 */
	public static final String DC_CLUSTERING_MESSAGE_TYPE = "DC_CLUSTERING_MESSAGE_TYPE";
	public static final String DC_CLUSTERING_MESSAGE_STATUS = "DC_CLUSTERING_MESSAGE_STATUS";
	public static final String DC_CLUSTERING_FAILURE_REASON = "DC_CLUSTERING_FAILURE_REASON";
	public static final String DC_DEPLOYMENT_STATUS_SENT = "DC_DEPLOYMENT_STATUS_SENT";
	public static final String DC_CONFIG_XML_RESPONSE_CONTENT = "DC_CONFIG_XML_RESPONSE_CONTENT";
	public static final String DC_SEND_TELEMETRY_DATA_IN_APPLY_RESP = "DC_SEND_TELEMETRY_DATA_IN_APPLY_RESP";
	public static final String DC_SKIP_APP_SYNC = "DC_SKIP_APP_SYNC";
    public static final String DC_GOVT_MODE_APPLIED = "DC_GOVT_MODE_APPLIED";
	public static final String DC_IS_BREAK_RSYNC_INCOMPATIBLE ="DC_IS_BREAK_RSYNC_INCOMPATIBLE";
	public static final String DC_LINA_ARCHIVE_PATH = "DC_LINA_ARCHIVE_PATH";
	public static final String DC_CLUSTER_FILE_COPY_REQ_FILE_NAME = "DC_CLUSTER_FILE_COPY_REQ_FILE_NAME";
	public static final String DC_LINA_FILE_COPY_FAILED_DURING_BREAK = "DC_LINA_FILE_COPY_FAILED_DURING_BREAK";
	public static final String DC_STANDBY_DOSENT_SUPPORT_RSYNC_DURING_BREAK = "DC_STANDBY_DOSENT_SUPPORT_RSYNC_DURING_BREAK";
	/*End Clustering messages*/

	public static final String DC_AppConfApplyRequestInterNodeMsgId = "DC_AppConfApplyRequestInterNodeMsgId";
    /**
     * Unlike the other DC_ keys, these keep mixed-case text, so lookups must use that exact case
     * rather than an all-caps form.
     */
    public static final String DC_ClusterSspDeployResponseStatus = "DC_ClusterSspDeployResponseStatus";
	public static final String DC_ClusterSspDeployFailureMsg = "DC_ClusterSspDeployFailureMsg";

	/** Rollback */
	public static final String ROLLBACK_INITIATED = "ROLLBACK_INITIATED";
	public static final String ROLLBACK_MESSAGE = "ROLLBACK_MESSAGE";

	/** Cluster App Sync Done */
	public static final String PEER_ALIVE = "PEER_ALIVE";
	public static final String FAILURE_REASON = "FAILURE_REASON";
	public static final String CLUSTER_APP_SYNC_DONE_SENT = "CLUSTER_APP_SYNC_DONE_SENT";

	public static final String IS_ROLLBACK_REQUIRED = "IS_ROLLBACK_REQUIRED";
	public static final String VALIDATION_FAILED_PREFIX = "Validation failed: ";

	public static final String MANUAL_ROLLBACK_LOCK_FILE = Util.relocate("/etc/sf/policy_rollback.lock");


	/*Messages used to retain the rollback status for future status query*/
	public static final String POLICY_ROLLBACK_STATUS_FILE = Util.relocate("/var/log/POLICY_ROLLBACK_STATUS");

    public static final String POLICY_ROLLBACK_START_TIMESTAMP = "POLICY_ROLLBACK_START_TIMESTAMP";
    public static final String POLICY_ROLLBACK_END_TIMESTAMP = "POLICY_ROLLBACK_END_TIMESTAMP";

	public static final String NGFW_MANAGER_RESTARTED = "NGFW_MANAGER_RESTARTED";
	public static final String NGFW_MANAGER_RESTARTED_DURING_LINA_SYNC = "NGFW_MANAGER_RESTARTED_DURING_LINA_SYNC";

    public static final String TRANSACTION_ID = "TRANSACTION_ID";
    public static final String TIMESTAMP = "TIMESTAMP";
    public static final String PARTIAL_SUCCESS = "PARTIAL_SUCCESS";

	public static final String INFO_JSON = "info.json";

	/**
	 * Joins DEPLOY_PREFIX and info.json with no separator, so it relies on the relocated prefix
	 * ending in a slash, as its literal does. The value is fixed at class load.
	 */
	public static final String POLICY_ROLLBACK_INFO_FILE_PATH = DEPLOY_PREFIX + INFO_JSON;

	public static final String POLICY_ROLLBACK_TRANSACTION_ID_FROM_INFO_FILE = "POLICY_ROLLBACK_TRANSACTION_ID_FROM_INFO_FILE";

	public static final String NO_MANUAL_ROLLBACK_BUNDLE_CREATION_FILE = Util.relocate("/var/cisco/ngfwManager/store/.noManualRollbackBundleCreation");

	/**
	 * Phase class names held as strings and unchecked by the compiler, like
	 * DEFAULT_VALIDATION_INTERCEPTOR_CLASS.
	 */
	public static final String STANDBY_FINALIZE_PHASE = "com.cisco.ngfw.cd.phases.StandbyFinalize";
    public static final String ACTIVE_FINALIZE_PHASE = "com.cisco.ngfw.cd.phases.ActiveFinalize";
	public static final String FINALIZE_PHASE = "com.cisco.ngfw.cd.phases.Finalize";

	public static final String REDUNDANT_EVENT_REASON = "Not Applicable:Check peer event for reason";

	/**
	 * On a Unix file system, Paths.get drops the trailing slash, so this Path prints as
	 * /mnt/disk0, while string fields such as CLUSTER_PKG_ARCHIVE_PATH keep it. Use resolve to add
	 * a file name rather than string concatenation.
	 */
	public static final Path LINA_FLASH_LOCATION = Paths.get("/mnt/disk0/");
	public static final String NODE_REJOIN_RETRY_WAIT_TIME = "slave_node_rejoin_retry_wait_time";
	public static final String NODE_REJOIN_RETRY_COUNT = "slave_node_rejoin_retry_count";
    public static final String SESSION_ID = "SESSION_ID";
	public static final String SESSION_ID_FEATURE = "sessionIdFeature";
	public static final String SESSION_MISMATCH = "SESSION_MISMATCH";
}
