/*
 * Relays traffic between remote managers, each reached over its own tunnel, and the local config
 * dispatcher (CD), reached over message channels. Inbound tunnel messages are decoded by type code
 * in handleMessage and placed on four blocking queues, each drained by its own worker thread.
 * Replies from CD arrive through handle and are turned back into outbound messages. A deployment
 * runs: ready notification, deploymentQueue, DeploymentWorker (skip checks, download,
 * StartDeployment to CD, timeout timer), CD status, statusQueue, DeployStatusWorker (record
 * update, timer reset), messageQueue, then MessageWorker, which broadcasts to every manager. start
 * must run first, and connect then reconciles managers every 60 seconds.
 */
package com.cisco.ccm;

import com.cisco.ccm.util.SFDB;
import com.cisco.deploy.DeploymentDatabaseRecord;
import com.cisco.deploy.Status;
import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.NgfwApplication;
import com.cisco.ngfw.messageinterface.CommunicationHandler;
import com.cisco.ngfw.messageinterface.MsgHandler;
import com.cisco.ngfw.messagelayer.MsgLayer;
import com.cisco.ngfw.messages.AbortDeployment;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.CDInitializationStatus;
import com.cisco.ngfw.messages.CDMessage;
import com.cisco.ngfw.messages.CDMessageContainer;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.DeploymentStatusUpdate;
import com.cisco.ngfw.messages.FileTransferMessage;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.NodeStatus;
import com.cisco.ngfw.messages.PostDeployUpdateMessage;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.messages.manager.CCMMessage;
import com.cisco.ngfw.messages.manager.DeploymentDatabaseReady;
import com.cisco.ngfw.messages.manager.DeploymentDatabaseRequest;
import com.cisco.ngfw.messages.manager.QueryDeploymentStatus;
import com.cisco.ngfw.utils.CustomExecutors;
import com.cisco.ngfw.utils.MaskUtil;
import com.cisco.ngfw.utils.PostDeployUtils;
import com.cisco.ngfw.utils.Util;
import com.cisco.sftunnel.NotConnectedException;
import com.cisco.sftunnel.TunnelClient;
import com.cisco.sftunnel.file.FileStatusHandler;
import com.cisco.sftunnel.file.FileStreamer;
import com.cisco.sftunnel.file.FileTransferInfo;
import com.cisco.sftunnel.message.MessageNotReceivedException;
import com.cisco.sftunnel.message.TunnelMessage;
import com.cisco.sftunnel.message.TunnelMessageHandler;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Implementation of Config Communication Manager (CCM). Provides the following
 * functionality: <br>
 * <ul>
 * <li>Facility to receive and store collections of database records from a remote manager. These will be organized by transaction and
 * versioned records.</li>
 * <li>Ability to initiate deployments with the local Config Dispatcher</li>
 * <li>Communication facility for sending Lina commands and other messages</li>
 * </ul>
 *
 */
public class ConfigCommunicationManager implements TunnelMessageHandler, NgfwApplication, MsgHandler {

    /**
     * Settings file read once by start. When it is absent, every setting keeps its DEFAULT_ value,
     * and an entry that won't parse is logged and falls back to its default too.
     */
    public static final String PROPERTIES_FILE = Util.relocate("/etc/sf/ccm.properties");

    /**
     * Key for the delay in milliseconds between tunnel connect retries in addManager; it is read
     * with getLongProperty rather than getIntegerProperty.
     */
    public static final String PROP_CCM_CSM_RETRY_INTERVAL = "ccm_csm_retry_interval";

    /**
     * The time to wait before aborting a file streaming operation.
     */
    public static final String PROP_FILE_STREAM_TIMEOUT = "file.stream.timeout";
    /**
     * The amount of times to retry a file streaming operation.
     */
    public static final String PROP_FILE_STREAM_MAX_RETRY_COUNT = "file.stream.retrycount";
    /**
     * The amount of time to wait for exporting a deployment to fail.
     */
    public static final String PROP_EXPORT_TIMEOUT = "export.timeout";
    /**
     * The amount of seconds to wait before reconnecting the tunnel.
     */
    public static final String PROP_RECONNECT_INTERVAL = "reconnect.interval";
    /**
     * The amount of seconds to wait before asking for the latest deployment status.
     */
    public static final String PROP_POLL_INTERVAL = "polling.interval";
    /**
     * The amount of time to wait before failing a deployment package download phase.
     */
    public static final String PROP_DOWNLOAD_TIMEOUT = "download.timeout";
    /**
     * The amount of deployment items to maintain in the database (including current)
     */
    public static final String PROP_HISTORY_SIZE = "history.size";
    /**
     * The size of the thread pool to allocate.
     */
    public static final String PROP_THREAD_POOL_SIZE = "threadpool.size";
    /**
     * CHANNEL_PROPERTIES is built from this value when the class loads, so assigning BASE_PATH
     * afterwards doesn't move the channel file that the static initializer reads.
     */
    public static String BASE_PATH = "/var/cisco/ngfwManager";
    public static String CHANNEL_PROPERTIES = BASE_PATH + "/channelStrings.properties";
    /**
     * Both endpoints are set once by the static initializer, from the channel file or from the ipc
     * fallbacks below. start uses them for the peer map and for every outbound message route.
     */
    public static String CD_SERVER_ENDPOINT;
    public static String CD_PUBLISHER_ENDPOINT;
    public static final String OFFBOX_CD_ASYNC_MSG_SERVER = "OFFBOX_CD_ASYNC_MSG_SERVER";
    public static final String OFFBOX_CD_PUBLISH_SERVER = "OFFBOX_CD_PUBLISH_SERVER";
    /**
     * Fallback endpoints, used only when the channel file can't be opened, read or parsed.
     */
    public static final String OFFBOX_CD_ASYNC_MSG_SERVER_ENDPOINT = "ipc:///tmp/cd-async";
    public static final String OFFBOX_CD_PUBLISH_SERVER_ENDPOINT = "ipc:///tmp/cd-publish-server";

    /**
     * Channel to CD, created and connected in start. handle callbacks and every sendMsg call
     * depend on start having run first.
     */
    private CommunicationHandler configDispatcher = null;
    /**
     * The record most recently handed to CD. DeploymentWorker writes it just before sending
     * StartDeployment, and handleDeploymentStatus clears it once a SUCCESS or FAILURE for the same
     * transaction arrives.
     */
    private DeploymentDatabaseRecord activeDeployment = null;

    // Default configurations
    public static final long DEFAULT_CCM_CSM_RETRY_INTERVAL = 1000L;
    /**
     * exportTimeout and pollInterval are used as seconds, and the reconnect interval is in seconds
     * per its key's doc. The retry interval above is in milliseconds. Example: an export timeout
     * of 2100 s lets a deployment sit 35 minutes without a new phase before the timeout processor
     * runs.
     */
    public static final int DEFAULT_FILE_STREAM_TIMEOUT = 1800;
    public static final int DEFAULT_FILE_STREAM_MAX_RETRY_COUNT = 5;
    public static final int DEFAULT_EXPORT_TIMEOUT = 2100;
    public static final int DEFAULT_RECONNECT_INTERVAL = 30;
    public static final int DEFAULT_DEPLOYMENT_POLL_INTERVAL = 600;
    public static final int DEFAULT_DOWNLOAD_TIMEOUT = 1800;
    /**
     * Handed to each DownloadManager as its deployment history size when the manager is created.
     */
    public static final int DEFAULT_HISTORY_SIZE = 1;
    /**
     * Core size of ccmExecutorService, which runs tunnel connect retries and the 60-second connect
     * sweep.
     */
    public static final int DEFAULT_THREAD_POOL_SIZE = 3;
    /**
     * Key under which the one live deploy timeout entry is stored in processorMap; start replaces
     * it with the local authority. Every deployment uses the same key, so a new entry replaces the
     * previous one.
     */
    private static String DTP_UNIQUE_ID = "Single_Context";

    /**
     * Static and set only by handleCDInitializationStatusMessage. Until it is true, every ready
     * notification is answered SKIPPED; once it is true, handle ignores further init messages.
     */
    private static boolean isCDInitializationComplete = false;

    /**
     * Thread names for the four workers, which start creates and connect revives when they have
     * died.
     */
    public static String CCM_DEPLOYMENT = "CCMDeploymentTh";
    public static String CCM_LINA_COMAND = "CCMLinaCommandTh";
    public static String CCM_MESSAGE = "CCMMessageTh";
    public static String CCM_STATUS = "CCMStatusTh";

    /**
     * Shared Jackson mapper used by handle to read DeploymentStatus and NodeStatus JSON from CD.
     */
    private static ObjectMapper mapper = new ObjectMapper();
    static final Logger logger = LogManager.getLogger(ConfigCommunicationManager.class.getName());

    static {

        // init enpoints
        final Properties chProperties = new Properties();
        // Runs once at class load. Any exception switches both endpoints to the ipc defaults. If
        // the file loads but lacks a key, getProperty yields null for that endpoint, and no
        // fallback applies to it.
        FileInputStream chPropFileIn = null;
        String channelPropFileStr = Util.relocate(CHANNEL_PROPERTIES);
        try {
            chPropFileIn = new FileInputStream(channelPropFileStr);
            chProperties.load(chPropFileIn);

            CD_SERVER_ENDPOINT = chProperties.getProperty(OFFBOX_CD_ASYNC_MSG_SERVER);
            CD_PUBLISHER_ENDPOINT = chProperties.getProperty(OFFBOX_CD_PUBLISH_SERVER);
        } catch (Exception e) {
            logger.error(channelPropFileStr + " file issue", e);
            CD_SERVER_ENDPOINT = OFFBOX_CD_ASYNC_MSG_SERVER_ENDPOINT;
            CD_PUBLISHER_ENDPOINT = OFFBOX_CD_PUBLISH_SERVER_ENDPOINT;
        } finally {
            // Closing happens in finally, so the stream is released whether loading succeeded or
            // fell back.
            if (null != chPropFileIn) {
                try {
                    chPropFileIn.close();
                } catch (IOException e) {
                    logger.error("Unable to close input stream for file : " + channelPropFileStr);
                }
            }
        }
    }

    /**
     * Registered managers keyed by manager UUID. It is a ConcurrentHashMap because connect, the
     * workers, tunnel callbacks and CD callbacks all read it. A manager is put here before its
     * tunnel connects, so being present does not mean being reachable.
     */
    Map<String, ManagerData> managerMap = new ConcurrentHashMap<>();
    /**
     * Holds at most one entry, under DTP_UNIQUE_ID: the scheduled deploy timeout paired with its
     * processor. The entry is replaced on each new deployment or new in-progress phase, and
     * removed on SUCCESS or FAILURE.
     */
    Map<String, FutureAndProcessor> processorMap = new ConcurrentHashMap<>();
    /**
     * Single-thread scheduler used only for deploy timeout processors, so connect retries on
     * ccmExecutorService never share its thread.
     */
    ScheduledExecutorService timeoutExecutor = null;
    ScheduledExecutorService ccmExecutorService = null;

