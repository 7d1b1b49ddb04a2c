/*
 * Emulates the Lina side of the messaging link so that the dispatcher (CD) can be tested without a
 * device. setupServer opens the channels and builds a fresh LinaRunningConfig.
 * registerHandlersForIncomingMessages then routes each incoming show, config, clustering and
 * interface request to a handler that replies with fixed XML or with text built from the running
 * configuration, openssl, a directory bind or a reachability probe. Config requests are expanded
 * and applied to the running configuration, which later show requests can be answered from.
 * Clustering requests drive a scripted config sequence through a ClusterCdEmulator built at
 * registration. Public flags, read on each message and some cleared after one use, choose success
 * or failure replies.
 */
package com.cisco.ngfw.configdispatcher;

import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messageinterface.CommunicationHandler;
import com.cisco.ngfw.messageinterface.Endpoint;
import com.cisco.ngfw.messageinterface.MsgHandler;
import com.cisco.ngfw.messagelayer.MsgLayer;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * A Lina emulator. Active LinaNode communicates with this emulator, through
 * messaging. This emulator sends previously recorded show XML and config XML
 * responses.
 */

public class LinaEmulator implements MsgHandler {

    private static final Logger logger = Logger.getLogger(LinaEmulator.class);
    /** A cli of a show or config XML request: its attributes and its command. */
    static final Pattern CLI_PATTERN = Pattern.compile("<cli([^>]*)>(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</cli>", Pattern.DOTALL);
    /**
     * Matches one whole trimmed command that copies a flash file into the running configuration,
     * with or without the "system:" prefix; group 1 is the file name. For example "copy /noconfirm
     * disk0:/r.cfg system:running-config" gives "/r.cfg". Because appliedConfiguration uses
     * matches(), any extra text before or after makes the command pass through unchanged.
     */
    private static final Pattern COPY_TO_RUNNING_CONFIG_PATTERN = Pattern.compile("copy /noconfirm disk0:(\\S+) (?:system:)?running-config");
    /**
     * Flash root on the machine. flashFile appends the name right after it with no separator, so
     * "disk0:/r.cfg" resolves to "/mnt/disk0/r.cfg".
     */
    static final String FLASH = "/mnt/disk0";

    /**
     * Fixed show-data replies: one cli element per command of the request, with ids counted from 0
     * in request order. In these, the third cli holds only the word Checksum, whereas
     * getDeploymentInfoResponseFromLina puts a checksum line there.
     */
    public static final String RESPONSE_XML_FOR_SINGLE_MANAGED_MODE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n<show-data action=\"merge\" errors=\"continue\"> \n<cli id=\"0\" type=\"info\">Failover Off  \nFailover unit Secondary \nFailover LAN Interface: not Configured \nReconnect timeout 0:00:00 \nUnit Poll frequency 1 seconds, holdtime 15 seconds \nInterface Poll frequency 5 seconds, holdtime 25 seconds \nInterface Policy 1 \nMonitored Interfaces 3 of 216 maximum \nMAC Address Move Notification Interval not set \n</cli>\n<cli id=\"1\" type=\"info\">Clustering is not configured\n</cli>\n<cli id=\"2\" type=\"info\">Checksum\n</cli>\n</show-data> ";
    public static final String RESPONSE_XML_FOR_SHOW_CHECKSUM = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n<show-data action=\"merge\" errors=\"continue\" > \n<cli id=\"0\" type=\"info\">  Cryptochecksum: cf93d980 95a02fe2 74f6249b 4e6c2912\r\n</cli> \n</show-data>";
    public static final String RESPONSE_XML_FOR_SHOW_STARTUP_CHECKSUM = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n<show-data action=\"merge\" errors=\"continue\" > \n<cli id=\"0\" type=\"info\">  Cryptochecksum: cf93d980 95a02fe2 74f6249b 4e6c2912\r\n</cli>\n\n<cli id=\"1\" type=\"info\">  Cryptochecksum: cf93d980 43a02fe2 74f6249b 4e6c2919\r\n</cli>\n</show-data>";
    public static final String RESPONSE_XML_FOR_SHOW_STARTUP_CHECKSUM_WITH_EQUAL_CHECKSUM = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n<show-data action=\"merge\" errors=\"continue\" > \n<cli id=\"0\" type=\"info\">  Cryptochecksum: cf93d980 43a02fe2 74f6249b 4e6c2929\r\n</cli>\n\n<cli id=\"1\" type=\"info\">  Cryptochecksum: cf93d980 43a02fe2 74f6249b 4e6c2929\r\n</cli>\n</show-data>";
    /**
     * Error-list reply with code 2. handleApplyConfigMessages sends the same text when
     * wantLinaConfigSuccess is false.
     */
    public static final String TIMEOUT_ERROR_RESPONSE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ErrorList >\n  <Error code=\"2\" severity=\"error\">\n    <Description> Server did not receive a response from the handler </Description>\n  </Error>\n</ErrorList>";
    public static final String WRITE_MEM_RESPONSE = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\r\n<!DOCTYPE ErrorList SYSTEM \"urn:com-cisco-nm-callhome:ErrorList\">\r\n<ErrorList>\r\n<config-failure>\r\n<error-info id=\"0\" type=\"info\">Building configuration...\r\nCryptochecksum: 04d50b28 061e96a1 e456f89d 52134c6c\r\n\r\n9917 bytes copied in 0.120 secs\r\n[OK]\r\n</error-info>\r\n</config-failure>\r\n</ErrorList>";
    public static final String NODE_EXPULSION_RESPONSE = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\r\n<!DOCTYPE ErrorList SYSTEM \"urn:com-cisco-nm-callhome:ErrorList\">\r\n<ErrorList>\r\n<config-failure>\r\n<error-info id=\"0\" type=\"info\">All Configs successfully applied\r\n</error-info>\r\n</config-failure>\r\n</ErrorList>";
    /**
     * Cluster view from the master. The _WITH_UPDATED_VALUE variant below swaps the master and one
     * slave, and the role-switch flag selects the same swapped text in
     * getDeploymentInfoResponseFromLina.
     */
    public static final String RESPONSE_XML_FOR_CLUSTER_MASTER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \r\n<show-data config-action=\"merge\" errors=\"continue\"> \r\n<cli id=\"0\" type=\"info\">Failover  Off \r\nFailover unit Secondary \r\nFailover LAN Interface: not Configured \r\nReconnect timeout 0:00:00 \r\nUnit Poll frequency 1 seconds, holdtime 15 seconds \r\nInterface Poll frequency 5 seconds, holdtime 25 seconds \r\nInterface Policy 1 \r\nMonitored Interfaces 3 of 216 maximum \r\nMAC Address Move Notification Interval not set \r\n</cli>\r\n<cli id=\"1\" type=\"info\">Cluster stbu: On\r\nInterface mode: spanned\r\nThis is \"C\" in state MASTER\r\nID : 0\r\nVersion: 100.8(0.52)\r\nSerial No.: P3000000025\r\nCCL IP : 10.0.0.3\r\nCCL MAC : 000b.fcf8.c192\r\nLast join : 17:08:59 UTC Sep 26 2011\r\nLast leave: N/A\r\nOther members in the cluster:\r\nUnit \"D\" in state SLAVE\r\nID : 1\r\nVersion : 100.8(0.52)\r\nSerial No.: P3000000001\r\nCCL IP : 10.0.0.4\r\nCCL MAC : 000b.fcf8.c162\r\nLast join : 19:13:11 UTC Sep 23 2011\r\nLast leave: N/A\r\nUnit \"A\" in state SLAVE\r\nID : 2\r\nVersion : 100.8(0.52)\r\nSerial No.: JAB0815R0JY\r\nCCL IP : 10.0.0.1\r\nCCL MAC : 000f.f775.541e\r\nLast join : 19:13:20 UTC Sep 23 2011\r\nLast leave:N/A\r\n</cli>\r\n<cli id=\"2\" type=\"info\">Checksum\r\n</cli>\r\n</show-data>";
    public static final String RESPONSE_XML_FOR_CLUSTER_MASTER_WITH_UPDATED_VALUE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \r\n<show-data config-action=\"merge\" errors=\"continue\"> \r\n<cli id=\"0\" type=\"info\">Failover  Off \r\nFailover unit Secondary \r\nFailover LAN Interface: not Configured \r\nReconnect timeout 0:00:00 \r\nUnit Poll frequency 1 seconds, holdtime 15 seconds \r\nInterface Poll frequency 5 seconds, holdtime 25 seconds \r\nInterface Policy 1 \r\nMonitored Interfaces 3 of 216 maximum \r\nMAC Address Move Notification Interval not set \r\n</cli>\r\n<cli id=\"1\" type=\"info\">Cluster stbu: On\r\nInterface mode: spanned\r\nThis is \"D\" in state MASTER\r\nID : 1\r\nVersion: 100.8(0.52)\r\nSerial No.: P3000000001\r\nCCL IP : 10.0.0.4\r\nCCL MAC : 000b.fcf8.c192\r\nLast join : 17:08:59 UTC Sep 26 2011\r\nLast leave: N/A\r\nOther members in the cluster:\r\nUnit \"C\" in state SLAVE\r\nID : 0\r\nVersion : 100.8(0.52)\r\nSerial No.: P3000000025\r\nCCL IP : 10.0.0.3\r\nCCL MAC : 000b.fcf8.c162\r\nLast join : 19:13:11 UTC Sep 23 2011\r\nLast leave: N/A\r\nUnit \"A\" in state SLAVE\r\nID : 2\r\nVersion : 100.8(0.52)\r\nSerial No.: JAB0815R0JY\r\nCCL IP : 10.0.0.1\r\nCCL MAC : 000f.f775.541e\r\nLast join : 19:13:20 UTC Sep 23 2011\r\nLast leave:N/A\r\n</cli>\r\n<cli id=\"2\" type=\"info\">Checksum\r\n</cli>\r\n</show-data>";
    public static final String RESPONSE_XML_FOR_CLUSTER_SLAVE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n<show-data config-action=\"merge\" errors=\"continue\"> \n<cli id=\"0\" type=\"info\">Failover Off \nFailover unit Secondary \nFailover LAN Interface: not Configured \nReconnect timeout 0:00:00 \nUnit Poll frequency 1 seconds, holdtime 15 seconds \nInterface Poll frequency 5 seconds, holdtime 25 seconds \nInterface Policy 1 \nMonitored Interfaces 3 of 216 maximum \nMAC Address Move Notification Interval not set \n</cli>\n<cli id=\"1\" type=\"info\">Cluster stbu: On\r\n  Interface mode: spanned\r\n This is \"C\" in state SLAVE\r\nID : 0\r\nVersion : 100.8(0.52)\r\nSerial No.: P3000000025\r\nCCL IP : 10.0.0.3\r\nCCL MAC : 000b.fcf8.c192\r\nLast join : 17:08:59 UTC Sep 26 2011\r\nLast leave: N/A\r\nOther members in the cluster:\r\nUnit \"D\" in state SLAVE\r\nID : 1\r\nVersion : 100.8(0.52)\r\nSerial No.: P3000000001\r\nCCL IP : 10.0.0.4\r\nCCL MAC : 000b.fcf8.c162\r\nLast join : 19:13:11 UTC Sep 23 2011\r\nLast leave: N/A\r\nUnit \"A\" in state MASTER\r\nID : 2\r\nVersion : 100.8(0.52)\r\nSerial No.: JAB0815R0JY\r\nCCL IP : 10.0.0.1\r\nCCL MAC : 000f.f775.541e\r\nLast join : 19:13:20 UTC Sep 23 2011\r\nLast leave: N/A\n</cli>\n<cli id=\"2\" type=\"info\">Checksum\n</cli>\n</show-data> ";
    /**
     * Failover views for a primary that is active, a secondary that is standby, and a secondary
     * that has taken the active role. The last is the one used for mode HA_SECONDARY_AS_ACTIVE.
     */
    public static final String RESPONSE_XML_FOR_HA_PRIMARY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n<show-data config-action=\"merge\" errors=\"continue\"> \n<cli id=\"0\" type=\"info\">Failover On \nFailover unit Primary \nFailover LAN Interface: not Configured \nReconnect timeout 0:00:00 \nUnit Poll frequency 1 seconds, holdtime 15 seconds \nInterface Poll frequency 5 seconds, holdtime 25 seconds \nInterface Policy 1 \nMonitored Interfaces 3 of 216 maximum \nMAC Address Move Notification Interval not set \nVersion: Ours 100.15(17)15, Mate 100.15(17)15\nSerial Number: Ours FCH1725J48U, Mate FCH1849743K\nThis host: Primary - Active \r\nActive time: 13434 (sec)\r\nslot 0: ASA5520 hw/sw rev (1.0/7.1(0)10) status (Up Sys)\r\nInterface inside (10.130.9.3): Normal\r\nInterface outside (10.132.9.3): Normal \r\nslot 1: ASA-SSM-20 hw/sw rev (1.0/CSC-SSM 5.0 (Build#1176)) status (Up/Up)\r\nLogging port IP: 10.0.0.3/24\r\nCSC-SSM, 5.0 (Build#1176)\r\nOther host: Secondary - Standby Ready \r\nActive time: 0 (sec)\r\nslot 0: ASA5520 hw/sw rev (1.0/7.1(0)10) status (Up Sys)\r\nInterface inside (10.130.9.4): Normal \r\nInterface outside (10.132.9.4): Normal \r\nslot 1: ASA-SSM-20 hw/sw rev (1.0/CSC-SSM 5.0 (Build#1176)) status (Up/Up)\r\nLogging port IP: 10.0.0.4/24\r\nCSC-SSM, 5.0 (Build#1176)</cli>\n<cli id=\"1\" type=\"info\">Clustering is not configured\n</cli>\n<cli id=\"2\" type=\"info\">Checksum\n</cli>\n</show-data> ";
    public static final String RESPONSE_XML_FOR_HA_SECONDARY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n<show-data config-action=\"merge\" errors=\"continue\"> \n<cli id=\"0\" type=\"info\">Failover On \nFailover unit Secondary \nFailover LAN Interface: not Configured \nReconnect timeout 0:00:00 \nUnit Poll frequency 1 seconds, holdtime 15 seconds \nInterface Poll frequency 5 seconds, holdtime 25 seconds \nInterface Policy 1 \nMonitored Interfaces 3 of 216 maximum \nMAC Address Move Notification Interval not set \nVersion: Ours 100.15(17)15, Mate 100.15(17)15\nSerial Number: Ours FCH1849743K, Mate FCH1725J48U\nThis host: Secondary - Standby \r\nActive time: 13434 (sec)\r\nslot 0: ASA5520 hw/sw rev (1.0/7.1(0)10) status (Up Sys)\r\nInterface inside (10.130.9.3): Normal\r\nInterface outside (10.132.9.3): Normal \r\nslot 1: ASA-SSM-20 hw/sw rev (1.0/CSC-SSM 5.0 (Build#1176)) status (Up/Up)\r\nLogging port IP: 10.0.0.3/24\r\nCSC-SSM, 5.0 (Build#1176)\r\nOther host: Primary - Active Ready \r\nActive time: 0 (sec)\r\nslot 0: ASA5520 hw/sw rev (1.0/7.1(0)10) status (Up Sys)\r\nInterface inside (10.130.9.4): Normal \r\nInterface outside (10.132.9.4): Normal \r\nslot 1: ASA-SSM-20 hw/sw rev (1.0/CSC-SSM 5.0 (Build#1176)) status (Up/Up)\r\nLogging port IP: 10.0.0.4/24\r\nCSC-SSM, 5.0 (Build#1176)</cli>\n<cli id=\"1\" type=\"info\">Clustering is not configured\n</cli>\n<cli id=\"2\" type=\"info\">Checksum\n</cli>\n</show-data> ";
    public static final String RESPONSE_XML_FOR_HA_SECONDARY_AS_ACTIVE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n<show-data config-action=\"merge\" errors=\"continue\"> \n<cli id=\"0\" type=\"info\">Failover On \nFailover unit Secondary \nFailover LAN Interface: not Configured \nReconnect timeout 0:00:00 \nUnit Poll frequency 1 seconds, holdtime 15 seconds \nInterface Poll frequency 5 seconds, holdtime 25 seconds \nInterface Policy 1 \nMonitored Interfaces 3 of 216 maximum \nMAC Address Move Notification Interval not set \nVersion: Ours 100.15(17)15, Mate 100.15(17)15\nSerial Number: Ours FCH1849743K, Mate FCH1725J48U\nThis host: Secondary - Active \r\nActive time: 13434 (sec)\r\nslot 0: ASA5520 hw/sw rev (1.0/7.1(0)10) status (Up Sys)\r\nInterface inside (10.130.9.3): Normal\r\nInterface outside (10.132.9.3): Normal \r\nslot 1: ASA-SSM-20 hw/sw rev (1.0/CSC-SSM 5.0 (Build#1176)) status (Up/Up)\r\nLogging port IP: 10.0.0.3/24\r\nCSC-SSM, 5.0 (Build#1176)\r\nOther host: Primary - Standby Ready \r\nActive time: 0 (sec)\r\nslot 0: ASA5520 hw/sw rev (1.0/7.1(0)10) status (Up Sys)\r\nInterface inside (10.130.9.4): Normal \r\nInterface outside (10.132.9.4): Normal \r\nslot 1: ASA-SSM-20 hw/sw rev (1.0/CSC-SSM 5.0 (Build#1176)) status (Up/Up)\r\nLogging port IP: 10.0.0.4/24\r\nCSC-SSM, 5.0 (Build#1176)</cli>\n<cli id=\"1\" type=\"info\">Clustering is not configured\n</cli>\n<cli id=\"2\" type=\"info\">Checksum\n</cli>\n</show-data> ";
    /**
     * First cli has type "error", which is what setSendGoodInitMessage(false) makes the next
     * deployment-info show reply return.
     */
    public static final String BAD_RESPONSE_XML_FOR_SINGLE_INIT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n<show-data action=\"merge\" errors=\"continue\"> \n<cli id=\"0\" type=\"error\">ERROR:Command requires failover license\n</cli>\n<cli id=\"1\" type=\"info\">Clustering is not configured\n</cli>\n<cli id=\"2\" type=\"info\">Checksum\n</cli>\n</show-data> ";
    /**
     * Config-data reply with errors="stop". handleApplyConfigMessages sends the same text when
     * rollback success is turned off.
     */
    public static final String BAD_CONFIG_XML_RESPONSE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config-data config-action=\"merge\" errors=\"stop\">\n  <Description> All configs <-----more------> successfully applied</Description>\n</config-data>";
    /**
     * Interface data as JSON-like text inside CDATA. The delta form has one Interface entry and
     * the full table has two.
     */
    public static final String LINA_INTERFACE_DELTA_CHANGE_JSON_DATA = "<![CDATA[{ Interface : {OPCODE:x SEC_LEVEL:0 IFC_TYPE:  IFC_ID:  PHY_NAME: IFC_NAME: CP_PORT: V4_ADDR: V6_ADDR: (multiple V6 address is possible) IFC_STATE:}}]]>";
    public static final String LINA_INTERFACE_FULL_TABLE_JSON_DATA = "<![CDATA[{ Interface : {OPCODE:x SEC_LEVEL:0 IFC_TYPE:  IFC_ID:  PHY_NAME: IFC_NAME: CP_PORT: V4_ADDR: V6_ADDR: (multiple V6 address is possible) IFC_STATE:}, Interface : {OPCODE: SEC_LEVEL: IFC_TYPE: IFC_ID: PHY_NAME: IFC_NAME: CP_PORT: V4_ADDR: V6_ADDR: (multiple V6 address is possible) IFC_STATE: }    }]]>";