    /**
     * Workers draining deploymentQueue, commandQueue, messageQueue and statusQueue. All stay null
     * in integration mode, and until start creates them.
     */
    Thread deploymentThread, commandThread, workThread, messageThread;
    DeploymentWorker deploymentWorker;
    LinaCommandWorker commandWorker;
    StatusWorker statusWorker;
    MessageWorker messageWorker;
    /**
     * Runtime settings, overwritten by start from the properties file. ManagerData copies several
     * of them when each manager is built, so a later change reaches only managers created
     * afterwards.
     */
    int exportTimeout = DEFAULT_EXPORT_TIMEOUT;
    int reconnectInterval = DEFAULT_RECONNECT_INTERVAL;
    int pollInterval = DEFAULT_DEPLOYMENT_POLL_INTERVAL;
    int downloadTimeout = DEFAULT_DOWNLOAD_TIMEOUT;
    int fileStreamTimeout = DEFAULT_FILE_STREAM_TIMEOUT;
    int fileStreamMaxRetryCount = DEFAULT_FILE_STREAM_MAX_RETRY_COUNT;
    long ccmCsmRetryInterval = DEFAULT_CCM_CSM_RETRY_INTERVAL;
    int historySize = DEFAULT_HISTORY_SIZE;
    int threadPoolSize = DEFAULT_THREAD_POOL_SIZE;

    /**
     * Monitor guarding bActiveDeployment. It makes the check-then-set in handleMessage, and the
     * busy check in LinaCommandWorker, atomic with respect to each other.
     */
    Object deploymentLock = new Object();
    /**
     * True from accepting a ready notification (or resuming a deployment) until DeploymentWorker
     * finishes with that record. That span covers download and sending StartDeployment, but not
     * waiting for CD's final status. While true, new ready notifications are SKIPPED and Lina
     * commands are answered BUSY.
     */
    Boolean bActiveDeployment = false;
    /**
     * Loop condition of every worker. Workers started while it is false exit at once, which is why
     * connect restarts dead threads when it flips this to true.
     */
    AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Capacity of one: a put blocks until DeploymentWorker has taken the pending record.
     */
    BlockingQueue<DeploymentDatabaseRecord> deploymentQueue = new LinkedBlockingQueue<>(1);
    /**
     * The other queues are unbounded, so the messageQueue puts made while holding deploymentLock
     * never block on capacity.
     */
    BlockingQueue<MessageType> commandQueue = new LinkedBlockingQueue<>();
    BlockingQueue<Work> statusQueue = new LinkedBlockingQueue<>();
    BlockingQueue<CCMMessage> messageQueue = new LinkedBlockingQueue<>();

    /**
     * Set when the first launcher argument is "integration". Then start skips tunnels and workers
     * and sends one test command to CD instead.
     */
    AtomicBoolean integration = new AtomicBoolean(false);

    /**
     * No setup happens here; all configuration, executors and connections are created in start.
     */
    public ConfigCommunicationManager() throws Exception {

    }

    /**
     * Returns defaultValue when the key is absent or unparsable. Example: "abc" logs an error and
     * yields the default, while "2500" yields 2500. On a parse failure value keeps the default,
     * because the assignment happens only after parseInt succeeds.
     */
    protected int getIntegerProperty(Properties config, String key, int defaultValue) {
        int value = defaultValue;
        try {
            String stringValue = config.getProperty(key);
            if (stringValue != null) {
                value = Integer.parseInt(stringValue);
            }
        } catch (NumberFormatException nfe) {
            logger.error(String.format("Invalid configuration: '%s' must be an integer (%s)", key, PROPERTIES_FILE));
        }
        return value;
    }

    /**
     * Same contract as getIntegerProperty, parsing with Long.parseLong.
     */
    protected long getLongProperty(Properties config, String key, long defaultValue) {
        long value = defaultValue;
        try {
            String stringValue = config.getProperty(key);
            if (stringValue != null) {
                value = Long.parseLong(stringValue);
            }
        } catch (NumberFormatException nfe) {
            logger.error(String.format("Invalid configuration: '%s' must be a long (%s)", key, PROPERTIES_FILE));
        }
        return value;
    }

    /**
     * Order matters: settings, then the executors that connect and addManager schedule on, then
     * manager discovery, then the CD channel and its handlers, then the workers. Workers start
     * even if no manager was found. Their loops then end at once because running is false, and
     * connect's periodic sweep later revives them.
     */
    @Override
    public void start() throws InterruptedException, NotConnectedException, IOException {

        logger.info("Starting Config Communication Manager...");

        // load config
        Properties config = new Properties();
        File propertiesFile = new File(PROPERTIES_FILE);
        // A missing file is passed over silently, and a read error is only logged. Any key not
        // read keeps its default through the getters below.
        if (propertiesFile.exists()) {
            try {
                logger.info(String.format("Loading configuration from %s", PROPERTIES_FILE));
                config.load(new FileReader(propertiesFile));
                for (String key : config.stringPropertyNames()) {
                    logger.info(String.format("Using custom value for %s (%s)", key, config.getProperty(key)));
                }
            } catch (IOException e) {
                logger.warn(String.format("Failed to load configuration from %s: %s", PROPERTIES_FILE, e.getLocalizedMessage()));
            }
        }

        // Each setting is parsed independently, so one bad value only resets that one setting.
        exportTimeout = getIntegerProperty(config, PROP_EXPORT_TIMEOUT, DEFAULT_EXPORT_TIMEOUT);
        reconnectInterval = getIntegerProperty(config, PROP_RECONNECT_INTERVAL, DEFAULT_RECONNECT_INTERVAL);
        pollInterval = getIntegerProperty(config, PROP_POLL_INTERVAL, DEFAULT_DEPLOYMENT_POLL_INTERVAL);
        downloadTimeout = getIntegerProperty(config, PROP_DOWNLOAD_TIMEOUT, DEFAULT_DOWNLOAD_TIMEOUT);
        historySize = getIntegerProperty(config, PROP_HISTORY_SIZE, DEFAULT_HISTORY_SIZE);
        fileStreamTimeout = getIntegerProperty(config, PROP_FILE_STREAM_TIMEOUT, DEFAULT_FILE_STREAM_TIMEOUT);
        fileStreamMaxRetryCount = getIntegerProperty(config, PROP_FILE_STREAM_MAX_RETRY_COUNT, DEFAULT_FILE_STREAM_MAX_RETRY_COUNT);
        threadPoolSize = getIntegerProperty(config, PROP_THREAD_POOL_SIZE, DEFAULT_THREAD_POOL_SIZE);
        ccmCsmRetryInterval = getLongProperty(config, PROP_CCM_CSM_RETRY_INTERVAL, DEFAULT_CCM_CSM_RETRY_INTERVAL);

        Set<String> tunnelClientSet = null;

        // Only the first launcher argument is checked, and it must equal "integration" exactly.
        if ((AppLauncher.getArguments().length > 0) && (AppLauncher.getArguments()[0].equals("integration"))) {
            integration.set(true);
        }

        // Created before connect because addManager and connect schedule their retries and sweeps
        // on ccmExecutorService.
        ccmExecutorService = Executors.newScheduledThreadPool(threadPoolSize,
                CustomExecutors.customThreadFactory("CCMExecutor"));
        timeoutExecutor = Executors.newSingleThreadScheduledExecutor(CustomExecutors.customThreadFactory("CCMTimeout"));
        // Replaces the static default key with the local authority. An IOException here propagates
        // out of start.
        DTP_UNIQUE_ID = Util.getLocalAuthority();

        if (!integration.get()) {
            // start Runnable to get Managers
            // start Runnable to connect all Managers

            connect();

            // keySet is a live view of managerMap, so this emptiness check sees the managers just
            // added by connect. running then gates every worker loop.
            tunnelClientSet = managerMap.keySet();

            // possibly handle case that some but not all tunnels could connect
            if (tunnelClientSet.isEmpty() == false) {
                running.set(true);
            }
        }

        // Only peer endpoints are supplied; the own map stays empty.
        Map<MsgLayer.CHANNEL_PROPERTY, String> peer = new HashMap<>();
        Map<MsgLayer.CHANNEL_PROPERTY, String> own = new HashMap<>();
        peer.put(MsgLayer.CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT, CD_SERVER_ENDPOINT);
        peer.put(MsgLayer.CHANNEL_PROPERTY.PUB_SUB_PUBLISHER_ENDPOINT, CD_PUBLISHER_ENDPOINT);

        configDispatcher = new CommunicationHandler(peer, own, "CCMtoCD");
        // Every outbound message name routes to the same CD server endpoint: the two deployment
        // messages and the three kinds of command traffic forwarded from managers.
        HashMap<String, String> msgChannelMap = new HashMap<>();
        msgChannelMap.put(StartDeployment.class.getSimpleName(), CD_SERVER_ENDPOINT);
        msgChannelMap.put(AbortDeployment.class.getSimpleName(), CD_SERVER_ENDPOINT);
        msgChannelMap.put("LinaShowCommand", CD_SERVER_ENDPOINT);
        msgChannelMap.put("Node-Status-Request", CD_SERVER_ENDPOINT);
        msgChannelMap.put("CD-Message-Request", CD_SERVER_ENDPOINT);

        configDispatcher.setMsgChannelMap(msgChannelMap);
        configDispatcher.connect();
        // Each name registered here has a matching branch in handle. "Node-Cert-Event" and
        // "FILE-TRANSFER-MESSAGE" arrive on the same handler.
        configDispatcher.registerHandler(DeploymentStatus.class.getSimpleName(), this);
        configDispatcher.registerHandler(DeploymentStatusUpdate.class.getSimpleName(), this);
        configDispatcher.registerHandler("LinaShowResponse", this);
        configDispatcher.registerHandler(NodeStatus.class.getSimpleName(), this);
        configDispatcher.registerHandler("CD-Message-Response", this);
        configDispatcher.registerHandler("FILE-TRANSFER-MESSAGE", this);
        configDispatcher.registerHandler("CD_INITIALIZATION_STATUS_MESSAGE", this);
        configDispatcher.registerHandler("Node-Cert-Event", this);

        // for integration tests only... send a message after 5s
        if (integration.get()) {
            // Integration only: builds a LinaShowCommand from client id 3 and sends it to CD after
            // a 5 second pause. The reply comes back through handleLinaResponse, which in this
            // mode only logs it.
            MessageType message = new MessageType();
            message.setContent(
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?><show-data config-action=\"merge\" errors=\"continue\"><cli id=\"0\">show checksum</cli></show-data>");
            AddressType from = new AddressType();
            from.setClientId(3);
            message.setFrom(from);
            message.setName("LinaShowCommand");
            message.setMessageId("testMessage");

            Thread.sleep(5000);
            configDispatcher.sendMsg(message);
        } else {
            // Normal mode: each of the four workers gets its own named thread, so a blocked
            // download never delays commands or outbound messages.
            deploymentWorker = new DeploymentWorker(this);
            deploymentThread = new Thread(deploymentWorker, CCM_DEPLOYMENT);
            deploymentThread.start();
            commandWorker = new LinaCommandWorker();
            commandThread = new Thread(commandWorker, CCM_LINA_COMAND);
            commandThread.start();
            messageWorker = new MessageWorker();
            messageThread = new Thread(messageWorker, CCM_MESSAGE);
            messageThread.start();
            statusWorker = new StatusWorker(this);
            workThread = new Thread(statusWorker, CCM_STATUS);
            workThread.start();
        }

        logger.info("Config Communication Manager started successfully.");
    }