    /**
     * Source of ids for every message the emulator itself starts, such as heartbeats, start-config
     * and apply requests, envelopes and end notifications. incrementAndGet makes the first id "1",
     * and ids never repeat within one emulator instance.
     */
    private AtomicInteger nextMessageId = new AtomicInteger(0);

    /**
     * Count of the show messages received from Active LinaNode.
     */
    private int showMessageCount = 0;

    /**
     * Count of the configDataType messages (messages which contain CLI
     * commands to be applied) received from Active LinaNode.
     */
    private int configDataTypeMessageCount = 0;

    // State which defines if HA testing is over on secondary device
    protected volatile boolean haSecondaryTestDone = false;

    /**
     * Record the outcome of the apply, finalize and rollback responses received from CD: true only
     * when that response's status equals SUCCESS (1). volatile makes a write on the handling
     * thread visible to any thread that reads them.
     */
    public volatile boolean clusterAppConfApplyResponse = false;
    public volatile boolean clusterAppConfFinalizeResponse = false;
    public volatile boolean clusterAppConfRollbackResponse = false;
    // used for cluster testing (role switch)
    public volatile boolean linaEmulatorNeedsToSendUpdatedShowClusterInfoResponseForMaster = false;

    // used when sending clusterMessageDeliveryConfirmation as failure
    public volatile boolean LinaEmulatorNeedstoSendClusterMessageDeliveryFailure = false;

    /**
     * Acted on only in handleApplyConfigMessages, and only when the config message being handled
     * is the first one ever counted. It then queues an HA disabled event for node 0. The flag is
     * not cleared there.
     */
    public volatile boolean LinaEmulatorNeedstoSendHADisabledEvent = false;
    /**
     * Same rule as the disabled event above, but queues an HA standby event for node 0 instead.
     */
    public volatile boolean linaEmulatorNeedstoSendHAStandbyEventForPrimary = false;

    /**
     * When false, the deployment-info reply to a first show request is dropped, so no reply is
     * sent at all for it.
     */
    public volatile boolean linaEmulatorSendsResponseToShowXmlRequest = true;

    // used for sending app conf apply request twice to a slave node (negative
    // test scenario)
    public volatile boolean wantToSendAppConfigApplyRequestTwiceToASlave = false;

    // Path of the app config archive sent in app conf requests.
    private String APPCONFIG_ZIP_FILE = "/var/tmp/clusterPkgArchive_12345";

    /**
     * Device modes 0 to 5. setupServer rejects any other value. The mode picks the deployment-info
     * reply, the checksum replies and the node count reported in delivery confirmations.
     */
    public static final int SINGLE_DEVICE_MODE = 0;
    public static final int HA_ACTIVE = 1;
    public static final int HA_STANDBY = 2;
    public static final int CLUSTER_MASTER = 3;
    public static final int CLUSTER_SLAVE = 4;
    public static final int HA_SECONDARY_AS_ACTIVE = 5;

    /**
     * The channel name that CD gave in its Cluster-Register-Request. Each new ClusterCdEmulator is
     * built with it.
     */
    protected String cdServerEndpointForPeerMessages = null;

    /**
     * Null until the first Cluster-Register-Request and replaced by a new instance on each one.
     * Every method that queues messages on it needs a registration first, because the asserts
     * guarding it only run when assertions are enabled.
     */
    protected ClusterCdEmulator clusterCdEmulator;

    /**
     * The single shared instance handed out by getLinaEmulator.
     */
    private static LinaEmulator linaEmulator = null;

    /**
     * Set only through setDeviceMode, which also resets showMessageCount.
     */
    private int deviceMode;

    /**
     * When false, the next config reply is the timeout error list, and the flag is then set back
     * to true, so only one reply fails.
     */
    private boolean wantLinaConfigSuccess = true; // used for carrying response decisions in tests
    /**
     * When false and config success is still on, the next config reply is the errors="stop"
     * config-data text, and the flag is then set back to true.
     */
    private boolean wantLinaRollbackSuccess = true; // used for carrying response decisions in tests
    /**
     * When false, the next deployment-info show reply is the failover-license error. The flag then
     * returns to true and showMessageCount to 0.
     */
    private boolean sendGoodInitMessage = true; // used for carrying response decisions in tests
    /**
     * Chooses what follows an apply response. True sends a finalize request; false sends an end of
     * sequence or a peer-failed event, and also marks the test done.
     */
    private boolean appConfigApplyStatus = true; // used for carrying response decisions in tests
    /**
     * When set, handleAppConfApplyReq sends a second, failing delayed reply after the successful
     * one. It also forces a node count of 2 in later delivery confirmations.
     */
    private boolean wantToSendAppConfigFailureResponse = false; // used for clusterAppConfApply negative responses

    /**
     * Chooses which ClusterCdEmulator overload sendDelayedResponse calls. It is false for exactly
     * one call, the failing second reply of handleAppConfApplyReq, and sendDelayedResponse puts it
     * back to true afterwards.
     */
    protected boolean isThisSuccessResponse = true; //NOSONAR (used for clusterAppConfApply negative responses

    /**
     * While true, delivery confirmations report 2 nodes whatever the mode. Only
     * handleAppConfApplyReq's failure path sets it, and only handleFinalizeResponse clears it.
     */
    protected boolean wantToExplicitlySetNodeCountAsTwoForCluster = false; //NOSONAR (used for clusterAppConfApply negative responses)

    /**
     * Used only when sendDifferentChecksums is false. It alternates the later show replies between
     * differing and equal checksums, starting with the differing pair.
     */
    private boolean isFirstStartupChecksumReq = true;

    /**
     * One-shot: the next delivery confirmation reports 1 node, and the flag is cleared there.
     */
    public boolean wantToExplicitlySetNodeCountAsOne = false;