    /**
     * Acts only when running is true, so it does nothing in integration mode or if no manager was
     * ever found. It lowers the flag, disconnects CD, shuts down both executors (dropping connect
     * sweeps and deploy timeouts), interrupts the workers blocked in take or poll, waits for three
     * of them, and then tears down every manager.
     */
    @Override
    public void stop() {

        if (running.get()) {

            logger.info("shutting down");
            running.set(false);

            // disconnect from the message channel
            if (null != configDispatcher) {
                logger.debug("DISCONNECT CCM");
                configDispatcher.disconnect();
            }

            ccmExecutorService.shutdownNow();
            timeoutExecutor.shutdownNow();

            if ((deploymentThread != null) && (deploymentThread.isAlive()))  {
                logger.debug("stopping deployments...");
                deploymentThread.interrupt();
            }

            if ((commandThread != null) && (commandThread.isAlive()))  {
                logger.debug("stopping commands...");
                commandThread.interrupt();
            }

            if ((messageThread != null) && (messageThread.isAlive()))  {
                logger.debug("stopping messenger...");
                messageThread.interrupt();
            }

            if ((workThread != null) && (workThread.isAlive())) {
                logger.debug("stopping worker...");
                workThread.interrupt();
            }

            // An interrupt during a join skips the remaining joins, but not the manager teardown
            // below.
            try {
                deploymentThread.join();
                logger.debug("deployments stopped");
                messageThread.join();
                logger.debug("messenger stopped");
                workThread.join();
                logger.debug("worker stopped");
            } catch (InterruptedException e) {
                // fall threw
            }

            // stop all the tunnels and remove all data maps
            for (Map.Entry<String, ManagerData> managerDataEntry : managerMap.entrySet()) {
                // Iterating a ConcurrentHashMap while removeManager deletes entries is allowed. A
                // failure tearing down one manager is logged and the loop moves on to the next.
                ManagerData managerData = managerDataEntry.getValue();

                try {
                    if (managerData != null) {
                        removeManager(managerDataEntry.getKey());
                    }
                } catch (Exception ex) {
                    logger.error(String.format("failed to remove manager  %s ", managerDataEntry.getKey()), ex);
                }
            }

            logger.info("exiting...");
        }
    }

    /**
     * Supplies no Hibernate mapping files of its own; the queries below go through AppLauncher's
     * session factory.
     */
    @Override
    public List<String> getHbmFiles() {
        return null;
    }

    /**
     * Runs each Work from statusQueue in arrival order on one thread, so status database lookups
     * and timeout resets never overlap each other. A JSON failure in one item is logged and the
     * loop continues; an interrupt ends the thread.
     */
    private class StatusWorker implements Runnable {
        private ConfigCommunicationManager mgr;

        public StatusWorker(ConfigCommunicationManager configCommunicationManager) {
            mgr = configCommunicationManager;
        }

        @Override
        public void run() {
            try {
                // running is checked only between items. take blocks indefinitely, so stopping
                // relies on the interrupt sent by stop.
                while (running.get()) {
                    try {
                        Work work = statusQueue.take();
                        // process status request
                        logger.debug("got status work: " + work.workId());
                        work.doWork(mgr);
                    } catch (JsonProcessingException e) {
                        logger.error("Unable to create status message: " + e.getLocalizedMessage());
                    }
                }
            } catch (InterruptedException e) {
                logger.debug("shutting down event thread...");
            }
        }
    }

    /**
     * Sends one queued message to one manager on that manager's executor. The manager is looked up
     * again when the task runs, because it may have been removed during the 5 ms delay; in that
     * case the message is silently dropped.
     */
    private class MessageWorkUnit implements Runnable {

        private String managerUuid;
        private CCMMessage message;

        public MessageWorkUnit(String managerUuid, CCMMessage message) {
            super();
            this.managerUuid = managerUuid;
            this.message = message;
        }

        @Override
        public void run() {

            ManagerData managerData = managerMap.get(managerUuid);

            if (managerData == null) {
                return;
            }

            // Each send gets its own CCMMessage built from the shared one, since the same queued
            // message is handed to every manager.
            CCMMessage messageToSend = new CCMMessage(message);
            managerData.sendMessage(messageToSend);
        }
    }

    /**
     * Broadcasts every queued message to every registered manager, not just the one that asked.
     * Each manager's executor has one thread and every task uses the same 5 ms delay, so messages
     * reach a given manager in queue order.
     */
    private class MessageWorker implements Runnable {

        @Override
        public void run() {
            try {
                while (running.get()) {
                    CCMMessage message = messageQueue.take();
                    logger.info(String.format("Sending message: %s to Manager ", message.typeName()));
                    // 1) single thread iterating over the manager list and scheduling them with 5ms delay
                    // to send messages.
                    // 2) In scheduled future we are in turn using a tunnel client executor(single thread)
                    // to pass these messages to TunnelClient
                    // 3) Tunnel Client makes sure that only one thread is accessing its sendMessage.

                    for (Map.Entry<String, ManagerData> managerDataEntry : managerMap.entrySet()) {
                        ManagerData managerData = managerDataEntry.getValue();
                        if (managerData == null) {
                            continue;
                        }

                        logger.info("Sending message to manager: " + managerDataEntry.getKey());
                        // In integration mode messages are still taken from the queue but are
                        // discarded rather than scheduled.
                        if (!integration.get()) {
                            managerData.getManagerExecutorService().schedule(new MessageWorkUnit(managerDataEntry.getKey(), message), 5,
                                    TimeUnit.MILLISECONDS);
                        }
                    }
                }
            } catch (InterruptedException e) {
                // fall through
                logger.error("Messageworker is interrupted ");
            }

        }

    }

    /**
     * The entry is removed before teardown, so MessageWorkUnit and other lookups stop finding the
     * manager while its executor and tunnel shut down. An unknown UUID is a no-op.
     */
    private void removeManager(String managerUuid) {
        ManagerData managerData = managerMap.get(managerUuid);
        if (managerData == null) {
            return;
        }
        managerMap.remove(managerUuid);
        managerData.removeManager();
    }

    /**
     * Registers the manager before connecting, so it counts toward running even while its tunnel
     * is down. If the tunnel is not active, a connect task starts after 5 ms and reschedules
     * itself every ccmCsmRetryInterval ms (default 1000). This repeats until connectTunnel returns
     * true or the manager is removed. If the ManagerData constructor throws, the exception escapes
     * to connect before the put.
     */
    private void addManager(String managerUuid) throws Exception {

        ManagerData managerData = new ManagerData(managerUuid);
        managerMap.put(managerUuid, managerData);

        try {
            // first time just try to connect with CSM, don't wait
            if (managerData.isManagerAvailable() == false) {
                ccmExecutorService.schedule(new Runnable() {
                    // The anonymous task gets its UUID through init. It re-reads the map on every
                    // run, so removing the manager ends the retry chain.
                    private String managerUuid;

                    @Override
                    public void run() {
                        boolean status = false;
                        try {
                            ManagerData managerData = managerMap.get(managerUuid);
                            if (managerData == null) {
                                logger.info("manager " + managerUuid + " is no longer registered");
                                return;
                            }

                            logger.info("in scheduler connect tunnel for " + managerUuid);
                            status = managerData.connectTunnel();
                        } catch (Exception ex) {
                            logger.error("excepton while connecting ", ex);
                        }

                        // retry until the tunnel is connected
                        if (status == false) {
                            // A connect exception also lands here, because status stays false; the
                            // same task object is rescheduled.
                            ccmExecutorService.schedule(this, ccmCsmRetryInterval, TimeUnit.MILLISECONDS);
                        }
                    }

                    private Runnable init(String managerUuid) {
                        this.managerUuid = managerUuid;
                        return this;
                    }
                }.init(managerUuid), 5, TimeUnit.MILLISECONDS);
            }
        } catch (Exception ex) {
            logger.error(String.format("failed to connect to tunnel client %s ", managerUuid), ex);
            // continue with other manager UUIDs
        }
    }

    /**
     * Reconciles managerMap with the UUIDs stored in SFDB, removing first and adding second. If
     * any manager now exists and running was false, it sets running and restarts each worker
     * thread that has died, clearing that worker's queue so stale work isn't replayed. Finally it
     * schedules itself again 60 seconds later, which makes it the periodic sweep. An exception
     * from SFDB leaves before that reschedule.
     */
    private void connect() throws IOException, InterruptedException {

        List<String> mgrUuids = SFDB.getManagerUUIDs();

        Set<String> oldMgrUuidSet = managerMap.keySet();
        Set<String> newMgrUuidSet = new HashSet<>(mgrUuids);

        Set<String> addedManagers;
        Set<String> removedManagers;

        // Added managers are the union minus the old set, that is, the new set minus the old.
        // Example: registered {A, B} and stored {B, C} give added {C}.
        Set<String> tmpUuidSet = new HashSet<>(oldMgrUuidSet);
        tmpUuidSet.addAll(newMgrUuidSet);
        tmpUuidSet.removeAll(oldMgrUuidSet);

        addedManagers = tmpUuidSet;

        // Removed managers are the union minus the new set. With the same example this gives {A}.
        // Both sets are copies, so the live keySet view is never modified by this arithmetic.
        tmpUuidSet = new HashSet<>(oldMgrUuidSet);
        tmpUuidSet.addAll(newMgrUuidSet);
        tmpUuidSet.removeAll(newMgrUuidSet);

        removedManagers = tmpUuidSet;

        // Removals run before additions, so a UUID that disappears is torn down before any new
        // manager starts connecting.
        if ((removedManagers != null) && (removedManagers.size() > 0)) {
            for (String managerUuid : removedManagers) {
                removeManager(managerUuid);
            }
        }

        if ((addedManagers != null) && (addedManagers.size() > 0)) {
            for (String managerUuid : addedManagers) {
                try {
                    addManager(managerUuid);
                } catch (Exception ex) {
                    logger.error("error while adding manager " + managerUuid, ex);
                }
            }
        }

        // The null checks mean nothing is revived before start has created the threads, as on the
        // first call from start.
        if ((managerMap.isEmpty() == false) && (running.get() == false)) {

            logger.info("managers detected setting running flag to true");
            running.set(true);

            if ((deploymentThread != null) && (deploymentThread.isAlive() == false)) {
                logger.info("restarting deployment thread");
                deploymentQueue.clear();
                deploymentWorker = new DeploymentWorker(this);
                deploymentThread = new Thread(deploymentWorker, CCM_DEPLOYMENT);
                deploymentThread.start();
            }

            if ((commandThread != null) && (commandThread.isAlive() == false)) {
                logger.info("restarting command thread");
                commandQueue.clear();
                commandWorker = new LinaCommandWorker();
                commandThread = new Thread(commandWorker, CCM_LINA_COMAND);
                commandThread.start();
            }

            if ((messageThread != null) && (messageThread.isAlive() == false)) {
                logger.info("restarting mesageWorker thread");
                messageQueue.clear();
                messageWorker = new MessageWorker();
                messageThread = new Thread(messageWorker, CCM_MESSAGE);
                messageThread.start();
            }

            if ((workThread != null) && (workThread.isAlive() == false)) {
                logger.info("restarting work thread");
                statusQueue.clear();
                statusWorker = new StatusWorker(this);
                workThread = new Thread(statusWorker, CCM_STATUS);
                workThread.start();
            }
        }

        // Runs whether or not anything changed; this self-rescheduling is the only thing that
        // repeats the sweep.
        ccmExecutorService.schedule(new Runnable() {

            @Override
            public void run() {
                try {
                    connect();
                } catch (Exception ex) {
                    logger.error("excepton while connecting ", ex);
                }
            }

        }, 60, TimeUnit.SECONDS);

    }