    /**
     * Flag to say if LinaEmulator needs to send clusterHoldRequest Success
     * response.
     */
    public boolean isClusterHoldReqSuccess() {
        return clusterHoldReqSuccess;
    }

    public void setClusterHoldReqSuccess(boolean clusterHoldReqSuccess) {
        this.clusterHoldReqSuccess = clusterHoldReqSuccess;
    }

    /**
     * When false, Cluster-Hold-Response carries FAILURE (2) instead of SUCCESS (1). It is not
     * cleared after use.
     */
    private boolean clusterHoldReqSuccess = true;

    /**
     * With apply status false, makes handleAppConfApplyResponse queue an HA peer-failed event for
     * node 0 in place of End-Config-Sequence.
     */
    public void setSendNodeLeaveForActiveBeforeAppConfFinalize(boolean sendNodeLeaveForActiveBeforeAppConfFinalize) {
        this.sendNodeLeaveForActiveBeforeAppConfFinalize = sendNodeLeaveForActiveBeforeAppConfFinalize;
    }

    private boolean sendNodeLeaveForActiveBeforeAppConfFinalize = false;

    public void setSendDifferentChecksums(boolean sendDifferentChecksums) {
        this.sendDifferentChecksums = sendDifferentChecksums;
    }

    /**
     * True by default. Standby, slave and secondary-as-active modes then always answer later show
     * requests with two differing checksums.
     */
    private boolean sendDifferentChecksums = true;

    /**
     * @return Returns the commHandler instance.
     */
    public CommunicationHandler getCommHandler() {
        return commHandler;
    }

    /**
     * Created by setupServer. Every direct send and every handler registration goes through it, so
     * those need setupServer to have run.
     */
    private CommunicationHandler commHandler;

    /** The engine's running configuration, which it starts from, changes and shows. */
    private LinaRunningConfig runningConfig;

    /**
     * Lazily creates the shared instance under the class lock, so concurrent first calls still get
     * one object and every caller shares its state and flags.
     */
    public static synchronized LinaEmulator getLinaEmulator() {
        if (linaEmulator == null) {
            linaEmulator = new LinaEmulator();
        }
        return linaEmulator;
    }

    /**
     * Success response code
     */

    protected final int SUCCESS = 1;
    /**
     * Failure response code
     */
    private final int FAILURE = 2;

    public String getAppConfigZipFile() {
        return APPCONFIG_ZIP_FILE;
    }

    /**
     * Changes the archive path that later apply requests and finalize requests carry. Messages
     * already built keep the old path.
     */
    public void setAppConfigZipFile(String appConfigZipFile) {
        APPCONFIG_ZIP_FILE = appConfigZipFile;
    }

    public boolean isWantLinaConfigSuccess() {
        return wantLinaConfigSuccess;
    }

    public void setWantLinaConfigSuccess(boolean wantLinaConfigSuccess) {
        this.wantLinaConfigSuccess = wantLinaConfigSuccess;
    }

    public boolean isWantLinaRollbackSuccess() {
        return wantLinaRollbackSuccess;
    }

    public void setWantLinaRollbackSuccess(boolean wantLinaRollbackSuccess) {
        this.wantLinaRollbackSuccess = wantLinaRollbackSuccess;
    }
    
    public boolean isSendGoodInitMessage() {
        return sendGoodInitMessage;
    }

    public void setSendGoodInitMessage(boolean sendGoodInitMessage) {
        this.sendGoodInitMessage = sendGoodInitMessage;
    }

    /**
     * Stores the mode, then builds a fresh running configuration, so configuration applied by
     * earlier calls is lost. It then declares five channels: dealer clients for CLI, HA and
     * interface requests, and publishers for events and interface events. Next it maps each
     * outgoing message name to its channel and connects. It returns false, without building or
     * connecting anything, when the mode is not 0 to 5.
     */
    public boolean setupServer(int mode) {
        setDeviceMode(mode);
        runningConfig = new LinaRunningConfig();
        EndPointMapper epMapper = EndPointMapper.getEndPointMapper();

        // Checked after setDeviceMode, so a rejected mode such as 6 still stays stored and
        // showMessageCount is already reset when false is returned.
        if ((deviceMode != HA_ACTIVE) && (deviceMode != HA_STANDBY) && (deviceMode != SINGLE_DEVICE_MODE)
                && (deviceMode != CLUSTER_MASTER) && (deviceMode != CLUSTER_SLAVE) 
                && (deviceMode != HA_SECONDARY_AS_ACTIVE)) {
            logger.error("Device mode is not acceptable only 0-5 is valid");
            return false;
        }

        // The client list stays empty; every channel, dealer or publisher, is passed in the server
        // list.
        ArrayList<Endpoint> clientEndpointList = new ArrayList<>();
        ArrayList<Endpoint> serverEndpointList = new ArrayList<>();

        String serverEndpoint = epMapper.getLinaAsyncCliServerEndpoint();
        String clusteringEndpoint = epMapper.getLinaAsyncHaServerEndpoint();
        String linaEventEndpoint = epMapper.getLinaPublishServerEndpoint();
        String linaInterfaceEventEndpoint = epMapper.getLinaInterfaceEventServerEndpoint();
        String linaInterfaceReqServerEndpoint = epMapper.getLinaInterfaceReqServerEndpoint();

        // The show and config requests and their replies share this one endpoint, hence the two
        // XML reply names both map to serverEndpoint below.
        Endpoint linaShowConfigMsgEp = new Endpoint(MsgLayer.CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT,
                serverEndpoint);
        Endpoint linaClusterMsgEp = new Endpoint(MsgLayer.CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT,
                clusteringEndpoint);
        // Node state and interface events go out on publisher endpoints rather than as replies on
        // a dealer.
        Endpoint linaEventMsgEp = new Endpoint(MsgLayer.CHANNEL_PROPERTY.PUB_SUB_PUBLISHER_ENDPOINT, linaEventEndpoint);
        Endpoint linaInterfaceEventEp = new Endpoint(MsgLayer.CHANNEL_PROPERTY.PUB_SUB_PUBLISHER_ENDPOINT,
                linaInterfaceEventEndpoint);
        Endpoint linaInterfaceReqRespEp = new Endpoint(MsgLayer.CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT,
                linaInterfaceReqServerEndpoint);

        serverEndpointList.add(linaShowConfigMsgEp);
        serverEndpointList.add(linaClusterMsgEp);
        serverEndpointList.add(linaEventMsgEp);
        serverEndpointList.add(linaInterfaceEventEp);
        serverEndpointList.add(linaInterfaceReqRespEp);

        commHandler = new CommunicationHandler(clientEndpointList, serverEndpointList);

        // Keys are the names of messages this side sends, and values are the endpoint each name
        // belongs to. A name missing from the map is not tied to any channel here; for example,
        // Start-Config-Sequence and the apply and finalize requests are handed to
        // ClusterCdEmulator instead.
        HashMap<String, String> messagePatternMap = new HashMap<>();
        messagePatternMap.put("SHOW_XML_RESPONSE", serverEndpoint);
        messagePatternMap.put("CONFIG_XML_RESPONSE", serverEndpoint);

        // All cluster replies and the heartbeat share the HA endpoint.
        messagePatternMap.put("Cluster-Register-Response", clusteringEndpoint);
        messagePatternMap.put("Cluster-Register-Heartbeat", clusteringEndpoint);
        messagePatternMap.put("Cluster-Hold-Response", clusteringEndpoint);
        messagePatternMap.put("Cluster-Msg-Delivery-Confirmation", clusteringEndpoint);
        messagePatternMap.put("Cluster-Release-Response", clusteringEndpoint);
        messagePatternMap.put("Cluster-App-Sync-Done-Response", clusteringEndpoint);
        messagePatternMap.put("Cluster-File-Copy-Response", clusteringEndpoint);

        messagePatternMap.put("Cluster-App-Conf-Apply-Response", clusteringEndpoint);
        messagePatternMap.put("Cluster-App-Conf-Finalize-Response", clusteringEndpoint);
        messagePatternMap.put("Cluster-App-Conf-Rollback-Response", clusteringEndpoint);
        messagePatternMap.put("Cluster-Node-State-Event", linaEventEndpoint);


        // Interface events use the publisher endpoint, while the interface request and its
        // response use the dealer.
        messagePatternMap.put("Cd-Interface-Event", linaInterfaceEventEndpoint);
        messagePatternMap.put("Cd-Interface-Response", linaInterfaceReqServerEndpoint);
        messagePatternMap.put("Cd-Interface-Request", linaInterfaceReqServerEndpoint);

        commHandler.setMsgChannelMap(messagePatternMap);

        // Runs after setMsgChannelMap so the map is already in place when the channels open.
        commHandler.connect();
        return true;
    }

    /**
     * Frees all the resources.
     * 
     * @return true if shutdown is successful.
     */
    public boolean shutdown() {
        // The cluster emulator exists only after a registration. It is reset and its reader
        // stopped before the channels close.
        if (clusterCdEmulator != null) {
            clusterCdEmulator.reset();
            clusterCdEmulator.stopReader();
        }

        // Needs setupServer to have run, since commHandler is created there.
        return commHandler.disconnect();
    }

    /**
     * Send response with delay after receiving the request. Request message
     * received from CD is sent back with new content and link done to the
     * subscriber to respond.
     * 
     * @param request
     *            the original request message
     * @param clusteringMessage
     *            to be passed as content with response message
     * @param messageName
     *            the name of response message
     */

    public void sendDelayedResponse(MessageType request, ClusteringMessage clusteringMessage, String messageName) {
        // Builds a reply to a clustering request and hands it to ClusterCdEmulator rather than
        // sending it, which lets that emulator play the replies of the other nodes. The request's
        // content must already carry the clustering tags that handleClusteringMessages adds,
        // because it is unmarshalled again here.
        MessageType message = new MessageType();
        message.setName(messageName);
        AddressType addressType = new AddressType();
        addressType.setClientId(1);
        addressType.setNodeId(100);
        message.setFrom(addressType);
        message.setTo(request.getFrom());

        // The reply reuses the request's message id and inter-node message id so the receiver can
        // match the two. It is sent as client 1, node 100.
        ClusteringMessage requestMessage = (ClusteringMessage) JibxXMLUtility.unmarshallMessage(request.getContent(),
                ClusteringMessage.class);
        clusteringMessage.setInterNodeMsgId(requestMessage.getInterNodeMsgId());
        // The content is marshalled to a string at this point, so a caller changing
        // clusteringMessage after the call does not alter a reply already built.
        message.setContent(StringUtils.stripClusteringTags(JibxXMLUtility.marshallMessage(clusteringMessage)));
        message.setMessageId(request.getMessageId());
        // A registration must have happened first; the assert only checks this when assertions are
        // enabled.
        assert null != clusterCdEmulator;

        // On the normal path the mode and the failure flag go along, so the cluster emulator can
        // shape the other nodes' replies.
        if (isThisSuccessResponse == true) {
            clusterCdEmulator.emulateResponseFromSlaves(message, getDeviceMode(),
                    isWantToSendAppConfigFailureResponseFlagSet());

        } else {
            // Taken only for the one failing reply that handleAppConfApplyReq sends. The flag is
            // reset right after, so the next delayed reply is a normal one again.
            clusterCdEmulator.emulateResponseFromSlaves(message);

            // reset isThisSuccessResponse to true after use
            isThisSuccessResponse = true;

        }

    }

    /**
     * Sent directly on the channel, unlike sendLinaEvents, which queues the same kind of event on
     * ClusterCdEmulator.
     */
    public void sendHaEventMessageToCD(HaNodeState nodeState, int nodeId) {
        MessageType messageType = HelperUtils.getHaNodeStateEventMessage(nodeState, nodeId);
        commHandler.sendMsg(messageType);
    }

    /**
     * Sends a Lina interface change event message to CD.
     */
    public void sendLinaInterfaceEventMessageToCD() {
        logger.info("Emulating interface change event message");
        MessageType interfaceEventResponse = HelperUtils.getLinaInterfaceEventOrResponseMessage("Cd-Interface-Event");
        commHandler.sendMsg(interfaceEventResponse);
    }

    /**
     * Answers a CD query for Lina's interface data with the full Lina
     * interface table.
     */
    public boolean handleLinaInterfaceChangeQuery(MessageType message) {
        // Always returns true and sends the fixed interface response produced by HelperUtils.
        logger.info("Got LinaInterfaceQuery from CD; Send full LinaInterface table response as JsonContent");

        MessageType interfaceResponseMessage = HelperUtils
                .getLinaInterfaceEventOrResponseMessage("Cd-Interface-Response");
        // The request's message id and handle are copied so the dealer channel can route the
        // response back to the request that asked.
        interfaceResponseMessage.setMessageId(message.getMessageId());
        interfaceResponseMessage.setMsgHandle(message.getMsgHandle());

        commHandler.sendMsg(interfaceResponseMessage);

        logger.info("Sent LinaInterfaceQuery's Response to CD");

        return true;
    }

    /**
     * Wraps the content with clustering tags and unmarshals it, then fills a reply shell by
     * message name. Most requests get a delivery confirmation, and some also schedule delayed
     * replies or follow-up messages on ClusterCdEmulator. Every case that breaks reaches the
     * common tail, which marshals the reply and sends it back to the sender. An unknown name is
     * logged and gets no reply. Always returns true.
     */
    public boolean handleClusteringMessages(MessageType message) {
        // TODO return value receive is not mapping to test if test fails return value should be false and throw test failure

        StringUtils.getPrintableMessage(message, "Handling Clustering message:");
        boolean returnStatus = true;

        // The tags must be added before unmarshalling. The tagged content also stays in the
        // message, and sendDelayedResponse relies on that when it unmarshals it again.
        if (message.getContent() != null) {
            message.setContent(StringUtils.addClusteringTag(message.getContent()));
        }

        // Null when the message has no content. The cases that read a field from it therefore need
        // content to be present.
        final ClusteringMessage clusteringMessage = (null != message.getContent()) ? (ClusteringMessage) JibxXMLUtility
                .unmarshallMessage(message.getContent(), ClusteringMessage.class) : null;
        ClusteringMessage clusteringResponse = new ClusteringMessage();

        MessageType response = new MessageType();
        response.setMessageId(message.getMessageId());

        // Each case sets the reply name and status; the shared addressing and sending happen after
        // the switch.
        switch (message.getName()) {
        case "Cluster-Register-Request":
            // Registration carries CD's channel name, which the new ClusterCdEmulator needs.
            assert (clusteringMessage.getFromLinaChannelName() != null);
            response.setName("Cluster-Register-Response");
            // Tells CD where this side publishes its events.
            clusteringResponse.setEventChannel(EndPointMapper.getEndPointMapper().getLinaPublishServerEndpoint());
            clusteringResponse.setStatus(SUCCESS);

            // A new ClusterCdEmulator is built and initialised on every registration, so any
            // messages queued on an earlier one are no longer reached through this field.
            cdServerEndpointForPeerMessages = clusteringMessage.getFromLinaChannelName();
            clusterCdEmulator = new ClusterCdEmulator(cdServerEndpointForPeerMessages);
            assert null != clusterCdEmulator;
            clusterCdEmulator.init();

            // Addresses of the messages this side starts toward CD during a standby or slave
            // config sequence: client 1, from node 0 to node 123.
            AddressType source = new AddressType();
            source.setClientId(1);
            source.setNodeId(0);
            AddressType dest = new AddressType();
            dest.setClientId(1);
            dest.setNodeId(123);

            // An active or master unit sends a register heartbeat straight away, from node 1 to
            // node 0, with an empty clustering body. It goes out directly on the channel, before
            // the registration reply is sent.
            if (deviceMode == HA_ACTIVE || deviceMode == CLUSTER_MASTER) {
                MessageType registrationHearbeat = new MessageType();
                ClusteringMessage clusteringResponse1 = new ClusteringMessage();

                AddressType source1 = new AddressType();
                source1.setClientId(1);
                source1.setNodeId(1);
                AddressType dest1 = new AddressType();
                dest1.setClientId(1);
                dest1.setNodeId(0);

                registrationHearbeat.setName("Cluster-Register-Heartbeat");
                registrationHearbeat.setFrom(source1);
                registrationHearbeat.setTo(dest1);
                registrationHearbeat.setContent(StringUtils.stripClusteringTags(JibxXMLUtility
                        .marshallMessage(clusteringResponse1)));
                logger.debug(StringUtils.getPrintableMessage(registrationHearbeat, "Cluster HB sent"));
                commHandler.sendMsg(registrationHearbeat);
            }

            // Only standby and slave units start a config sequence here. Single, active, master
            // and secondary-as-active units do not.
            boolean sendAppConfigRequestOnClusterMasterRegister = (deviceMode == HA_STANDBY || deviceMode == CLUSTER_SLAVE);
            if (sendAppConfigRequestOnClusterMasterRegister) {
                // Send start-config-sequence message
                MessageType startConfigSequence = new MessageType();
                startConfigSequence.setName("Start-Config-Sequence");
                startConfigSequence.setFrom(source);
                startConfigSequence.setTo(dest);
                // The two ids come from the shared counter in order. For example, with the counter
                // at 4, Start-Config-Sequence gets "5" and the apply request gets "6".
                startConfigSequence.setMessageId(String.valueOf(nextMessageId.incrementAndGet()));

                // Now send app config apply request message
                // Send Cluster-app-conf-apply-request message
                MessageType startAppConfig = new MessageType();
                ClusteringMessage startAppConfigClusteringMessage = new ClusteringMessage();
                // Set the path name of the app conf zip file.
                startAppConfigClusteringMessage.setFilePathName(APPCONFIG_ZIP_FILE);
                // Fill in the fields of the app config apply request message
                startAppConfig.setTo(dest);
                startAppConfig.setFrom(source);
                startAppConfig.setContent(StringUtils.stripClusteringTags(JibxXMLUtility
                        .marshallMessage(startAppConfigClusteringMessage)));
                startAppConfig.setName("Cluster-App-Conf-Apply-Request");
                startAppConfig.setMessageId(String.valueOf(nextMessageId.incrementAndGet()));
                assert null != clusterCdEmulator;

                // Queue the above 2 messages for execution
                clusterCdEmulator.sendStartConfigSeqMessages(startConfigSequence, startAppConfig,
                        isWantToSendAppConfigApplyRequestTwiceToASlave());

            }
            break;
        // The status depends on the hold flag, and the request's type is echoed back in the reply.
        case "Cluster-Hold-Request":
            clusteringResponse.setStatus(isClusterHoldReqSuccess() ? SUCCESS : FAILURE);
            clusteringResponse.setType(clusteringMessage.getType());
            response.setName("Cluster-Hold-Response");
            break;

        // Start-Config-Sequence, heartbeats and End-Config-Sequence are answered only with a
        // delivery confirmation.
        case "Start-Config-Sequence":
            setMsgDeliveryConfirmation(clusteringResponse, response, message);
            break;
        case "Cluster-Register-Heartbeat":
            setMsgDeliveryConfirmation(clusteringResponse, response, message);
            // The peer unit of an active or master answers with a heartbeat of its own, as the
            // dispatcher does on a standby or slave (ClusterHeartBeatHandler), with the version of
            // the heartbeat it got.
            if (deviceMode == HA_ACTIVE || deviceMode == HA_SECONDARY_AS_ACTIVE || deviceMode == CLUSTER_MASTER) {
                // The answering heartbeat swaps the request's from and to addresses, takes a fresh
                // id and is queued on ClusterCdEmulator, so a registration must have come first.
                MessageType peerHeartbeat = new MessageType();
                ClusteringMessage peerClusteringMessage = new ClusteringMessage();
                peerClusteringMessage.setDeviceSoftwareVersion(clusteringMessage.getDeviceSoftwareVersion());
                peerHeartbeat.setName("Cluster-Register-Heartbeat");
                peerHeartbeat.setFrom(message.getTo());
                peerHeartbeat.setTo(message.getFrom());
                peerHeartbeat.setMessageId(String.valueOf(nextMessageId.incrementAndGet()));
                peerHeartbeat.setContent(StringUtils.stripClusteringTags(JibxXMLUtility
                        .marshallMessage(peerClusteringMessage)));
                // Queued rather than sent directly, so it reaches CD through the cluster emulator
                // after this confirmation is sent.
                clusterCdEmulator.addMessage(peerHeartbeat);
            }
            break;
        // The reply is a file-copy response rather than a delivery confirmation.
        case "Cluster-File-Copy-Request":
            processFileCopyRequest(clusteringMessage, clusteringResponse, response);
            break;
        // The last argument is the name given to the delayed reply.
        case "Cluster-App-Conf-Apply-Request":

            handleAppConfApplyReq(message, clusteringResponse, response, "Cluster-App-Conf-Apply-Response");

            break;
        case "Cluster-App-Conf-Finalize-Request":
            handleAppConfFinalizeReq(message, clusteringResponse, response, "Cluster-App-Conf-Finalize-Response");
            break;

        // Handlers for responses below:
        case "Cluster-App-Sync-Done":
            // Sync-done is acknowledged with SUCCESS only; no follow-up message is produced.
            response.setName("Cluster-App-Sync-Done-Response");
            clusteringResponse.setStatus(SUCCESS);
            break;

        case "End-Config-Sequence":
            setMsgDeliveryConfirmation(clusteringResponse, response, message);
            break;

        case "Cluster-App-Conf-Rollback-Request":
            handleClusterAppConfRollbackReq(message, clusteringMessage, clusteringResponse, response);
            break;
        case "Cluster-App-Conf-Apply-Response":
            handleAppConfApplyResponse(clusteringMessage, clusteringResponse, response, message);
            break;
        // Confirms, queues End-Config-Sequence, and records the outcome. When apply status is
        // false it also marks the test done, the same rule handleAppConfApplyResponse keeps.
        case "Cluster-App-UnArchive-Response":
            setMsgDeliveryConfirmation(clusteringResponse, response, message);

            MessageType clusterRequestMessage = createMessageEnvelop();
            clusterRequestMessage.setName("End-Config-Sequence");
            assert null != clusterCdEmulator;
            clusterCdEmulator.addMessage(clusterRequestMessage);
            // Reads the received status, so this response must carry content.
            clusterAppConfApplyResponse = clusteringMessage.getStatus() == SUCCESS;
            
            if (getAppConfigApplyStatus() == false) {
                // Set this true to indicate the test has finished.
                haSecondaryTestDone = true;
            }
            
            break;
        case "Cluster-App-Conf-Finalize-Response":
            handleFinalizeResponse(clusteringMessage, clusteringResponse, response, message);
            
            break;
        // Confirms, queues End-Config-Sequence, marks the test done and records the rollback
        // outcome.
        case "Cluster-App-Conf-Rollback-Response":
            setMsgDeliveryConfirmation(clusteringResponse, response, message);
            assert null != clusterCdEmulator;
            clusterCdEmulator.addMessage(prepareEndNotificationMessage());

            haSecondaryTestDone = true; // Set this to signal test is complete
            clusterAppConfRollbackResponse = clusteringMessage.getStatus() == SUCCESS;
            break;
        // Names without a case land here; that includes Cluster-Release-Request, which is
        // registered for this handler. They get no reply.
        default:
            logger.error("Unknown message type received");
            return true;
        }
        // Only reached by cases that break.
        response.setContent(StringUtils.stripClusteringTags(JibxXMLUtility.marshallMessage(clusteringResponse)));
        // The reply goes back to the sender by swapping the from and to addresses. The handle is
        // copied so the dealer channel can route it to the request.
        response.setTo(message.getFrom());
        response.setFrom(message.getTo());
        response.setMsgHandle(message.getMsgHandle());
        response.setMessageId(message.getMessageId());
        commHandler.sendMsg(response);

        return returnStatus;
    }

    /**
     * The delivery confirmation is sent through the common tail. The rollback response, always
     * SUCCESS, is scheduled as a delayed reply.
     */
    public void handleClusterAppConfRollbackReq(final MessageType message, final ClusteringMessage clusteringMessage,
            ClusteringMessage clusteringResponse, MessageType response) {
        setMsgDeliveryConfirmation(clusteringResponse, response, message);
        final ClusteringMessage cdAppConfRollBackResponse = new ClusteringMessage();
        cdAppConfRollBackResponse.setStatus(SUCCESS);
        // Echoes the request's archive path in the rollback response.
        cdAppConfRollBackResponse.setFilePathName(clusteringMessage.getFilePathName());
        sendDelayedResponse(message, cdAppConfRollBackResponse, "Cluster-App-Conf-Rollback-Response");
    }

    /**
     * Confirms, queues End-Config-Sequence, marks the test done and records whether the finalize
     * succeeded.
     */
    public void handleFinalizeResponse(ClusteringMessage clusteringMessage, ClusteringMessage clusteringResponse,
            MessageType response, MessageType req) {
        setMsgDeliveryConfirmation(clusteringResponse, response, req);
        assert null != clusterCdEmulator;
        clusterCdEmulator.addMessage(prepareEndNotificationMessage());

        haSecondaryTestDone = true; // Set this to signal test is complete
        clusterAppConfFinalizeResponse = clusteringMessage.getStatus() == SUCCESS;

        // Ends the forced count of 2, so later confirmations take their node count from the mode
        // again.
        wantToExplicitlySetNodeCountAsTwoForCluster = false;

    }