    /**
     * Forwards manager commands (Lina show, node status and CD message requests) to CD one at a
     * time. While a deployment is active, the command is not forwarded. Instead, a
     * LinaShowResponse with content BUSY and the command's messageId is queued for the managers
     * with code 1539, the same code handleLinaResponse uses for real replies.
     */
    private class LinaCommandWorker implements Runnable {
        @Override
        public void run() {
            try {
                while (running.get()) {
                    MessageType command = commandQueue.take();

                    // respond with busy status for LINA commands if
                    // deployment was in-flight.
                    synchronized (deploymentLock) {
                        if (bActiveDeployment) {
                            MessageType response = new MessageType();
                            response.setContent("BUSY");
                            response.setMessageId(command.getMessageId());
                            response.setTimestamp(System.currentTimeMillis());
                            response.setName("LinaShowResponse");
                            // messageQueue is unbounded, so this put inside the lock doesn't wait
                            // for capacity.
                            messageQueue.put(new CCMMessage(1539, CCMMessage.toXML(response)));
                            command = null;
                        }
                    }

                    if (command != null) {
                        logger.info(String.format("Passing %s to Config Dispatcher...", command.getName()));
                        logger.debug(command.getContent());
                        configDispatcher.sendMsg(command);
                    }
                }
            } catch (InterruptedException e) {
                logger.debug("shutting down command worker thread...");
            }
        }
    }

    /**
     * Handles one record at a time from deploymentQueue. If pollInterval seconds (default 600)
     * pass with nothing queued, it queues a DeploymentDatabaseRequest for the managers. For a
     * record, it skips duplicates and stale versions, downloads if the record isn't ready yet,
     * then sends StartDeployment to CD and arms the deploy timeout.
     */
    private class DeploymentWorker implements Runnable {

        private ConfigCommunicationManager manager;

        public DeploymentWorker(ConfigCommunicationManager configCommunicationManager) {

            this.manager = configCommunicationManager;
        }