    /**
     * Decides the step after an apply response. With apply status true it queues a finalize
     * request carrying the archive path. With it false it queues either an HA peer-failed event or
     * End-Config-Sequence, and marks the test done. In every branch it confirms delivery and
     * records whether the apply succeeded.
     */
    public void handleAppConfApplyResponse(ClusteringMessage clusteringMessage, ClusteringMessage clusteringResponse,
            MessageType response, MessageType req) {
        setMsgDeliveryConfirmation(clusteringResponse, response, req);
        MessageType clusterRequestMessage = createMessageEnvelop();
        final ClusteringMessage finalizeRequest = new ClusteringMessage();
        // Example: with apply status true, the envelope is named Cluster-App-Conf-Finalize-Request
        // and carries APPCONFIG_ZIP_FILE; with it false and no node-leave flag, it becomes
        // End-Config-Sequence with an empty clustering body.
        if (getAppConfigApplyStatus()) {
            clusterRequestMessage.setName("Cluster-App-Conf-Finalize-Request");
            finalizeRequest.setFilePathName(APPCONFIG_ZIP_FILE);
            logger.trace("==================> sending finalize request <================================");
        } else {
            // Only reached when apply status is false; the node-leave flag is not looked at when
            // apply status is true.
            if (sendNodeLeaveForActiveBeforeAppConfFinalize) {
                // Simulate a peer failure with an HA peer-failed node state event
                final MessageType haStateFailedEvent = HelperUtils.getHaNodeStateEventMessage(
                        HaNodeState.HA_STATE_PEER_FAILED, 0);
                // The event replaces the envelope, so the envelope's addresses are discarded
                // although its id has already been taken from the counter.
                clusterRequestMessage = haStateFailedEvent;
                logger.trace("==================> Node leave event  <================================");
            } else {
                clusterRequestMessage.setName("End-Config-Sequence");
                logger.trace("==================> Setting name as end conf seq <================================");
            }
        }

        // Only the envelope gets the clustering body. The event keeps the content HelperUtils gave
        // it, which is the reason this check uses the flag rather than the apply status.
        if (!sendNodeLeaveForActiveBeforeAppConfFinalize) {
            clusterRequestMessage.setContent(StringUtils.stripClusteringTags(JibxXMLUtility
                    .marshallMessage(finalizeRequest)));
        }
        assert null != clusterCdEmulator;
        clusterCdEmulator.addMessage(clusterRequestMessage);
        // Reads the received status, so an apply response must carry content.
        clusterAppConfApplyResponse = clusteringMessage.getStatus() == SUCCESS;

        // A false apply status ends the scripted sequence here, so the test is marked done.
        if (getAppConfigApplyStatus() == false) {
            // Set this true to indicate the test has finished.
            haSecondaryTestDone = true;
        }
    }

    /**
     * Sends a cluster node state event carrying the given health fault list.
     * A fault list with state 2 switches the emulator to single device mode.
     * @param HealthFaultList
     */
    public void createClusterNodeStateEventWithHealthFaultList(String HealthFaultList) {
        // Sent directly on the channel.
        final MessageType messageType = HelperUtils.frameOutgoingMessageWithFaultList("Cluster-Node-State-Event", HealthFaultList);
        commHandler.sendMsg(messageType);
        // A literal substring test. Only the exact text "<state>2</state>" switches the mode, and
        // the switch, which also resets showMessageCount, happens after the send.
        if (HealthFaultList.contains("<state>2</state>")) {
            this.setDeviceMode(SINGLE_DEVICE_MODE);
        }
    }

    /**
     * A blank outgoing message from node 253 to node 123 on client 1 with a fresh id, the same
     * addressing prepareEndNotificationMessage uses. Callers set the name and content.
     */
    private MessageType createMessageEnvelop() {
        final MessageType clusterRequestMessage = new MessageType();
        final AddressType source = new AddressType();
        source.setClientId(1);
        source.setNodeId(253);

        final AddressType dest = new AddressType();
        dest.setClientId(1);
        dest.setNodeId(123);

        clusterRequestMessage.setTo(dest);
        clusterRequestMessage.setFrom(source);
        clusterRequestMessage.setMessageId(String.valueOf(nextMessageId.incrementAndGet()));
        return clusterRequestMessage;
    }

    /**
     * The last parameter is the name of the delayed reply; it shadows the outcome field of the
     * same name. The confirmation is sent through the common tail, and one or two delayed replies
     * go to ClusterCdEmulator.
     */
    public void handleAppConfApplyReq(MessageType message, ClusteringMessage clusteringResponse, MessageType response,
            String clusterAppConfApplyResponse) {
        setMsgDeliveryConfirmation(clusteringResponse, response, message);
        ClusteringMessage cdAppConfApplyResponse = new ClusteringMessage();
        cdAppConfApplyResponse.setStatus(SUCCESS);
        // This first reply always carries SUCCESS and goes through the normal path, with the
        // failure flag passed along.
        sendDelayedResponse(message, cdAppConfApplyResponse, clusterAppConfApplyResponse);

        // The confirmation for this request was built above with the mode's node count. Only later
        // confirmations are forced to 2.
        if (isWantToSendAppConfigFailureResponseFlagSet()) {
            isThisSuccessResponse = false;
            wantToExplicitlySetNodeCountAsTwoForCluster = true;
            cdAppConfApplyResponse.setStatus(FAILURE);
            // Reusing the same object is harmless, since the first reply was marshalled to a
            // string already. With isThisSuccessResponse false, this call takes the plain overload
            // and restores the flag.
            sendDelayedResponse(message, cdAppConfApplyResponse, clusterAppConfApplyResponse);
        }
    }

    /**
     * Confirms, then schedules one delayed finalize reply with SUCCESS.
     */
    public void handleAppConfFinalizeReq(MessageType message, ClusteringMessage clusteringResponse,
            MessageType response, String clusterAppConfFinalizeResponse) {
        setMsgDeliveryConfirmation(clusteringResponse, response, message);
        ClusteringMessage cdAppConfFinalizeResponse = new ClusteringMessage();
        cdAppConfFinalizeResponse.setStatus(SUCCESS);
        sendDelayedResponse(message, cdAppConfFinalizeResponse, clusterAppConfFinalizeResponse);
    }

    /**
     * Answers a file copy with SUCCESS and echoes the requested path. The reply name is set here,
     * while the message id and addressing are set in the common tail.
     */
    public void processFileCopyRequest(ClusteringMessage clusteringMessage, ClusteringMessage clusteringResponse,
            MessageType response) {
        clusteringResponse.setStatus(SUCCESS);
        // Always reports 3 nodes, whatever the device mode; the copy failed on none of them.
        clusteringResponse.setNodeCount(3);
        // The failure node id is the fixed string "000".
        clusteringResponse.setFailureNodeId("000");
        clusteringResponse.setFilePathName(clusteringMessage.getFilePathName());
        response.setName("Cluster-File-Copy-Response");
    }

    /**
     * The failure flag is not cleared here, so every confirmation fails for as long as it stays
     * set.
     */
    protected void setMsgDeliveryConfirmation(ClusteringMessage clusteringResponse, MessageType response, MessageType request) {
        if (isLinaEmulatorNeedstoSendClusterMessageDeliveryFailure()) {
            setMessageDeliveryConfirmation(clusteringResponse, response, false, request);
        } else {
            setMessageDeliveryConfirmation(clusteringResponse, response, true, request);
        }
    }

    /**
     * Fills a delivery confirmation: status, node count, name and the request's id. The name set
     * here replaces any name set on the reply earlier.
     */
    public void setMessageDeliveryConfirmation(ClusteringMessage clusteringResponse, MessageType response,
            boolean success, MessageType req) {
        clusteringResponse.setStatus(success ? SUCCESS : FAILURE);

        // Example: HA_STANDBY gives 2, CLUSTER_SLAVE gives 3, and with the forced flag set any
        // mode gives 2.
        if (!wantToExplicitlySetNodeCountAsTwoForCluster) {
            clusteringResponse
                    .setNodeCount(deviceMode == HA_ACTIVE || deviceMode == HA_STANDBY ? 2 : 3);
        } else {
            clusteringResponse.setNodeCount(2);
        }

        // set it to 1 - when explicitly set from test bed for handling last
        // line of defense corner case
        if (wantToExplicitlySetNodeCountAsOne) {
            // Checked after the count is set, so the one-shot value of 1 overrides both the mode
            // rule and the forced 2.
            clusteringResponse.setNodeCount(1);
            wantToExplicitlySetNodeCountAsOne = false;
        }

        // Every confirmation reuses the request's id so CD can match it to its request.
        response.setName("Cluster-Msg-Delivery-Confirmation");
        response.setMessageId(req.getMessageId());
    }

    /**
     * Answers a show request, checking in order for a directory server test, ssl information,
     * ping, a request the running configuration can answer, and finally the fixed replies. Within
     * the fixed replies, the first show since the count was reset gets the mode's deployment info
     * and later ones get checksums. Always returns true, even when no reply is sent.
     */
    public boolean handleShowMessages(MessageType message) {
        // The only increment of showMessageCount is inside this log statement. It also counts
        // requests answered by the special cases below, so a ping sent first makes the next fixed
        // show reply a checksum reply.
        logger.info("Received a show message, current count of received show messages is :" + (++showMessageCount));
        logger.info(StringUtils.getPrintableMessage(message, "Handling show message"));
        if (message.getFrom() != null) {
            logger.info("Message rcvd has From ID " + message.getFrom().getClientId());
        }
        if (message.getTo() != null) {
            logger.info("Message rcvd has To ID " + message.getTo().getClientId());
        }
        // These checks look for the CDATA opening bracket followed by the command. For example
        // "<![CDATA[show ssl information]]>" contains "[show ssl information]", whose closing
        // bracket comes from "]]>".
        if (message.getContent().contains("[test aaa-server authentication ")) {
            commHandler.sendMsg(populateOutgoingResponse(message, testAaaServer(message.getContent()), "SHOW_XML_RESPONSE"));
            return true;
        }
        // Runs openssl several times, so this reply waits for those processes to finish.
        if (message.getContent().contains("[show ssl information]")) {
            commHandler.sendMsg(populateOutgoingResponse(message, showData(sslInformation()), "SHOW_XML_RESPONSE"));
            return true;
        }
        // The pattern accepts an optional word before the address. "ping inside host1" and "ping
        // host1" both probe "host1".
        if (message.getContent().contains("[ping ")) {
            commHandler.sendMsg(populateOutgoingResponse(message, showData(ping(cliValue(message.getContent(), "ping (?:\\S+ )?(\\S+)"))), "SHOW_XML_RESPONSE"));
            return true;
        }
        // Configuration lines and the shows of the configuration (its interfaces, its failover) run on it.
        String configurationAnswer = runningConfig.answer(message.getContent());
        // A non-null answer is sent as it is. Null means the running configuration does not handle
        // the request, and the fixed replies below are used.
        if (configurationAnswer != null) {
            commHandler.sendMsg(populateOutgoingResponse(message, configurationAnswer, "SHOW_XML_RESPONSE"));
            return true;
        }
        // A request holding both show commands forces the count back to 1, so it always gets the
        // deployment-info reply.
        if (message.getContent().contains("show failover") && message.getContent().contains("show cluster info")) {
            showMessageCount = 1;
        }
        String responseContent = null;

        // The role-switch flag makes any show request get the deployment-info reply, with the
        // master view swapped.
        if (showMessageCount == 1 || isLinaEmulatorNeedsToSendUpdatedShowClusterInfoResponseForMaster()) {

            // The deployment info is chosen by mode; see getDeploymentInfoResponseFromLina.
            if (isSendGoodInitMessage()) {
                responseContent = getDeploymentInfoResponseFromLina();
                // The reply is dropped but the count is still used, so the next show request falls
                // to the checksum replies.
                if (isLinaEmulatorSendsResponseToShowXmlRequest() == false) {
                    responseContent = null;
                }
            } else {
                // One failing reply, then both the flag and the count reset. The next show
                // increments the count to 1 and gets the good deployment info.
                responseContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n<show-data action=\"merge\" errors=\"continue\"> \n<cli id=\"0\" type=\"error\">ERROR:Command requires failover license\n</cli>\n<cli id=\"1\" type=\"info\">Clustering is not configured\n</cli>\n<cli id=\"2\" type=\"info\">Checksum\n</cli>\n</show-data> ";
                setSendGoodInitMessage(true);
                showMessageCount = 0;
            }

            // The role-switch flag is read by getDeploymentInfoResponseFromLina before this point
            // and is cleared here, after one use, whichever branch ran.
            setLinaEmulatorNeedsToSendUpdatedShowClusterInfoResponseForMaster(false);

        } else {
            // Standby, slave and secondary-as-active units reply with two checksums, the same
            // texts as the startup checksum constants. Active, master and single units reply with
            // one checksum.
            if ((deviceMode != HA_ACTIVE) && (deviceMode != CLUSTER_MASTER) && (deviceMode != SINGLE_DEVICE_MODE)) {
                if (sendDifferentChecksums) {
                    responseContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n<show-data action=\"merge\" errors=\"continue\" > \n<cli id=\"0\" type=\"info\">  Cryptochecksum: cf93d980 95a02fe2 74f6249b 4e6c2912\r\n</cli>\n\n<cli id=\"1\" type=\"info\">  Cryptochecksum: cf93d980 43a02fe2 74f6249b 4e6c2919\r\n</cli>\n</show-data>";
                } else {
                    // Example with different checksums turned off: the 1st later show gets the
                    // differing pair, the 2nd the equal pair, the 3rd the differing pair again.
                    if (isFirstStartupChecksumReq) {
                        responseContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n<show-data action=\"merge\" errors=\"continue\" > \n<cli id=\"0\" type=\"info\">  Cryptochecksum: cf93d980 95a02fe2 74f6249b 4e6c2912\r\n</cli>\n\n<cli id=\"1\" type=\"info\">  Cryptochecksum: cf93d980 43a02fe2 74f6249b 4e6c2919\r\n</cli>\n</show-data>";
                        isFirstStartupChecksumReq = false;
                    } else {
                        responseContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n<show-data action=\"merge\" errors=\"continue\" > \n<cli id=\"0\" type=\"info\">  Cryptochecksum: cf93d980 43a02fe2 74f6249b 4e6c2929\r\n</cli>\n\n<cli id=\"1\" type=\"info\">  Cryptochecksum: cf93d980 43a02fe2 74f6249b 4e6c2929\r\n</cli>\n</show-data>";
                        isFirstStartupChecksumReq = true;
                    }
                }
            } else {
                // Same text as RESPONSE_XML_FOR_SHOW_CHECKSUM.
                responseContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n<show-data action=\"merge\" errors=\"continue\" > \n<cli id=\"0\" type=\"info\">  Cryptochecksum: cf93d980 95a02fe2 74f6249b 4e6c2912\r\n</cli> \n</show-data>";
            }
        }

        // Null only when the reply was dropped or the mode has no deployment-info text.
        if (responseContent != null) {
            MessageType response = populateOutgoingResponse(message, responseContent, "SHOW_XML_RESPONSE");
            logger.debug("the value of messageHandle =" + message.getMsgHandle());

            commHandler.sendMsg(response);

            logger.debug("LinaEmulator Response " + response.getContent());
            logger.info("Sent response back to CD for show message with msg id " + message.getMessageId());
        }

        return true;

    }

    /**
     * The engine's test of a directory server group sent with it (aaa-server ... host, server-port,
     * ldap-login-dn, ldap-login-password): a simple bind of the login to the server, answered as
     * the engine words its outcome.
     */
    static String testAaaServer(String content) {
        // Tries a simple bind with the login taken from the request's CDATA lines against an LDAP
        // URL built from the host and port, then closes the context at once. The outcome is worded
        // as one line of show output.
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + cliValue(content, "aaa-server \\S+ host (\\S+)") + ":" + cliValue(content, "server-port (\\d+)"));
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, cliValue(content, "ldap-login-dn \"(.*?)\""));
        env.put(Context.SECURITY_CREDENTIALS, cliValue(content, "ldap-login-password \"(.*?)\""));
        // Connection timeout in milliseconds, so an unreachable server gives up after about 12
        // seconds.
        env.put("com.sun.jndi.ldap.connect.timeout", "12000");
        String outcome;
        try {
            // Creating the context performs the bind; it is closed immediately because only the
            // outcome is needed.
            new InitialDirContext(env).close();
            outcome = "INFO: Authentication Successful";
        } catch (AuthenticationException e) {
            outcome = "ERROR: Authentication Rejected: Invalid password";
        } catch (NamingException e) {
            outcome = "ERROR: Authentication Server not responding";
        }
        // The line ends in CRLF, like the fixed replies.
        return showData(outcome + "\r\n");
    }

    /** The reply of a show request of one command that printed these lines. */
    private static String showData(String lines) {
        // The text goes into one cli element with id 0, unescaped and without a CDATA wrapper.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n<show-data action=\"merge\" errors=\"continue\" > \n<cli id=\"0\" type=\"info\">"
                + lines + "</cli> \n</show-data>";
    }

    /**
     * The engine's "show ssl information": each cipher that this machine's TLS (openssl) offers in
     * TLS 1, 1.1 or 1.2, with the versions that offer it and openssl's strength class (HIGH, MEDIUM,
     * else low) as its level. DTLS 1 and 1.2 are TLS 1.1 and 1.2 over datagrams: they offer those
     * versions' ciphers but no stream cipher (RC4). Their FIPS and CC compliance, which openssl does
     * not tell, are not shown.
     */
    static String sslInformation() {
        // A LinkedHashMap keeps ciphers in first-seen order, so those that TLS 1 offers come first
        // and each keeps its list of version labels in protocol order.
        Map<String, List<String>> versions = new LinkedHashMap<>();
        // Each row holds the openssl option, the TLS label, and for TLS 1.1 and 1.2 the matching
        // DTLS label.
        String[][] protocols = {{"-tls1", "tlsv1"}, {"-tls1_1", "tlsv1.1", "dtlsv1"}, {"-tls1_2", "tlsv1.2", "dtlsv1.2"}};
        for (String[] protocol : protocols) {
            // "-s" limits the list to ciphers openssl supports with that protocol.
            for (String cipher : openSslCiphers("-s", protocol[0])) {
                List<String> offered = versions.computeIfAbsent(cipher, each -> new ArrayList<>());
                offered.add(protocol[1]);
                // Example: a non-RC4 cipher offered by all three versions ends with "[tlsv1,
                // tlsv1.1, dtlsv1, tlsv1.2, dtlsv1.2]", while an RC4 cipher offered by TLS 1.1
                // gets only "tlsv1.1".
                if (protocol.length > 2 && !cipher.contains("RC4")) {
                    offered.add(protocol[2]);
                }
            }
        }
        // The HIGH list is checked before MEDIUM. A cipher in neither list, including every cipher
        // when these calls fail, is shown as low.
        List<String> high = openSslCiphers("HIGH");
        List<String> medium = openSslCiphers("MEDIUM");
        StringBuilder shown = new StringBuilder("Display all of the cipher capabilities:\n CIPHER([VERSIONS], CIPHER_LEVEL)\n");
        // Each line reads like " X ([tlsv1.2, dtlsv1.2], high)". If openssl cannot run, only the
        // header is returned.
        versions.forEach((cipher, offered) -> shown.append(' ').append(cipher).append(" ([").append(String.join(", ", offered))
                .append("], ").append(high.contains(cipher) ? "high" : medium.contains(cipher) ? "medium" : "low").append(")\n"));
        return shown.toString();
    }

    /** The ciphers that "openssl ciphers ARGS" lists; none where it fails. */
    private static List<String> openSslCiphers(String... args) {
        // Arguments are passed as separate list items, so nothing goes through a shell.
        List<String> command = new ArrayList<>(Arrays.asList("openssl", "ciphers"));
        command.addAll(Arrays.asList(args));
        try {
            // Standard error is discarded rather than piped, so the process cannot block on
            // writing to an unread error stream.
            Process openssl = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // All of the output is read before waitFor, so a long list cannot fill the pipe and
            // stall the process.
            String listed = new String(openssl.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            // openssl lists ciphers separated by colons. A nonzero exit or empty output gives an
            // empty list.
            return openssl.waitFor() == 0 && !listed.isEmpty() ? Arrays.asList(listed.split(":")) : new ArrayList<>();
        } catch (IOException e) {
            logger.error("Cannot run " + command, e);
        } catch (InterruptedException e) {
            // The interrupt status is restored before the empty list is returned.
            Thread.currentThread().interrupt();
        }
        return new ArrayList<>();
    }

    /**
     * The engine's ping of an address, worded as the engine does: five echoes, each a real
     * reachability check of the address from this machine (2 seconds each), "!" for a reply and
     * "." for none, then the success rate.
     */
    static String ping(String address) {
        // Probes run one after another, so a host that never answers takes about 10 seconds plus
        // name lookups.
        StringBuilder shown = new StringBuilder("Sending 5, 100-byte ICMP Echos to " + address + ", timeout is 2 seconds:\n");
        int replies = 0;
        // Always five echoes, matching the "Sending 5" header.
        for (int echo = 0; echo < 5; echo++) {
            boolean reply;
            try {
                // The name is resolved again on each echo. A name that does not resolve throws an
                // IOException and counts as no reply.
                reply = InetAddress.getByName(address).isReachable(2000);
            } catch (IOException e) {
                reply = false;
            }
            replies += reply ? 1 : 0;
            shown.append(reply ? '!' : '.');
        }
        // Each reply is worth 20 percent. For example, replies on echoes 1, 2 and 4 print "!!.!."
        // and "Success rate is 60 percent (3/5)".
        return shown.append("\nSuccess rate is ").append(replies * 20).append(" percent (").append(replies).append("/5)\n").toString();
    }

    /** The value of a command line sent in the show message's CDATA, or "" when none is sent. */
    private static String cliValue(String content, String line) {
        // The given text is a regex, not a literal, and is wrapped in the CDATA delimiters, so it
        // must cover the whole command. Example: "server-port (\d+)" on "<![CDATA[server-port
        // 389]]>" gives "389".
        Matcher matcher = Pattern.compile("<!\\[CDATA\\[" + line + "\\]\\]>").matcher(content);
        // Only the first matching command counts, and the pattern's group 1 is what is returned.
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * The first-show reply for the current mode. Unlike the public constants, the third cli
     * carries a checksum line, and single mode adds a fourth cli with the firewall mode.
     */
    public String getDeploymentInfoResponseFromLina() {
        String responseContent;
        // Modes 0 to 5 each have a text; any other mode logs and yields null, so no reply is sent.
        switch (deviceMode) {
        case SINGLE_DEVICE_MODE:
            // Single mode shows failover off and clustering not configured, plus the firewall
            // mode.
            responseContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n<show-data action=\"merge\" errors=\"continue\"> \n<cli id=\"0\" type=\"info\">Failover Off  \nFailover unit Secondary \nFailover LAN Interface: not Configured \nReconnect timeout 0:00:00 \nUnit Poll frequency 1 seconds, holdtime 15 seconds \nInterface Poll frequency 5 seconds, holdtime 25 seconds \nInterface Policy 1 \nMonitored Interfaces 3 of 216 maximum \nMAC Address Move Notification Interval not set \n</cli>\n<cli id=\"1\" type=\"info\">Clustering is not configured\n</cli>\n<cli id=\"2\" type=\"info\">Cryptochecksum: cf93d980 95a02fe2 74f6249b 4e6c2912\n</cli>\n<cli id=\"3\" type=\"info\">Firewall mode: Router\n</cli>\n</show-data> ";
            break;

        case HA_ACTIVE:
            responseContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n<show-data config-action=\"merge\" errors=\"continue\"> \n<cli id=\"0\" type=\"info\">Failover On \nFailover unit Primary \nFailover LAN Interface: not Configured \nReconnect timeout 0:00:00 \nUnit Poll frequency 1 seconds, holdtime 15 seconds \nInterface Poll frequency 5 seconds, holdtime 25 seconds \nInterface Policy 1 \nMonitored Interfaces 3 of 216 maximum \nMAC Address Move Notification Interval not set \nVersion: Ours 100.15(17)15, Mate 100.15(17)15\nSerial Number: Ours FCH1725J48U, Mate FCH1849743K\nThis host: Primary - Active \r\nActive time: 13434 (sec)\r\nslot 0: ASA5520 hw/sw rev (1.0/7.1(0)10) status (Up Sys)\r\nInterface inside (10.130.9.3): Normal\r\nInterface outside (10.132.9.3): Normal \r\nslot 1: ASA-SSM-20 hw/sw rev (1.0/CSC-SSM 5.0 (Build#1176)) status (Up/Up)\r\nLogging port IP: 10.0.0.3/24\r\nCSC-SSM, 5.0 (Build#1176)\r\nOther host: Secondary - Standby Ready \r\nActive time: 0 (sec)\r\nslot 0: ASA5520 hw/sw rev (1.0/7.1(0)10) status (Up Sys)\r\nInterface inside (10.130.9.4): Normal \r\nInterface outside (10.132.9.4): Normal \r\nslot 1: ASA-SSM-20 hw/sw rev (1.0/CSC-SSM 5.0 (Build#1176)) status (Up/Up)\r\nLogging port IP: 10.0.0.4/24\r\nCSC-SSM, 5.0 (Build#1176)</cli>\n<cli id=\"1\" type=\"info\">Clustering is not configured\n</cli>\n<cli id=\"2\" type=\"info\">Cryptochecksum: cf93d980 95a02fe2 74f6249b 4e6c2912\n</cli>\n</show-data> ";
            break;
        case HA_STANDBY:
            responseContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n<show-data config-action=\"merge\" errors=\"continue\"> \n<cli id=\"0\" type=\"info\">Failover On \nFailover unit Secondary \nFailover LAN Interface: not Configured \nReconnect timeout 0:00:00 \nUnit Poll frequency 1 seconds, holdtime 15 seconds \nInterface Poll frequency 5 seconds, holdtime 25 seconds \nInterface Policy 1 \nMonitored Interfaces 3 of 216 maximum \nMAC Address Move Notification Interval not set \nVersion: Ours 100.15(17)15, Mate 100.15(17)15\nSerial Number: Ours FCH1849743K, Mate FCH1725J48U\nThis host: Secondary - Standby \r\nActive time: 13434 (sec)\r\nslot 0: ASA5520 hw/sw rev (1.0/7.1(0)10) status (Up Sys)\r\nInterface inside (10.130.9.3): Normal\r\nInterface outside (10.132.9.3): Normal \r\nslot 1: ASA-SSM-20 hw/sw rev (1.0/CSC-SSM 5.0 (Build#1176)) status (Up/Up)\r\nLogging port IP: 10.0.0.3/24\r\nCSC-SSM, 5.0 (Build#1176)\r\nOther host: Primary - Active Ready \r\nActive time: 0 (sec)\r\nslot 0: ASA5520 hw/sw rev (1.0/7.1(0)10) status (Up Sys)\r\nInterface inside (10.130.9.4): Normal \r\nInterface outside (10.132.9.4): Normal \r\nslot 1: ASA-SSM-20 hw/sw rev (1.0/CSC-SSM 5.0 (Build#1176)) status (Up/Up)\r\nLogging port IP: 10.0.0.4/24\r\nCSC-SSM, 5.0 (Build#1176)</cli>\n<cli id=\"1\" type=\"info\">Clustering is not configured\n</cli>\n<cli id=\"2\" type=\"info\">Cryptochecksum: cf93d980 95a02fe2 74f6249b 4e6c2912\n</cli>\n</show-data> ";
            break;
        case CLUSTER_MASTER:
            // With the role-switch flag set, the master reports the swapped roles, the same view
            // as RESPONSE_XML_FOR_CLUSTER_MASTER_WITH_UPDATED_VALUE.
            if (isLinaEmulatorNeedsToSendUpdatedShowClusterInfoResponseForMaster()) {
                responseContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \r\n<show-data config-action=\"merge\" errors=\"continue\"> \r\n<cli id=\"0\" type=\"info\">Failover  Off \r\nFailover unit Secondary \r\nFailover LAN Interface: not Configured \r\nReconnect timeout 0:00:00 \r\nUnit Poll frequency 1 seconds, holdtime 15 seconds \r\nInterface Poll frequency 5 seconds, holdtime 25 seconds \r\nInterface Policy 1 \r\nMonitored Interfaces 3 of 216 maximum \r\nMAC Address Move Notification Interval not set \r\n</cli>\r\n<cli id=\"1\" type=\"info\">Cluster stbu: On\r\nInterface mode: spanned\r\nThis is \"D\" in state MASTER\r\nID : 1\r\nVersion: 100.8(0.52)\r\nSerial No.: P3000000001\r\nCCL IP : 10.0.0.4\r\nCCL MAC : 000b.fcf8.c192\r\nLast join : 17:08:59 UTC Sep 26 2011\r\nLast leave: N/A\r\nOther members in the cluster:\r\nUnit \"C\" in state SLAVE\r\nID : 0\r\nVersion : 100.8(0.52)\r\nSerial No.: P3000000025\r\nCCL IP : 10.0.0.3\r\nCCL MAC : 000b.fcf8.c162\r\nLast join : 19:13:11 UTC Sep 23 2011\r\nLast leave: N/A\r\nUnit \"A\" in state SLAVE\r\nID : 2\r\nVersion : 100.8(0.52)\r\nSerial No.: JAB0815R0JY\r\nCCL IP : 10.0.0.1\r\nCCL MAC : 000f.f775.541e\r\nLast join : 19:13:20 UTC Sep 23 2011\r\nLast leave:N/A\r\n</cli>\r\n<cli id=\"2\" type=\"info\">Cryptochecksum: cf93d980 95a02fe2 74f6249b 4e6c2912\r\n</cli>\r\n</show-data>";
            } else {
                responseContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \r\n<show-data config-action=\"merge\" errors=\"continue\"> \r\n<cli id=\"0\" type=\"info\">Failover  Off \r\nFailover unit Secondary \r\nFailover LAN Interface: not Configured \r\nReconnect timeout 0:00:00 \r\nUnit Poll frequency 1 seconds, holdtime 15 seconds \r\nInterface Poll frequency 5 seconds, holdtime 25 seconds \r\nInterface Policy 1 \r\nMonitored Interfaces 3 of 216 maximum \r\nMAC Address Move Notification Interval not set \r\n</cli>\r\n<cli id=\"1\" type=\"info\">Cluster stbu: On\r\nInterface mode: spanned\r\nThis is \"C\" in state MASTER\r\nID : 0\r\nVersion: 100.8(0.52)\r\nSerial No.: P3000000025\r\nCCL IP : 10.0.0.3\r\nCCL MAC : 000b.fcf8.c192\r\nLast join : 17:08:59 UTC Sep 26 2011\r\nLast leave: N/A\r\nOther members in the cluster:\r\nUnit \"D\" in state SLAVE\r\nID : 1\r\nVersion : 100.8(0.52)\r\nSerial No.: P3000000001\r\nCCL IP : 10.0.0.4\r\nCCL MAC : 000b.fcf8.c162\r\nLast join : 19:13:11 UTC Sep 23 2011\r\nLast leave: N/A\r\nUnit \"A\" in state SLAVE\r\nID : 2\r\nVersion : 100.8(0.52)\r\nSerial No.: JAB0815R0JY\r\nCCL IP : 10.0.0.1\r\nCCL MAC : 000f.f775.541e\r\nLast join : 19:13:20 UTC Sep 23 2011\r\nLast leave:N/A\r\n</cli>\r\n<cli id=\"2\" type=\"info\">Cryptochecksum: cf93d980 95a02fe2 74f6249b 4e6c2912\r\n</cli>\r\n</show-data>";
            }
            break;
        case HA_SECONDARY_AS_ACTIVE:
            responseContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n<show-data config-action=\"merge\" errors=\"continue\"> \n<cli id=\"0\" type=\"info\">Failover On \nFailover unit Secondary \nFailover LAN Interface: not Configured \nReconnect timeout 0:00:00 \nUnit Poll frequency 1 seconds, holdtime 15 seconds \nInterface Poll frequency 5 seconds, holdtime 25 seconds \nInterface Policy 1 \nMonitored Interfaces 3 of 216 maximum \nMAC Address Move Notification Interval not set \nVersion: Ours 100.15(17)15, Mate 100.15(17)15\nSerial Number: Ours FCH1849743K, Mate FCH1725J48U\nThis host: Secondary - Active \r\nActive time: 13434 (sec)\r\nslot 0: ASA5520 hw/sw rev (1.0/7.1(0)10) status (Up Sys)\r\nInterface inside (10.130.9.3): Normal\r\nInterface outside (10.132.9.3): Normal \r\nslot 1: ASA-SSM-20 hw/sw rev (1.0/CSC-SSM 5.0 (Build#1176)) status (Up/Up)\r\nLogging port IP: 10.0.0.3/24\r\nCSC-SSM, 5.0 (Build#1176)\r\nOther host: Primary - Standby Ready \r\nActive time: 0 (sec)\r\nslot 0: ASA5520 hw/sw rev (1.0/7.1(0)10) status (Up Sys)\r\nInterface inside (10.130.9.4): Normal \r\nInterface outside (10.132.9.4): Normal \r\nslot 1: ASA-SSM-20 hw/sw rev (1.0/CSC-SSM 5.0 (Build#1176)) status (Up/Up)\r\nLogging port IP: 10.0.0.4/24\r\nCSC-SSM, 5.0 (Build#1176)</cli>\n<cli id=\"1\" type=\"info\">Clustering is not configured\n</cli>\n<cli id=\"2\" type=\"info\">Cryptochecksum: cf93d980 95a02fe2 74f6249b 4e6c2912\n</cli>\n</show-data> ";
            break;
        case CLUSTER_SLAVE:
            responseContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n<show-data config-action=\"merge\" errors=\"continue\"> \n<cli id=\"0\" type=\"info\">Failover Off \nFailover unit Secondary \nFailover LAN Interface: not Configured \nReconnect timeout 0:00:00 \nUnit Poll frequency 1 seconds, holdtime 15 seconds \nInterface Poll frequency 5 seconds, holdtime 25 seconds \nInterface Policy 1 \nMonitored Interfaces 3 of 216 maximum \nMAC Address Move Notification Interval not set \n</cli>\n<cli id=\"1\" type=\"info\">Cluster stbu: On\r\n  Interface mode: spanned\r\n This is \"C\" in state SLAVE\r\nID : 0\r\nVersion : 100.8(0.52)\r\nSerial No.: P3000000025\r\nCCL IP : 10.0.0.3\r\nCCL MAC : 000b.fcf8.c192\r\nLast join : 17:08:59 UTC Sep 26 2011\r\nLast leave: N/A\r\nOther members in the cluster:\r\nUnit \"D\" in state SLAVE\r\nID : 1\r\nVersion : 100.8(0.52)\r\nSerial No.: P3000000001\r\nCCL IP : 10.0.0.4\r\nCCL MAC : 000b.fcf8.c162\r\nLast join : 19:13:11 UTC Sep 23 2011\r\nLast leave: N/A\r\nUnit \"A\" in state MASTER\r\nID : 2\r\nVersion : 100.8(0.52)\r\nSerial No.: JAB0815R0JY\r\nCCL IP : 10.0.0.1\r\nCCL MAC : 000f.f775.541e\r\nLast join : 19:13:20 UTC Sep 23 2011\r\nLast leave: N/A\n</cli>\n<cli id=\"2\" type=\"info\">Cryptochecksum: cf93d980 95a02fe2 74f6249b 4e6c2912\n</cli>\n</show-data> ";
            break;
        // Only reachable when deviceMode was stored by setDeviceMode with a value outside 0 to 5.
        default:
            logger.error("Response not implemented");
            responseContent = null;
            break;
        }
        return responseContent;
    }

    /**
     * The command lines of a config XML request, each copy of a file of the flash (disk0:, the
     * engine's /mnt/disk0) to the running configuration given as the lines of that file.
     */
    static String appliedConfiguration(String content) {
        // Flattens a config request into command lines: each cli command, or the text of the flash
        // file it copies into the running configuration, followed by a newline. Example: "hostname
        // fw" then "copy /noconfirm disk0:/r.cfg running-config" give "hostname fw\n", the file's
        // text, and "\n".
        StringBuilder applied = new StringBuilder();
        // Null content is treated as empty, which yields an empty result.
        Matcher cli = CLI_PATTERN.matcher(content == null ? "" : content);
        while (cli.find()) {
            // Group 2 is the command with any CDATA wrapper removed. It is trimmed before the
            // whole-command match.
            Matcher copy = COPY_TO_RUNNING_CONFIG_PATTERN.matcher(cli.group(2).trim());
            try {
                // The file is read as UTF-8, and its text replaces the copy command.
                applied.append(copy.matches() ? new String(Files.readAllBytes(flashFile(copy.group(1))), StandardCharsets.UTF_8)
                        : cli.group(2).trim()).append('\n');
            } catch (IOException e) {
                // A file that cannot be read is logged, and nothing, not even the newline, is
                // added for that command.
                logger.error("Cannot read " + copy.group(1) + " of the flash", e);
            }
        }
        return applied.toString();
    }

    /**
     * A file of the flash: below the relocated root where the dispatcher put it there (the manual
     * rollback's saved configuration), else at the machine's flash path (the deployment's CLI file).
     */
    private static Path flashFile(String name) {
        // Prefers the file under the relocated root and falls back to FLASH plus the name when
        // nothing exists there.
        Path relocated = Paths.get(Util.relocate(FLASH) + name);
        // Only existence is checked, so a relocated file always wins over the one at FLASH.
        return Files.exists(relocated) ? relocated : Paths.get(FLASH + name);
    }

    public MessageType populateOutgoingResponse(MessageType message, String responseContent, String msgName) {
        // Mirrors the request for a reply: swaps the from and to addresses and copies the message
        // id and handle, so the dealer routes the reply to the request that asked.
        MessageType response = new MessageType();
        response.setContent(responseContent);
        response.setTo(message.getFrom());
        response.setFrom(message.getTo());
        response.setMessageId(message.getMessageId());
        response.setName(msgName);
        response.setMsgHandle(message.getMsgHandle());

        return response;
    }

    /**
     * Expands and applies the configuration, then replies. Because the configuration is applied
     * before the reply is sent, any show request that follows already sees the change. Always
     * returns true.
     */
    private boolean handleApplyConfigMessages(MessageType message) {
        logger.info("Received an apply config message, current count of received apply config messages is:"
                + (++configDataTypeMessageCount));
        // Like showMessageCount, configDataTypeMessageCount is incremented only inside the log
        // statement above, and nothing resets it.
        String applied = appliedConfiguration(message.getContent());
        logger.info("Applying configuration:\n" + applied);
        // The running configuration is changed whatever reply is chosen below, including the
        // failure replies.
        runningConfig.apply(applied);
        String responseContent = null;
        // A content that StringUtils.patternMatch finds "remove" in always gets the success text,
        // and the success flags are left untouched.
        if (StringUtils.patternMatch(message.getContent(), "remove")) {
            responseContent = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\r\n<!DOCTYPE ErrorList SYSTEM \"urn:com-cisco-nm-callhome:ErrorList\">\r\n<ErrorList>\r\n<config-failure>\r\n<error-info id=\"0\" type=\"info\">All Configs successfully applied\r\n</error-info>\r\n</config-failure>\r\n</ErrorList>";
        } else if (isWantLinaConfigSuccess() && isWantLinaRollbackSuccess()) {
            responseContent = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\r\n<!DOCTYPE ErrorList SYSTEM \"urn:com-cisco-nm-callhome:ErrorList\">\r\n<ErrorList>\r\n<config-failure>\r\n<error-info id=\"0\" type=\"info\">Building configuration...\r\nCryptochecksum: 04d50b28 061e96a1 e456f89d 52134c6c\r\n\r\n9917 bytes copied in 0.120 secs\r\n[OK]\r\n</error-info>\r\n</config-failure>\r\n</ErrorList>";
        }
        else if (!isWantLinaConfigSuccess()){
            // Config failure is checked before rollback failure. Example: with both flags false,
            // the 1st reply is this timeout error, the 2nd the errors="stop" config-data reply,
            // and the 3rd the success reply, since each branch resets its own flag.
            responseContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                           + "<ErrorList >\n"
                           + "  <Error code=\"2\" severity=\"error\">\n"
                           + "    <Description> Server did not receive a response from the handler </Description>\n"
                           + "  </Error>\n"
                           + "</ErrorList>";           
            setWantLinaConfigSuccess(true);
        }
        else {
            // Reached only when config success is on and rollback success is off.
            responseContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                            + "<config-data config-action=\"merge\" errors=\"stop\">\n"
                            + "  <Description> All configs <-----more------> successfully applied</Description>\n"
                            + "</config-data>";
            setWantLinaRollbackSuccess(true);
        }
        // Since the count never resets, these events can fire only for the emulator's first config
        // message. Both fire if both flags are set, and both need a registered ClusterCdEmulator.
        if (1 == configDataTypeMessageCount && isLinaEmulatorNeedstoSendHADisabledEvent()) {
            logger.debug("Firing Disabled node id for myself for clear configure failover command");
            clusterCdEmulator.addMessage(HelperUtils.getHaNodeStateEventMessage(HaNodeState.HA_STATE_DISABLED, 0));
        }
        if (1 == configDataTypeMessageCount && isLinaEmulatorNeedstoSendHAStandbyEventForPrimary()) {
            logger.debug("Firing Standby Event for Primary for no failover active command");
            clusterCdEmulator.addMessage(HelperUtils.getHaNodeStateEventMessage(HaNodeState.HA_STATE_STANDBY, 0));
        }
        // Every branch above assigns a text, so the reply always has content.
        MessageType response = populateOutgoingResponse(message, responseContent, "CONFIG_XML_RESPONSE");
        commHandler.sendMsg(response);

        logger.info("Sent response back to CD for show message with msg id " + message.getMessageId());

        return true;
    }

    /**
     * Each anonymous handler only forwards to its method. Every cluster name shares one handler,
     * which switches on the message name. This must run after setupServer, since it uses
     * commHandler.
     */
    public void registerHandlersForIncomingMessages() {
        // Register all handlers below

        MsgHandler showDataTypeMessageHandler = new MsgHandler() {
            @Override
            public boolean handle(MessageType message) {
                return handleShowMessages(message);
            }

        };

        MsgHandler applyConfigDataTypeMessageHandler = new MsgHandler() {
            @Override
            public boolean handle(MessageType message) {
                return handleApplyConfigMessages(message);
            }

        };

        MsgHandler clusteringMessageHandler = new MsgHandler() {
            @Override
            public boolean handle(MessageType message) {
                return handleClusteringMessages(message);
            }

        };

        /**
         * Handling of CD request for Lina's Interface data
         */
        MsgHandler linaInterfaceChangeMessageHandler = new MsgHandler() {
            @Override
            public boolean handle(MessageType message) {
                return handleLinaInterfaceChangeQuery(message);
            }
        };

        // Registered names are what the other side sends. Cluster-Release-Request is registered
        // but falls to the default case and gets no reply.
        commHandler.registerHandler("SHOW_XML_REQUEST", showDataTypeMessageHandler);
        commHandler.registerHandler("CONFIG_XML_REQUEST", applyConfigDataTypeMessageHandler);
        // Responses from CD to requests this side sent are routed through the same clustering
        // handler.
        commHandler.registerHandler("Cluster-Register-Request", clusteringMessageHandler);
        commHandler.registerHandler("Cluster-Register-Heartbeat", clusteringMessageHandler);
        commHandler.registerHandler("Cluster-Hold-Request", clusteringMessageHandler);
        commHandler.registerHandler("Start-Config-Sequence", clusteringMessageHandler);
        commHandler.registerHandler("Cluster-Release-Request", clusteringMessageHandler);
        commHandler.registerHandler("Cluster-File-Copy-Request", clusteringMessageHandler);
        commHandler.registerHandler("Cluster-App-Conf-Apply-Request", clusteringMessageHandler);
        commHandler.registerHandler("Cluster-App-Conf-Finalize-Request", clusteringMessageHandler);
        commHandler.registerHandler("Cluster-App-Conf-Rollback-Request", clusteringMessageHandler);
        commHandler.registerHandler("Cluster-App-Sync-Done", clusteringMessageHandler);
        commHandler.registerHandler("End-Config-Sequence", clusteringMessageHandler);

        commHandler.registerHandler("Cluster-App-Conf-Apply-Response", clusteringMessageHandler);
        commHandler.registerHandler("Cluster-App-Conf-Finalize-Response", clusteringMessageHandler);
        commHandler.registerHandler("Cluster-App-Conf-Rollback-Response", clusteringMessageHandler);

        commHandler.registerHandler("Cluster-App-UnArchive-Response", clusteringMessageHandler);

        commHandler.registerHandler("Cd-Interface-Request", linaInterfaceChangeMessageHandler);

    }

    /**
     * args[0] is the device mode, 0 to 5 as in the mode constants.
     */
    public static void main(String args[]) {
        BasicConfigurator.configure();
        // Setup and registration both act on the shared instance from getLinaEmulator.
        LinaEmulator.getLinaEmulator().setupServer(Integer.parseInt(args[0]));

        LinaEmulator.getLinaEmulator().registerHandlersForIncomingMessages();
    }

    /**
     * The emulator's own handler accepts every message and does nothing; replies come only from
     * the handlers registered above.
     */
    @Override
    public boolean handle(MessageType message) {
        return true;
    }

    /**
     * Resetting the count makes the next fixed show reply the deployment info for the new mode.
     */
    public void setDeviceMode(int deviceMode) {
        this.deviceMode = deviceMode;
        showMessageCount = 0;
    }

    public int getDeviceMode() {
        return deviceMode;
    }

    /**
     * Set this status so as to toggle between app conf apply and finalize.
     * @param appConfigApplyStatus
     */
    public void setAppConfigApplyStatus(boolean appConfigApplyStatus) {
        this.appConfigApplyStatus = appConfigApplyStatus;
    }

    public boolean getAppConfigApplyStatus() {
        return appConfigApplyStatus;
    }

    /**
     * Flag to say if a clusterAppConfApply failure response is also sent
     * 
     * @param wantToSendAppConfigFailureFromSlave
     */
    public void setWantToSendAppConfigFailureResponseFlag(boolean wantToSendAppConfigFailureFromSlave) {
        wantToSendAppConfigFailureResponse = wantToSendAppConfigFailureFromSlave;
    }

    public boolean isWantToSendAppConfigFailureResponseFlagSet() {
        return wantToSendAppConfigFailureResponse;
    }

    /**
     * Cleared again by handleShowMessages after one show request uses it.
     */
    public void setLinaEmulatorNeedsToSendUpdatedShowClusterInfoResponseForMaster(boolean status) {
        linaEmulatorNeedsToSendUpdatedShowClusterInfoResponseForMaster = status;
    }

    public boolean isLinaEmulatorNeedsToSendUpdatedShowClusterInfoResponseForMaster() {
        return linaEmulatorNeedsToSendUpdatedShowClusterInfoResponseForMaster;
    }

    /**
     * While set, every delivery confirmation reports FAILURE.
     */
    public void setLinaEmulatorNeedstoSendClusterMessageDeliveryFailure(boolean status) {
        LinaEmulatorNeedstoSendClusterMessageDeliveryFailure = status;
    }

    public boolean isLinaEmulatorNeedstoSendClusterMessageDeliveryFailure() {
        return LinaEmulatorNeedstoSendClusterMessageDeliveryFailure;
    }

    public void setLinaEmulatorNeedstoSendHADisabledEvent(boolean status) {
        LinaEmulatorNeedstoSendHADisabledEvent = status;
    }

    public boolean isLinaEmulatorNeedstoSendHADisabledEvent() {
        return LinaEmulatorNeedstoSendHADisabledEvent;
    }

    public void setLinaEmulatorNeedstoSendHAStandbyEventForPrimary(boolean status) {
        linaEmulatorNeedstoSendHAStandbyEventForPrimary = status;
    }

    public boolean isLinaEmulatorNeedstoSendHAStandbyEventForPrimary() {
        return linaEmulatorNeedstoSendHAStandbyEventForPrimary;
    }

    public void setLinaEmulatorSendsResponseToShowXmlRequest(boolean status) {
        linaEmulatorSendsResponseToShowXmlRequest = status;
    }

    public boolean isLinaEmulatorSendsResponseToShowXmlRequest() {
        return linaEmulatorSendsResponseToShowXmlRequest;
    }

    public boolean isWantToSendAppConfigApplyRequestTwiceToASlave() {
        return wantToSendAppConfigApplyRequestTwiceToASlave;
    }

    public void setWantToSendAppConfigApplyRequestTwiceToASlave(boolean wantToSendAppConfigApplyRequestTwiceToASlave) {
        this.wantToSendAppConfigApplyRequestTwiceToASlave = wantToSendAppConfigApplyRequestTwiceToASlave;
    }

    /**
     * Prepare an End-Config-Sequence message which can be sent to CD to wrap
     * up the config sequence.
     */
    public MessageType prepareEndNotificationMessage() {
        // Same addressing as createMessageEnvelop, from node 253 to node 123 with a fresh id, and
        // no content.
        final MessageType endNotificationMsg = new MessageType();
        endNotificationMsg.setName("End-Config-Sequence");

        final AddressType src = new AddressType();
        src.setClientId(1);
        src.setNodeId(253);

        final AddressType destination = new AddressType();
        destination.setClientId(1);
        destination.setNodeId(123);
        endNotificationMsg.setTo(destination);
        endNotificationMsg.setFrom(src);
        endNotificationMsg.setMessageId(String.valueOf(nextMessageId.incrementAndGet()));
        return endNotificationMsg;
    }

    /**
     * Polls the done flag once a second for at most 100 seconds and returns silently on timeout.
     * The caller tells completion from timeout only by reading haSecondaryTestDone. Nothing in
     * this class sets that flag back to false.
     */
    public void waitForSecondaryToFinishExecution() {
        int maxRetries = 100; // Max. secs to wait
        int curRetries = 0;
        // The post-increment counts each wait, so the loop sleeps at most 100 times.
        while (haSecondaryTestDone == false && curRetries++ < maxRetries) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    /**
     * Queued on ClusterCdEmulator, so a registration must have come first, unlike
     * sendHaEventMessageToCD, which sends directly.
     */
    public void sendLinaEvents(HaNodeState linaEventState, int nodeId) {
        assert null != clusterCdEmulator;
        clusterCdEmulator.addMessage(HelperUtils.getHaNodeStateEventMessage(linaEventState, nodeId));
        logger.info("Sent " + linaEventState + " for the nodeId " + nodeId);
    }
}