        @Override
        public void run() {
            try {
                while (running.get()) {
                    // A null result means the poll timed out, not that the queue was closed.
                    DeploymentDatabaseRecord record = deploymentQueue.poll(pollInterval, TimeUnit.SECONDS);

                    if (record == null) {
                        // request update from UM
                        DeploymentDatabaseRequest request = new DeploymentDatabaseRequest();
                        request.setTimestamp(System.currentTimeMillis());

                        try {
                            // If the authority can't be read, the request still goes out, just
                            // without a device UUID.
                            request.setDeviceUuid(Util.getLocalAuthority());
                        } catch (IOException e) {
                            logger.warn("Unable to load device authority", e);
                        }

                        try {
                            messageQueue.put(new CCMMessage(1026, request));
                        } catch (JsonProcessingException e) {
                            logger.error("Unable to construct database request message", e);
                        }
                    } else {
                        try {
                            logger.debug(String.format("handle deployment record (version %d)", record.getDbVersion()));
                            // check to see if deployment should be attempted
                            DeploymentDatabaseRecord lastDeployment = getMostRecentDeployment(managerMap.keySet());
                            // Same transaction and same sequence as the last deployed record means
                            // it is already applied. Example: with tx 7 seq 1 deployed, an
                            // incoming tx 7 seq 1 is skipped, while tx 7 seq 2 passes on.
                            if ((lastDeployment != null)
                                    && (lastDeployment.getTransactionId() == record.getTransactionId())
                                    && (lastDeployment.getSequenceId() == record.getSequenceId())) {
                                // Check if we're already deployed (should only happen if primary DB had already been deployed, and
                                // alternate is being deployed now)
                                logger.info(String.format(
                                        "Invalid sequence deployment requested (transaction %d with sequence %d is already deployed), skipping...",
                                        record.getTransactionId(), lastDeployment.getSequenceId()));
                                record.setLog(String.format(
                                        "Skipping transaction %d (transaction %d with sequence %d is already deployed)",
                                        lastDeployment.getTransactionId(), record.getTransactionId(),
                                        lastDeployment.getSequenceId()));
                                record.setStatus(Status.SKIPPED);
                                record.save();
                                sendStatusMessage(record, (short) 1282);
                            } else if ((lastDeployment != null) && (lastDeployment.getDbVersion() >= record.getDbVersion())
                                    && (lastDeployment.getTransactionId() != record.getTransactionId())) {
                                // Check if we're at (or after) the required version
                                logger.info(String.format("Stale deployment requested (version %d is older than version %d), skipping...",
                                        record.getDbVersion(), lastDeployment.getDbVersion()));
                                // Reached when a different transaction arrives at or below the
                                // deployed version. Example: with version 12 deployed, version 12
                                // or 11 from another transaction is skipped, while version 13
                                // proceeds.
                                record.setLog(String.format("Skipping transaction %d (version %d is older than version %d)",
                                        lastDeployment.getTransactionId(), record.getDbVersion(), lastDeployment.getDbVersion()));
                                record.setStatus(Status.SKIPPED);
                                record.save();
                                sendStatusMessage(record, (short) 1282);
                            } else {
                                // The stored status picks where to resume. The four early states
                                // download first and then fall into the deploy case, while READY
                                // and PROCESSING deploy directly. A resumed PROCESSING record is
                                // therefore sent to CD again, and terminal states do nothing.
                                switch (record.getStatus()) {
                                case PENDING:
                                case DOWNLOADING:
                                case DOWNLOADED:
                                case RESOLVING:
                                    // Try to download from a managed device
                                    sendStatusMessage(record, (short) 1282);
                                    logger.info(String.format("Downloading database (transaction %d, version %d)", record
                                            .getTransactionId(), record.getDbVersion()));

                                    // The download must come from the manager named in the record.
                                    // If that manager is gone, the record is SKIPPED, and its log
                                    // is set only when a last deployment exists.
                                    ManagerData managerData = managerMap.get(record.getManagerUuid());
                                    if (managerData == null) {
                                        logger.info(String.format("manager %s has been unregistered. failing last deployment %d...",
                                                record.getManagerUuid(), record.getTransactionId()));
                                        if (lastDeployment != null) {
                                            record.setLog(String.format(
                                                    "Skipping transaction %d (manager %s is unregistered, unable to download)",
                                                    lastDeployment.getTransactionId(), record.getManagerUuid()));
                                        }
                                        record.setStatus(Status.SKIPPED);
                                        record.save();
                                        sendStatusMessage(record, (short) 1282);
                                        // continue moves on to the next poll; the finally below
                                        // still clears bActiveDeployment.
                                        continue;
                                    }

                                    DownloadManager downloadManager = managerData.getDownloadManager();

                                    // Capturing file download start timestamp for telemetry.
                                    long fileDownloadStartFromFMC = System.currentTimeMillis();
                                    // Telemetry is written per transaction; sendTelemeteyData
                                    // reads it after the final status and then deletes it.
                                    PostDeployUtils.updateTelemetryFile(record.getTransactionId(),
                                            PostDeployUtils.telemetryType.FILE_DOWNLOAD_START_TIME, fileDownloadStartFromFMC);

                                    // On failure, the status reported is whatever state the
                                    // download manager left the record in, and no deployment is
                                    // attempted.
                                    if (downloadManager.download(record) == false) {
                                        sendStatusMessage(record, (short) 1282);
                                        continue;
                                    } else {
                                        // File Downloaded successfully and calculating the time for the telemetry.
                                        long fileDownloadEndFromFMC = System.currentTimeMillis();
                                        // Example: started at 1,000 ms and ended at 4,500 ms gives
                                        // a duration of 3,500 ms.
                                        long fileDownloadDuration = fileDownloadEndFromFMC - fileDownloadStartFromFMC;
                                        // Updating the telemetry file with transaction id, start time , end time and duration.
                                        PostDeployUtils.updateTelemetryFile(record.getTransactionId(),
                                                PostDeployUtils.telemetryType.FILE_DOWNLOAD_END_TIME, fileDownloadEndFromFMC);
                                        PostDeployUtils.updateTelemetryFile(record.getTransactionId(),
                                                PostDeployUtils.telemetryType.FILE_DOWNLOAD_DURATION, fileDownloadDuration);
                                    }
                                    // Reports the post-download state before falling into the
                                    // deploy case.
                                    sendStatusMessage(record, (short) 1282);
                                    // fall through to deployment
                                case READY: // Try to deploy locally
                                case PROCESSING:
                                    // start the deployment
                                    logger.info("Starting deployment");
                                    try {
                                        File ddb;

                                        // The database file sits in the same directory as the
                                        // downloaded package. A sequence above zero selects
                                        // SEQUENCED_DB_NAME followed by the sequence number and
                                        // DB_EXTENSION; for example, sequence 3 puts 3 between
                                        // them. Zero or below uses DB_NAME.
                                        File archive = new File(DownloadManager.getDatabaseSandboxPath(record.getTransactionId(),
                                                record.getPackageFilename()));

                                        if ((record != null) && (record.getSequenceId() > 0)) {
                                            ddb = new File(archive.getParentFile(),
                                                    DownloadManager.SEQUENCED_DB_NAME + record.getSequenceId() + DownloadManager.DB_EXTENSION);
                                        } else {
                                            ddb = new File(archive.getParentFile(), DownloadManager.DB_NAME);
                                        }

                                        // Directory and file name travel separately. The
                                        // archivable flag is what later decides, in
                                        // handleDeploymentStatus, whether a failed package is
                                        // archived.
                                        StartDeployment deploymentInfo = new StartDeployment();
                                        deploymentInfo.setTransactionId(record.getTransactionId());
                                        deploymentInfo.setDeploymentPath(ddb.getParentFile().getAbsolutePath());
                                        deploymentInfo.setDeploymentDatabase(ddb.getName());
                                        deploymentInfo.setArchivable(record.isArchivable());

                                        // Set before CD is told to start, so a final status for
                                        // this transaction finds a matching activeDeployment in
                                        // handleDeploymentStatus.
                                        activeDeployment = record;

                                        record.setStatus(Status.PROCESSING);
                                        record.save();

                                        sendStatusMessage(record, (short) 1282);

                                        MessageType messageType = new MessageType();
                                        messageType.setName(StartDeployment.class.getSimpleName());
                                        messageType.setContent(deploymentInfo.toJson());

                                        configDispatcher.sendMsg(messageType);

                                        // Armed after CD is told to start. DeployStatusWorker
                                        // cancels it on SUCCESS or FAILURE and replaces it on each
                                        // new in-progress phase; otherwise it runs after
                                        // exportTimeout seconds. Storing it replaces any earlier
                                        // entry under the same key.
                                        DeployTimeoutProcessor dtp = new DeployTimeoutProcessor(DTP_UNIQUE_ID,
                                                DeploymentStatus.Status.INPROGRESS.getValue(), record, manager, configDispatcher);

                                        Future<String> futureDtp = timeoutExecutor.schedule(dtp, exportTimeout, TimeUnit.SECONDS);

                                        processorMap.put(DTP_UNIQUE_ID, new FutureAndProcessor(futureDtp, dtp));
                                    } catch (IOException io) {
                                        // Covers path or JSON failures: the record becomes FAILED
                                        // and no timeout is armed. Control then reaches default,
                                        // which ends the switch.
                                        logger.error("Unable to start deployment", io);

                                        record.setLog(io.getLocalizedMessage());
                                        record.setStatus(Status.FAILED);
                                        record.save();
                                        sendStatusMessage(record, (short) 1282);
                                    }
                                default:
                                    break;
                                }
                            }
                        } finally {
                            synchronized (deploymentLock) {
                                bActiveDeployment = false;
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                logger.debug("shutting down deployment worker thread...");
                // fall-through
            } finally {
                synchronized (deploymentLock) {
                    bActiveDeployment = false;
                }
            }
        }
    }

    /**
     * Returns the newest row (highest dbVersion) for the transaction, or null if there is none.
     * Each call opens its own session and closes it in finally.
     */
    protected DeploymentDatabaseRecord getRecordByTransactionId(long transactionId) {
        Session session = AppLauncher.getSessionFactory().openSession();

        DeploymentDatabaseRecord record = null;
        try {
            session.beginTransaction();
            Query query = session.createQuery("from DeploymentDatabaseRecord where transactionId= :transactionId "
                    + " order by dbVersion desc ");
            query.setLong("transactionId", transactionId);
            record = (DeploymentDatabaseRecord) query.setMaxResults(1).uniqueResult();
            if (record != null) {
                logger.info("The archivable flag is " + record.isArchivable());
            }

            session.disconnect();
        } finally {
            session.close();
        }

        return record;
    }

    /**
     * Returns the highest-version DEPLOYED record; among equal versions, the ascending sequenceId
     * order picks the lowest sequence. The result is null if its manager isn't in managerUuids. A
     * null set applies no manager filter.
     */
    protected DeploymentDatabaseRecord getMostRecentDeployment(Set<String> managerUuids) {
        Session session = AppLauncher.getSessionFactory().openSession();
        DeploymentDatabaseRecord record = null;
        try {
            session.beginTransaction();
            Query query = session.createQuery("from DeploymentDatabaseRecord " + "where status='DEPLOYED'"
                    + " order by dbVersion desc,sequenceId");
            query.setMaxResults(1);
            record = (DeploymentDatabaseRecord) query.uniqueResult();

            // The early return bypasses disconnect, but the finally still closes the session.
            if ((record != null) && (managerUuids != null) && (managerUuids.contains(record.getManagerUuid()) == false)) {
                return null;
            }

            session.disconnect();
        } finally {
            session.close();
        }
        return record;
    }

    /**
     * Resumes the newest record, by dbVersion, if it never reached a terminal state and its
     * manager is registered. It then sets the busy flag, queues the record and returns true. A
     * record from another manager is saved as SKIPPED without telling anyone. Terminal, missing or
     * interrupted cases return false.
     */
    public boolean startUnfinishedDeployment(Set<String> managerUuids) {
        Session session = AppLauncher.getSessionFactory().openSession();
        DeploymentDatabaseRecord record = null;
        try {
            session.beginTransaction();
            Query query = session.createQuery("from DeploymentDatabaseRecord order by dbVersion DESC");
            query.setMaxResults(1);
            record = (DeploymentDatabaseRecord) query.uniqueResult();
            if ((record == null) || (record.getStatus() == Status.DEPLOYED) || (record.getStatus() == Status.FAILED)
                    || (record.getStatus() == Status.SKIPPED)) {
                return false;
            }
            try {
                // An empty manager set always leads to SKIPPED.
                if ((managerUuids.size() > 0) && (managerUuids.contains(record.getManagerUuid()))) {
                    logger.info("Resuming deployment " + record.getDbVersion());
                    // Flag and queue change together under the lock. The put can block, still
                    // holding the lock, if a record is already waiting.
                    synchronized (deploymentLock) {
                        bActiveDeployment = true;
                        deploymentQueue.put(record);
                    }
                    return true;
                } else {
                    // Only the database changes here; unlike failUnfinishedDeployment, no status
                    // message is sent.
                    logger.info("Marking deployment " + record.getDbVersion() + " as skipped (different manager)");
                    record.setStatus(Status.SKIPPED);
                    record.save();
                }
            } catch (InterruptedException e) {
                // fall through
            }
        } finally {
            session.close();
        }
        return false;
    }

    /**
     * Collapses record states into the status sent to managers. The four download-phase states
     * become PENDING, READY becomes DOWNLOADED, PROCESSING becomes INPROGRESS, DEPLOYED becomes
     * SUCCESS, FAILED becomes FAILURE, and SKIPPED stays SKIPPED. A null record gives UNKNOWN with
     * no transaction id, which callers fill in.
     */
    protected DeploymentStatus createStatusFromRecord(DeploymentDatabaseRecord record) {
        DeploymentStatus status = new DeploymentStatus();
        if (record == null) {
            logger.debug("could not find deployment in the database...");
            status.setStatus(DeploymentStatus.Status.UNKNOWN);
        } else {
            status.setTransactionId(record.getTransactionId());
            switch (record.getStatus()) {
            case PENDING:
            case DOWNLOADING:
            case DOWNLOADED:
            case RESOLVING:
                status.setStatus(DeploymentStatus.Status.PENDING);
                break;
            case READY:
                status.setStatus(DeploymentStatus.Status.DOWNLOADED);
                break;
            case PROCESSING:
                status.setStatus(DeploymentStatus.Status.INPROGRESS);
                break;
            case SKIPPED:
                status.setStatus(DeploymentStatus.Status.SKIPPED);
                break;
            case DEPLOYED:
                status.setStatus(DeploymentStatus.Status.SUCCESS);
                break;
            case FAILED:
                status.setStatus(DeploymentStatus.Status.FAILURE);
                break;
            default:
                break;
            }
            status.setLog(record.getLog());
            status.setLinaOutput(record.getLinaOutput());
            status.setTimestamp(System.currentTimeMillis());
            status.setSequenceId(record.getSequenceId());
        }

        return status;
    }

    /**
     * Entry point for tunnel messages, reached directly or through ManagerData.handleMessage after
     * message-id tracking. Code 257 is parsed as DeploymentDatabaseReady, 769 as
     * QueryDeploymentStatus, and 514, 2050 and 1538 as command traffic. Any other code is ignored.
     */
    @Override
    public void handleMessage(TunnelMessage message) {

        try {

            // initialize the new message
            CCMMessage ccmMessage = new CCMMessage(message);

            int dataType = ccmMessage.getMessageTypes();
            logger.info(String.format("Received %s from UM :", ccmMessage.typeName()));
            switch (dataType) {
            case 257:
                // add database to the deployment queue
                DeploymentDatabaseReady readyMessage = ccmMessage.parseJson(DeploymentDatabaseReady.class);

                logger.info("Received deploy DB ready from UM for " + readyMessage.getTransactionId());

                // Checking CD readiness and the busy flag, then setting the flag, all happen under
                // one lock, so two ready messages can't both be accepted. Rejected notifications
                // are answered SKIPPED with code 1282.
                synchronized (deploymentLock) {
                    String log = "Config dispatcher is not initialized";
                    if (!isCDInitializationComplete) {
                        DeploymentStatus status = createDeploymentStatus(log, DeploymentStatus.Status.SKIPPED, readyMessage);
                        messageQueue.put(new CCMMessage(1282, status));
                    } else {
                        // First checkpoint deny if there is in progress deployment
                        if (bActiveDeployment) {
                            log = "Another deployment is in progress";
                            DeploymentStatus status = createDeploymentStatus(log, DeploymentStatus.Status.SKIPPED, readyMessage);
                            messageQueue.put(new CCMMessage(1282, status));
                        } else {
                            bActiveDeployment = true;
                            // The record is built from the notification with its manager UUID, so
                            // DeploymentWorker later downloads from that same manager.
                            deploymentQueue.put(new DeploymentDatabaseRecord(readyMessage, readyMessage.getManagerUuid()));
                        }

                    }
                }

                break;
            case 769:

                logger.info("Received deploy status request from UM");
                final QueryDeploymentStatus queryDeploymentStatus = ccmMessage.parseJson(QueryDeploymentStatus.class);
                // The lookup is deferred to the status thread instead of querying the database on
                // the tunnel callback. An UNKNOWN result is given the queried transaction id, so
                // the reply still identifies it.
                statusQueue.put(new Work() {
                    @Override
                    public void doWork(ConfigCommunicationManager mgr) throws JsonProcessingException, InterruptedException {
                        DeploymentDatabaseRecord record = getRecordByTransactionId(queryDeploymentStatus.getTransactionId());
                        DeploymentStatus status = createStatusFromRecord(record);
                        if (status.getStatus() == DeploymentStatus.Status.UNKNOWN) {
                            status.setTransactionId(queryDeploymentStatus.getTransactionId());
                        }

                        messageQueue.put(new CCMMessage(1282, status));
                    }

                    @Override
                    public String workId() {
                        return "QueryDeploymentStatus";
                    }
                });
                break;

            // 514 and 1538 carry XML, 2050 carries JSON. All three go to commandQueue unchanged,
            // where LinaCommandWorker applies the busy check.
            case 514:
                MessageType linaShowCommandMsg = ccmMessage.parseXML(MessageType.class);
                commandQueue.put(linaShowCommandMsg);
                break;

            case 2050:
                MessageType nodeStatusReqMsg = ccmMessage.parseJson(MessageType.class);
                commandQueue.put(nodeStatusReqMsg);
                break;
            case 1538:
                MessageType cdMessageRequest = ccmMessage.parseXML(MessageType.class);
                commandQueue.put(cdMessageRequest);
                break;

            default:
                break;
            }

        } catch (InterruptedException e) {
            // fall-through
        } catch (IOException e) {
            // Parse failures land here; an interrupt while queueing drops the message without
            // logging.
            logger.error("Unable to handle message from manager", e);
        }
    }

    /**
     * Dispatches messages from CD by name. It returns false only when JSON content can't be read.
     * Unknown names and ignored ones still return true. Content is logged masked, and only at
     * debug level.
     */
    @Override
    public boolean handle(MessageType message) {
        String name = message.getName();
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Got message from config dispatcher (%s): %s ", name, MaskUtil.getMaskedData(message.getContent())));
        }

        try {
            if (name.equals(DeploymentStatus.class.getSimpleName())) {
                DeploymentStatus status = mapper.readValue(message.getContent(), DeploymentStatus.class);
                handleDeploymentStatus(status);
            } else if (name.equals("LinaShowResponse")) {
                handleLinaResponse(message);
            } else if (name.equals(NodeStatus.class.getSimpleName())) {
                NodeStatus nodeStatus = mapper.readValue(message.getContent(), NodeStatus.class);
                // Copies the envelope's message id onto the parsed status before it is forwarded
                // to the managers.
                nodeStatus.setMessageId(message.getMessageId());
                handleNodeStatus(nodeStatus);
            } else if (name.equals("CD-Message-Response")) {
                handleCDMessageResponse(message);
            } else if (name.equals("FILE-TRANSFER-MESSAGE")) {
                handleFileTransferMessage(message);
            } else if (name.equals("CD_INITIALIZATION_STATUS_MESSAGE") && !isCDInitializationComplete) {
                // Init messages are processed only until initialization completes; later ones
                // match no branch.
                handleCDInitializationStatusMessage(message);

            } else if (name.equals(DeploymentStatusUpdate.class.getSimpleName())) {
                // DeploymentStatusUpdate is registered in start but deliberately dropped here.
                logger.debug("Ignoring deploy status sent by slave node");
            } else if (name.equals("Node-Cert-Event")) {
                handleNodeCertEvent(message);
            }
        } catch (IOException e) {
            logger.error("Malformed JSON received from config dispatcher: " + message.getContent(), e);
            return false;
        }

        return true;
    }

    /**
     * Runs a file upload or download between this device and managers, then blocks the calling CD
     * handler thread until every started transfer reports done, polling once a second. With a
     * messageId, only managers that sent that Lina request take part; with none, every registered
     * manager does. Afterwards, a successful upload flagged delete-on-transfer removes the local
     * source file.
     */
    private void handleFileTransferMessage(MessageType message) {
        try {

            if (message != null) {
                String content = message.getContent();
                final FileTransferMessage fileTransferMessage = FileTransferMessage.fromJson(content);

                Set<String> registeredManagers = managerMap.keySet();

                // Holds the latest FileTransferInfo, first from the streamer call's return value
                // and then from status callbacks.
                class CCMFileStatusHandler implements FileStatusHandler {
                    FileTransferInfo info = null;
                    String uuid = null;

                    CCMFileStatusHandler(String uuid) {
                        this.uuid = uuid;
                    }

                    public void setFileTransferInfo(FileTransferInfo info) {
                        this.info = info;
                    }

                    public void handleFileStatus(FileTransferInfo info) {
                        this.info = info;
                    }

                    // task status 0 is success, 1 is failure; anything else is still running
                    public boolean isDone() {
                        if ((info.getTaskStatus() == 0) || (info.getTaskStatus() == 1)) {
                            return true;
                        } else {
                            return false;
                        }
                    }

                    public int getStatus() {
                        return this.info.getTaskStatus();
                    }

                }

                List<CCMFileStatusHandler> handlers = new ArrayList<CCMFileStatusHandler>();

                for (String uuid : registeredManagers) {
                    ManagerData managerData = managerMap.get(uuid);
                    if (null == managerData) {
                        continue;
                    }

                    String messageId = fileTransferMessage.getMessageId();
                    if (null != messageId) {
                        // Skipping such a manager keeps a reply from being pushed to, or pulled
                        // from, a manager that never asked for it.
                        if (!managerData.isPresent(messageId)) {
                            logger.debug("Message " + messageId + " is not sent by manager " + uuid
                                    + ", So both upload/download of a file is not allowed for manager " + uuid);
                            continue;
                        }

                    }

                    FileStreamer streamer = managerData.getFileStreamer();
                    CCMFileStatusHandler handler = new CCMFileStatusHandler(uuid);

                    if (fileTransferMessage.getTransferType() == FileTransferMessage.TRANSFER_TYPE.DOWNLOAD) {
                        FileTransferInfo info = streamer.downloadFile(uuid, fileTransferMessage.getSource(),
                                fileTransferMessage.getDestination(), handler);
                        handler.setFileTransferInfo(info);

                    } else {
                        FileTransferInfo info = streamer.uploadFile(uuid, fileTransferMessage.getSource(),
                                fileTransferMessage.getDestination(), handler);
                        handler.setFileTransferInfo(info);
                    }

                    handlers.add(handler);
                    logger.debug("Removing message " + messageId + " for manager " + uuid + " as upload/download is done");
                    // The id is removed right after the transfer starts, not when it ends, so a
                    // second transfer with the same id is refused for this manager.
                    managerData.removeMessageId(messageId);

                }

                boolean isComplete = false;

                boolean isCopied = false;

                Iterator<CCMFileStatusHandler> handlersIterator = handlers.iterator();

                // Example: two managers, one finishing with status 1 at 3 s and the other with 0
                // at 8 s, end the loop after the eighth sleep with isCopied true. With no
                // handlers, the loop exits after one sleep.
                while (!isComplete) {
                    Thread.sleep(1000);

                    handlersIterator = handlers.iterator();

                    while (handlersIterator.hasNext()) {
                        CCMFileStatusHandler handler = handlersIterator.next();
                        if (handler.isDone()) {
                            logger.info("file is processed for" + handler.uuid + " with status " + handler.getStatus());
                            int status = handler.getStatus();
                            if (status == 0) {
                                isCopied = true;
                            }
                            handlersIterator.remove();
                        }

                    }

                    if (handlers.isEmpty()) {
                        logger.info("file transfer complete to managers with status" + isCopied);
                        isComplete = true;
                    }
                }

                // Delete if it is a file upload and need to delete the file if it transfer successfully
                if ((isCopied) && (fileTransferMessage.getTransferType() == FileTransferMessage.TRANSFER_TYPE.UPLOAD)
                        && (fileTransferMessage.isDeleteOnTransfer())) {
                    // A single success is enough: if any manager finished with status 0, the
                    // source is deleted even when another failed.
                    File f = new File(Util.relocate(fileTransferMessage.getSource()));
                    boolean status = f.delete();
                    if (!status) {
                        logger.error("unable to delete file " + f.getAbsolutePath() + " after successful upload to FMC");
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception, including an interrupt during the sleep, is logged, and the wait ends
            // without deleting anything.
            logger.error(ex);

        }

    }

    /**
     * @param message
     *            The message carrying the Initialization Status as JSON content.
     */
    private void handleCDInitializationStatusMessage(MessageType message) {
        // Acts only on COMPLETED. A standby or cluster-slave state fails the newest unfinished
        // deployment, and any other state resumes it; then the static flag is set. If an exception
        // happens first, the flag stays false, so the next init message from CD is handled again.
        try {
            logger.info("Handling CDInitializationStatusMessage");
            if ((null != message) && (message.getContent() != null)) {

                CDInitializationStatus cdInitializationStatus = CDInitializationStatus.fromJson(message.getContent());

                if ((null != cdInitializationStatus)
                        && (cdInitializationStatus.getStatus() == CDInitializationStatus.CD_INITIALIZATION_STATUS.COMPLETED)) {
                    logger.debug("CDInitializationStatus : " + cdInitializationStatus.toString());
                    logger.info("Config Dispatcher is initialized");
                    if (checkIfCdStateIsStandByOrSlaveInit(cdInitializationStatus)) {
                        logger.debug(
                                "After reboot of the device, Need to fail unfinished deployment as the device is HA_STANDBY/CLUSTER_SLAVE");
                        failUnfinishedDeployment();
                    } else {
                        logger.debug(
                                "After reboot of the device, Need to resume unfinished deployment as the device is STANDALONE/HA_ACTIVE/CLUSTER_MASTER");
                        startUnfinishedDeployment(managerMap.keySet());
                    }
                    // Set after the resumed record has been queued, so ready notifications are
                    // refused until then.
                    isCDInitializationComplete = true;
                    logger.debug("Is CDInitialization Complete : " + isCDInitializationComplete);
                }
            }
        } catch (Exception ex) {
            logger.error("Exception", ex);
        }
    }

    /**
     * True only for the two init states named here; a null status gives false.
     */
    private boolean checkIfCdStateIsStandByOrSlaveInit(CDInitializationStatus cdInitializationStatus) {
        boolean returnValue = false;
        if ((null != cdInitializationStatus)
                && ((cdInitializationStatus.getCdState() == CDInitializationStatus.CD_INITIALIZATION_STATE.STANDBY_INIT_STATE)
                        || (cdInitializationStatus.getCdState() == CDInitializationStatus.CD_INITIALIZATION_STATE.CLUSTER_SLAVE_INIT_STATE))) {
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * Uses the same newest-record query as startUnfinishedDeployment, but a non-terminal record is
     * marked FAILED and reported with code 1282 instead of being resumed.
     */
    private void failUnfinishedDeployment() {
        Session session = AppLauncher.getSessionFactory().openSession();
        DeploymentDatabaseRecord record = null;
        try {
            session.beginTransaction();
            Query query = session.createQuery("from DeploymentDatabaseRecord order by dbVersion DESC");
            query.setMaxResults(1);
            record = (DeploymentDatabaseRecord) query.uniqueResult();
            if ((record == null) || (record.getStatus() == Status.DEPLOYED) || (record.getStatus() == Status.FAILED)
                    || (record.getStatus() == Status.SKIPPED)) {
                logger.debug("There was no deployment initiated before reboot of the device.");
            } else {
                logger.debug("Marking deployment as failed for : " + record.toString() + " and earlier state was : " + record.getStatus());
                String rejectionLog = "This is a slave/ha standby device, rejecting deployment.";
                record.setLog(rejectionLog);
                record.setStatus(Status.FAILED);
                record.save();
                sendStatusMessage(record, (short) 1282);
            }
        } catch (InterruptedException iex) {
            logger.error("InterruptedException", iex);
        } finally {
            session.close();
        }
    }

    /**
     * Builds a reply straight from the notification, with no database record, for notifications
     * refused in handleMessage.
     */
    private DeploymentStatus createDeploymentStatus(String log, DeploymentStatus.Status status, DeploymentDatabaseReady readyMessage) {
        DeploymentStatus deploymentStatus = new DeploymentStatus();
        deploymentStatus.setLog(log);
        deploymentStatus.setStatus(status);
        deploymentStatus.setSequenceId(readyMessage.getSequenceId());
        deploymentStatus.setTransactionId(readyMessage.getTransactionId());
        deploymentStatus.setTimestamp(System.currentTimeMillis());
        logger.debug(String.format("Deployment status for transaction %d and SequenceId %s is %s", deploymentStatus.getTransactionId(),
                deploymentStatus.getSequenceId(), deploymentStatus.getStatus()));
        return deploymentStatus;
    }

    /**
     * Work item queued by handleDeploymentStatus for each DeploymentStatus from CD. On the status
     * thread it maps the status onto the stored record, manages the deploy timeout, saves the
     * record, and forwards the status to every manager with code 1282.
     */
    class DeployStatusWorker implements Work {
        DeploymentStatus status = null;

        public DeployStatusWorker(DeploymentStatus status) {
            super();
            this.status = status;
        }

        @Override
        public void doWork(ConfigCommunicationManager mgr) throws JsonProcessingException, InterruptedException {
            DeploymentDatabaseRecord record = getRecordByTransactionId(status.getTransactionId());
            FutureAndProcessor fdtp = processorMap.get(DTP_UNIQUE_ID);

            Future<String> futureDtp = null;
            DeployTimeoutProcessor existingDTP = null;
            String statusDtp = null;

            try {

                // Without a stored record or an armed timeout, the database is left as is, but the
                // status is still forwarded below.
                if ((record != null) && (null != fdtp)) {
                    futureDtp = fdtp.getFutureDtp();
                    existingDTP = fdtp.getDtp();
                    // setting record status
                    switch (status.getStatus()) {
                    case FAILURE:
                        record.setStatus(Status.FAILED);
                        // Terminal statuses cancel the timeout with interruption and drop the map
                        // entry, so no later status can reset it.
                        futureDtp.cancel(true);
                        processorMap.remove(DTP_UNIQUE_ID);
                        break;
                    case INPROGRESS:
                        record.setStatus(Status.PROCESSING);
                        // The string compared is the status value and phase joined by a dash.
                        statusDtp = existingDTP.getLastKnownStatus();
                        if (statusDtp != null) {
                            logger.info("DTP Status:" + statusDtp + " Incoming Status" + status.getStatus().getValue() + "-" + status.getPhase());
                            // check if status is same as previous then bypass the reset as reset is not required in this case.
                            if (statusDtp.equals(status.getStatus().getValue() + "-" + status.getPhase())) {
                                logger.debug(
                                        DTP_UNIQUE_ID + ": The status stays as the same as before, hence not resetting wait timer. State " + status);
                                // break leaves only the switch, so the record still saves output
                                // and log, and the status is still forwarded.
                                break;
                            }
                            logger.debug(DTP_UNIQUE_ID + ": Received a new state attempting to reset the timer");
                            // cancel(false) lets a timeout that is already running finish, and the
                            // new processor then waits the full exportTimeout again. Example: with
                            // 2100 s, a new phase arriving at 1000 s moves the deadline to 3100 s,
                            // while repeats of that phase leave the deadline unchanged.
                            boolean resetStatus = futureDtp.cancel(false);
                            logger.debug(DTP_UNIQUE_ID + ": reset happened :" + resetStatus);
                            DeployTimeoutProcessor dtp = new DeployTimeoutProcessor(DTP_UNIQUE_ID,
                                    status.getStatus().getValue() + "-" + status.getPhase(), record, mgr, configDispatcher);
                            futureDtp = timeoutExecutor.schedule(dtp, exportTimeout, TimeUnit.SECONDS);
                            processorMap.put(DTP_UNIQUE_ID, new FutureAndProcessor(futureDtp, dtp));
                        } else {
                            logger.error(DTP_UNIQUE_ID + " Deploy Timeout Processor not found");
                        }
                        break;
                    case SUCCESS:
                        record.setStatus(Status.DEPLOYED);
                        futureDtp.cancel(true);
                        processorMap.remove(DTP_UNIQUE_ID);
                        break;
                    default:
                        break;
                    }
                    // Output and log are overwritten for every status, including the ones that
                    // reach default.
                    record.setLinaOutput(status.getLinaOutput());
                    record.setLog(status.getLog());
                    record.save();
                }

                logger.debug(String.format("sending deployment status (from CD): tid=%d status=%s", status.getTransactionId(),
                        status.getStatus()));

                // The timestamp is refreshed at forwarding time, replacing whatever CD set.
                status.setTimestamp(System.currentTimeMillis());
                messageQueue.put(new CCMMessage(1282, status));
            } catch (Exception ex) {

                // If an exception is raised before the put, the status isn't forwarded; it is only
                // logged here.
                logger.error("Error while processing timeout for " + record, ex);

            }

        }

        @Override
        public String workId() {
            return "DeploymentStatus";
        }

    }

    /**
     * Queues the database update for the status thread, then, for SUCCESS or FAILURE, does package
     * cleanup and telemetry on the calling thread. Files are touched only when the transaction
     * matches activeDeployment; telemetry goes out for every final status.
     */
    protected void handleDeploymentStatus(DeploymentStatus status) {
        try {
            statusQueue.put(new DeployStatusWorker(status));
        } catch (InterruptedException e) {
            // fall through
        }
        try {
            // remove older deployments
            if ((status.getStatus() == DeploymentStatus.Status.SUCCESS) || (status.getStatus() == DeploymentStatus.Status.FAILURE)) {
                DeploymentDatabaseRecord record = getRecordByTransactionId(status.getTransactionId());
                DownloadManager downloadManager = null;

                // If no record exists, the exception handler below logs and skips cleanup and
                // telemetry. An unregistered manager leaves downloadManager null, which skips only
                // the file work.
                ManagerData managerData = managerMap.get(record.getManagerUuid());
                if (managerData != null) {
                    downloadManager = managerData.getDownloadManager();
                }
                logger.info(String.format("Deployment %s (transaction id %d)", status.getStatus(), status.getTransactionId()));
                if ((activeDeployment != null) && (status.getTransactionId() == activeDeployment.getTransactionId())) {

                    logger.info("activeDeployment: " + activeDeployment.toString());

                    // Locks on the record object itself; the field is nulled inside the block.
                    synchronized (activeDeployment) {
                        switch (status.getStatus()) {
                        case SUCCESS:
                            activeDeployment.setStatus(Status.DEPLOYED);
                            // Need to prune for only non-staged deployments
                            if ((activeDeployment.getSequenceId() == 0) && (downloadManager != null)) {
                                // Only sequence 0 is pruned here. Non-archivable removes this
                                // transaction's database, while archivable prunes older
                                // deployments instead.
                                if (!record.isArchivable()) {
                                    // Prune the current database
                                    downloadManager.pruneDatabase(status.getTransactionId());
                                } else {
                                    downloadManager.pruneOldDeployments();
                                }
                            }
                            break;
                        case FAILURE:
                            activeDeployment.setStatus(Status.FAILED);
                            // Archive deployment package
                            if (record.isArchivable()) {

                                // Only one failed archive is kept: an existing one is deleted
                                // before the new package is archived over that name.
                                File tarFile = new File(Util.relocate(DownloadManager.getDeployRoot()), DownloadManager.FAILED_ARCHIVE_NAME)
                                        .getAbsoluteFile();
                                if (tarFile.exists()) {
                                    tarFile.delete();
                                }
                                if (downloadManager != null) {
                                    downloadManager.archiveDeploymentPackage(status.getTransactionId(), tarFile, status.getSequenceId());
                                }
                            }
                            // On failure the database is pruned whether or not the package was
                            // archived.
                            if (downloadManager != null) {
                                // Prune the db
                                downloadManager.pruneDatabase(status.getTransactionId());
                            }
                            break;
                        default:
                            break;
                        }
                        // Cleared so that a repeated final status for this transaction does not
                        // redo cleanup.
                        activeDeployment = null;
                    }
                }
                // Send post deploy data
                sendPostDeployData(status.getTransactionId());
            }
        } catch (Exception e) {
            logger.error("Error while pruning old databases / packages", e);
        }
    }

    /**
     * The post-deploy data sent after a final status is the telemetry only.
     */
    private void sendPostDeployData(long transactionId) {
        sendTelemeteyData(transactionId);
    }

    /**
     * Reads this transaction's telemetry, wraps it as TELEMETRY_DATA with code 1798, and queues it
     * for every manager.
     */
    private void sendTelemeteyData(long transactionId) {
        String payload = PostDeployUtils.readTelemetryFile(transactionId);
        PostDeployUpdateMessage telemetryMsg = new PostDeployUpdateMessage();
        telemetryMsg.setPayload(payload);
        telemetryMsg.setTimestamp(System.currentTimeMillis());
        telemetryMsg.setTransactionId(transactionId);
        telemetryMsg.setType(PostDeployUpdateMessage.PostDeployMsgType.TELEMETRY_DATA);
        try {
            logger.debug(String.format("Sending telemetry data to UM for tid:%s \n%s", transactionId, payload));
            CCMMessage msg = new CCMMessage(1798, telemetryMsg);
            messageQueue.put(new CCMMessage(msg));
        } catch (InterruptedException e) {
            logger.error("Error while sending Post Deployment Update message to FMC ", e);
        } catch (JsonProcessingException e) {
            logger.error("Error while Parsing Post Deployment Update message ", e);
        }
        // Deleted even when queuing failed, so telemetry for a transaction is sent at most once.
        PostDeployUtils.deleteDir(PostDeployUtils.POST_DEPLOYMENT_DIR + transactionId);
    }

    /**
     * Forwards a Lina reply to the managers as XML with code 1539; in integration mode it only
     * logs the content.
     */
    protected void handleLinaResponse(MessageType response) {
        try {
            if (integration.get()) {
                logger.info("Received lina response: " + response.getContent());
            } else {
                logger.info("Received lina response");

                messageQueue.put(new CCMMessage(1539, CCMMessage.toXML(response)));
            }

            // Tracking is cleared in both modes, so the request's id stops authorizing file
            // transfers.
            removeMessageIdForManagers(response);
        } catch (InterruptedException e) {
            // fall through
        }
    }

    /**
     * Stamps the current time and queues the status with code 1795 for every manager.
     */
    protected void handleNodeStatus(NodeStatus status) {
        try {
            logger.info("Received node status");
            status.setTimestamp(System.currentTimeMillis());
            messageQueue.put(new CCMMessage(1795, status));
        } catch (InterruptedException e) {
            // fall through
        } catch (JsonProcessingException e) {
            logger.error("Unable to create node status message", e);
        }
    }

    /**
     * Forwards as XML with code 1796. Ids are cleared only if queuing succeeded, because an
     * interrupt skips that call.
     */
    protected void handleCDMessageResponse(MessageType response) {
        try {
            logger.info("Received CDMessage response");
            messageQueue.put(new CCMMessage(1796, CCMMessage.toXML(response)));
            removeMessageIdForManagers(response);
        } catch (InterruptedException e) {
            // fall through
        } catch (Exception e) {
            logger.error("Unable to create CDMessage response", e);
        }
    }

    /*
     * Convert CD Node-Cert-Event message into CCMMessage
     */
    protected void handleNodeCertEvent(MessageType response) {
        // The whole MessageType is the payload, under code 1797; failures are logged at info level
        // only.
        try {
            logger.info("Received Node-Cert-Event");
            messageQueue.put(new CCMMessage(1797, response));
        } catch (InterruptedException | JsonProcessingException e) {
            logger.info("Error in handling Node-Cert-Event");
        }
    }

    /**
     * source becomes the CCMMessage type code; every caller here passes 1282. An interrupt
     * propagates to the caller, while a JSON failure is only logged.
     */
    protected void sendStatusMessage(DeploymentDatabaseRecord record, short source) throws InterruptedException {
        DeploymentStatus statusMessage = createStatusFromRecord(record);

        try {
            messageQueue.put(new CCMMessage(source, statusMessage));
        } catch (JsonProcessingException e) {
            logger.error(String.format("Unable to send status message: %s", e.getLocalizedMessage()));
        }
    }

    /**
     * Pairs the scheduled timeout with its processor, so DeployStatusWorker can cancel the one and
     * read the other's last known status.
     */
    class FutureAndProcessor {

        private Future<String> futureDtp;
        private DeployTimeoutProcessor dtp;

        public FutureAndProcessor(Future<String> futureDtp, DeployTimeoutProcessor dtp) {
            super();
            this.futureDtp = futureDtp;
            this.dtp = dtp;
        }

        public Future<String> getFutureDtp() {
            return futureDtp;
        }

        public void setFutureDtp(Future<String> futureDtp) {
            this.futureDtp = futureDtp;
        }

        public DeployTimeoutProcessor getDtp() {
            return dtp;
        }

        public void setDtp(DeployTimeoutProcessor dtp) {
            this.dtp = dtp;
        }

    }

    /**
     * Tunnel, file streaming and download state for a single manager.
     */
    private class ManagerData implements TunnelMessageHandler {

        private String managerUuid;
        private TunnelClient tunnelClient;
        private Lock managerLock;
        private FileStreamer fileStreamer;
        private DownloadManager downloadManager;
        private ScheduledExecutorService managerExecutorService;
        /**
         * Ids of Lina show requests received from this manager. They are added in handleMessage
         * and removed by removeMessageIdForManagers or by a started file transfer.
         */
        private Set<String> messageIdSet = new HashSet<String>();
        private String managerName;

        public String getManagerUuid() {
            return managerUuid;
        }

        /**
         * Builds every per-manager resource but doesn't connect; addManager or sendMessage does
         * that. A FileStreamer failure is rethrown as IOException, which stops addManager before
         * the map put.
         */
        ManagerData(String managerUuid) throws Exception {
            this.managerUuid = managerUuid;

            managerName = SFDB.getManagerName(managerUuid);
            // The client is given reconnectInterval and this object as its message handler, so
            // every inbound message passes through id tracking first.
            tunnelClient = new TunnelClient(managerUuid, TunnelClient.CONFIG_COMMUNICATION_MANAGER_SERVICE_ID, true);
            tunnelClient.setReconnectInterval(reconnectInterval);
            tunnelClient.addMessageHandler(this);

            try {
                fileStreamer = new FileStreamer();
                fileStreamer.setTransferTimeout(fileStreamTimeout);
            } catch (IOException e) {
                logger.error("Failed to create file streamer: ", e);
                throw new IOException("Unable to initialize file streamer");
            }
            downloadManager = new DownloadManager(managerUuid, fileStreamer);
            downloadManager.setDownloadTimeout(downloadTimeout);
            downloadManager.setFileStreamMaxRetryCount(fileStreamMaxRetryCount);
            downloadManager.setDeploymentHistorySize(historySize);
            // One thread per manager, so sends to this manager are serialized, and a slow manager
            // only delays its own queue.
            managerExecutorService = Executors
                    .newSingleThreadScheduledExecutor(CustomExecutors.customThreadFactory("CCM-" + managerName));
            // Fair lock: connect and disconnect attempts are served in arrival order.
            managerLock = new ReentrantLock(true);
        }

        /**
         * Reports only the client's current state; it makes no connection attempt.
         */
        public boolean isManagerAvailable() {
            return tunnelClient.isActive();
        }

        public TunnelClient getTunnelClient() {
            return tunnelClient;
        }

        public FileStreamer getFileStreamer() {
            return fileStreamer;
        }

        public DownloadManager getDownloadManager() {
            return downloadManager;
        }

        public ScheduledExecutorService getManagerExecutorService() {
            return managerExecutorService;
        }

        /**
         * Used by file transfers to decide whether this manager sent the request.
         */
        public boolean isPresent(String messageId) {
            return messageIdSet.contains(messageId);

        }

        /**
         * Records the id before delegating, so it is already tracked when CD's reply or file
         * transfer for it arrives.
         */
        @Override
        public void handleMessage(TunnelMessage message) {
            String messageId = getLinaShowCommandMessageId(message);
            // keep track of all lina show command requests sent from this manager
            // the response to this request(containing lina show output) should appear
            // in LinaShow response/CDMessage response from Config dispatcher after some time.
            // if lina show response needs to be handled by this manager at that time.
            // handleFileTransferMessage must allow upload/download for messageid of that response
            // corresponding to request from this manager
            if (null != messageId) {
                logger.debug("LinaShow request message " + messageId + " is received by manager " + getManagerUuid());
                messageIdSet.add(messageId);
            }

            ConfigCommunicationManager.this.handleMessage(message);
        }

        /**
         * Connects the tunnel if it is not active and sends a deployment database request once connected. Connection attempts are
         * serialized by the manager lock.
         */
        public boolean connectTunnel() {

            // Always false in integration mode. The handshake request with code 1026 goes straight
            // down this tunnel rather than through messageQueue, so only this manager gets it. Any
            // throwable, including a failed send, yields false, which makes the addManager retry
            // chain try again.
            boolean status = false;

            try {
                managerLock.lockInterruptibly();
                if (integration.get()) {
                    // Don't need to do anything here.....
                } else {
                    status = tunnelClient.isActive();
                    if (status == false) {
                        logger.info(String.format("connecting tunnel for %s ", managerUuid));

                        status = tunnelClient.connect();

                        if (status) {

                            // send deployment database request
                            DeploymentDatabaseRequest request = new DeploymentDatabaseRequest();
                            request.setDeviceUuid(Util.getLocalAuthority());
                            request.setTimestamp(System.currentTimeMillis());

                            // send a message to CSM to initiate the handshake
                            tunnelClient.sendMessage(new CCMMessage(1026, request));
                            logger.info(String.format("connection and session successfully established for %s", managerUuid));

                        } else {
                            logger.info(String.format("session failed for %s", managerUuid));
                        }
                    }
                }
            } catch (Throwable t) {
                status = false;
                logger.warn(String.format("Tunnel connection error for %s ", managerUuid), t);
            } finally {
                managerLock.unlock();
            }

            return status;
        }

        /**
         * Disconnects the active tunnel for this manager. Disconnect attempts are synchronized so that no more than one caller can attempt
         * to disconnect.
         */
        public void disconnectTunnel() {
            // A no-op in integration mode; errors are logged, not thrown.
            try {
                managerLock.lockInterruptibly();
                if (integration.get()) {
                    // Nothing to do...
                } else {
                    logger.info(String.format("disconnect tunnel for %s", managerUuid));
                    tunnelClient.disconnect();
                    logger.info(String.format("disconnect tunnel for %s is complete", managerUuid));
                }
            } catch (Throwable t) {
                logger.warn(String.format("Tunnel disconnection error for %s ", managerUuid), t);
            } finally {
                managerLock.unlock();
            }
        }

        /**
         * Removes a manager from CCM. Stops its executor and file streamer and disconnects its tunnel.
         */
        public void removeManager() {

            // Each step runs in its own try, so a failing executor or streamer shutdown never
            // prevents the tunnel disconnect. shutdownNow drops any MessageWorkUnit still waiting.
            try {
                managerExecutorService.shutdownNow();
            } catch (Throwable t) {
                logger.error(String.format("error while shutting down executor for  %s ", managerUuid), t);
            }

            // stop the file manager
            try {
                fileStreamer.stop();
            } catch (Throwable t) {
                logger.error(String.format("error while stopping FileStreamer for  %s ", managerUuid), t);
            }

            try {
                logger.info(String.format("removing manager %s ", managerUuid));
                // disconnect and stop the tunnel client
                disconnectTunnel();
            } catch (Throwable t) {
                logger.error(String.format("error while disconnecting tunnel for %s ", managerUuid), t);
            }
        }

        /**
         * Sends a message over the tunnel. If the tunnel is neither active nor reconnecting, a new connection is attempted first.
         *
         * @param messageToSend
         *            the message to send over the tunnel.
         */
        public void sendMessage(CCMMessage messageToSend) {
            // While the client is reconnecting, the message is dropped rather than held. Every
            // tunnel error also discards the message after logging; nothing requeues it.
            try {

                // if the tunnel is active or we are trying to reconnect then
                // don't call connect
                boolean status = tunnelClient.isActive();
                // Checked before connecting, so a reconnect already under way isn't raced by a
                // second connect.
                boolean isReconnecting = tunnelClient.isReconnecting();
                if ((status == false) && (isReconnecting == false)) {
                    status = connectTunnel();
                }

                if (status) {
                    tunnelClient.sendMessage(messageToSend);
                    logger.info(String.format("message %d sent to manager %s ", messageToSend.getGuaranteedHeader().getIndex(), managerUuid));

                } else {
                    logger.info(String.format("message %d dropped for manager %s ", messageToSend.getGuaranteedHeader().getIndex(),
                            managerUuid));

                }

            } catch (MessageNotReceivedException e) {
                logger.error(String.format("CSM is not listening, discarding message  %s for %s ", messageToSend.typeName(), managerUuid));
            } catch (NotConnectedException e) {
                logger.error(String.format("Tunnel is down, discarding message %s for %s ", messageToSend.typeName(), managerUuid));
            } catch (IOException e) {
                logger.error(String.format("Tunnel connection error for %s ", managerUuid));
            } catch (InterruptedException ex) {
                logger.warn(String.format("application interruptedfor %s ", managerUuid), ex);
            }

        }

        /**
         * Parses an inbound message to find the id to track. For 514 it is the MessageType's own
         * id when its name is LinaShowCommand; for 1538 it is the id of the last enclosed
         * CDMessage with that name. Other codes, other names or parse errors give null.
         */
        public String getLinaShowCommandMessageId(TunnelMessage message) {
            String messageId = null;
            try {

                CCMMessage ccmMessage = new CCMMessage(message);

                int ccmMessageType = ccmMessage.getMessageTypes();
                if (ccmMessageType == 514) {
                    MessageType linaShowCommandMsg = ccmMessage.parseXML(MessageType.class);
                    messageId = getMessageIdFromRequestOrResponse(linaShowCommandMsg);
                } else if (ccmMessageType == 1538) {
                    MessageType cdMessageRequest = ccmMessage.parseXML(MessageType.class);
                    messageId = getMessageIdFromCdMessageReqOrResp(cdMessageRequest, "LinaShowCommand");
                }

            } catch (Exception ex) {
                logger.error("Unable to handle message from manager ", ex);
            }
            return messageId;
        }

        public void removeMessageId(String messageId) {
            logger.debug("Message " + messageId + " removed ");
            messageIdSet.remove(messageId);
        }
    }

    /**
     * Clears the reply's id from every manager that still holds it. Managers that never sent the
     * request are left unchanged.
     */
    public void removeMessageIdForManagers(MessageType message) {

        Set<String> registeredManagers = managerMap.keySet();

        for (String uuid : registeredManagers) {
            ManagerData managerData = managerMap.get(uuid);
            if (null == managerData) {
                continue;
            }
            String messageId = getMessageIdFromRequestOrResponse(message);
            if (null != messageId) {
                if (managerData.isPresent(messageId)) {
                    logger.debug("Removing message " + messageId + " for manager " + uuid + " as processing is done");
                    managerData.removeMessageId(messageId);
                }
            }
        }
    }

    /**
     * LinaShowCommand and LinaShowResponse yield their own id. CD-Message-Response yields the id
     * of its last enclosed LinaShowResponse. Any other or missing name gives null.
     */
    public String getMessageIdFromRequestOrResponse(MessageType message) {
        String messageId = null;
        if (null != message) {

            String messageName = message.getName();

            if (null != messageName) {
                if (messageName.equals("LinaShowCommand")) {
                    messageId = message.getMessageId();
                } else if (messageName.equals("LinaShowResponse")) {
                    messageId = message.getMessageId();
                } else if (messageName.equals("CD-Message-Response")) {
                    messageId = getMessageIdFromCdMessageReqOrResp(message, "LinaShowResponse");
                }
                logger.debug("Message name is " + messageName + " and message id is " + messageId);
            }

        }
        return messageId;
    }

    /**
     * Unmarshals the content as a CDMessageContainer and returns the id of the last CDMessage
     * whose name equals the second argument. Example: matches with ids a then b return b. A null
     * message, a failed unmarshal or no match gives null.
     */
    public String getMessageIdFromCdMessageReqOrResp(MessageType message, String linaShowCommand) {
        String messageId = null;
        if (null != message) {
            CDMessageContainer cdMessageContainer = new CDMessageContainer();
            cdMessageContainer = (CDMessageContainer) JibxXMLUtility.unmarshallMessage(message.getContent(), CDMessageContainer.class);
            if (null != cdMessageContainer) {
                List<CDMessage> cdMessageList = cdMessageContainer.getCdMessageList();
                for (CDMessage cdMessage : cdMessageList) {
                    String cdMessageName = cdMessage.getName();
                    if ((null != cdMessageName) && (cdMessageName.equals(linaShowCommand))) {
                        messageId = cdMessage.getMessageId();
                        logger.debug("Returning the message-id of the enclosing CDMessage = " + messageId);
                    }
                }
            }
        }
        return messageId;
    }

    /**
     * Unit of work for StatusWorker; workId is used only in its debug log.
     */
    interface Work {
        public void doWork(ConfigCommunicationManager mgr) throws JsonProcessingException, InterruptedException;

        public String workId();

    }
}
