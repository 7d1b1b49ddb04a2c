/*
 * Starts and stops the config dispatcher, which links a CCM side and a LINA side over
 * message-layer channels. start() first writes a default channel properties file if none exists.
 * It then builds one CommunicationHandler per side, wraps each in a communicator, and wires both
 * into a single MessageRouter. All communicators share one ResponseTrigger deque, and the LINA
 * communicator shares a second deque with LinaEventHandler. The router needs both communicators
 * built first and is then set back into each, so that order is fixed. stop() disconnects both
 * handlers and interrupts the background threads that start() launched.
 */
package com.cisco.ngfw.configdispatcher;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.NgfwApplication;
import com.cisco.ngfw.cd.CdStartupThread;
import com.cisco.ngfw.cd.events.FTDEventProcessor;
import com.cisco.ngfw.cd.messagehandlers.NodeStatusHandler;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.configdispatcher.communicators.AppCommunicatorImpl;
import com.cisco.ngfw.configdispatcher.communicators.CcmCommunicatorImpl;
import com.cisco.ngfw.configdispatcher.communicators.LinaCommunicatorImplSupportingInterfaceUpdates;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.eventHandler.LinaEventHandler;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaEventHandlerIf;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.messageinterface.CommunicationHandler;
import com.cisco.ngfw.messageinterface.Endpoint;
import com.cisco.ngfw.messagelayer.MsgLayer;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.cisco.ngfw.utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.log4j.Logger;

/**
 * The application launcher drives this class through NgfwApplication: start() to bring it up,
 * stop() to tear it down, and getHbmFiles() for the mapping file names.
 */
public class ConfigDispatcher implements NgfwApplication {
    /**
     * Message type names; CONFIG_XML_REQUEST and SHOW_XML_REQUEST match the keys that
     * setupCommunicationHandlerForLina routes to the CLI endpoint.
     */
    public static final String START_DEPLOYMENT = "StartDeployment";
    public static final String ABORT_DEPLOYMENT = "AbortDeployment";
    public static final String DEPLOYMENT_STATUS = "DeploymentStatus";
    public static final String DEPLOYMENT_STATUS_UPDATE = "DeploymentStatusUpdate";
    public static final String CONFIG_XML_REQUEST = "CONFIG_XML_REQUEST";
    public static final String CONFIG_XML_RESPONSE = "CONFIG_XML_RESPONSE";
    public static final String SHOW_XML_REQUEST = "SHOW_XML_REQUEST";
     public static final String SHOW_XML_RESPONSE = "SHOW_XML_RESPONSE";

    static Logger logger = Logger.getLogger(ConfigDispatcher.class);

    /**
     * Both handlers are assigned only in start() and dereferenced without a check in stop(), so
     * stop() expects start() to have run.
     */
    private CommunicationHandler m_ccmCommunicationHandler;
    private CommunicationHandler m_linaCommunicationHandler;

    private LinaEventHandlerIf m_linaEventHandler;
    /**
     * Package-private, unlike its neighbours, and typed to the interface although start() builds
     * the interface-updates subclass.
     */
    LinaCommunicatorInterface m_linaCommunicator;
    /**
     * Stays null until start() launches it, which is why stop() checks before interrupting.
     */
    private Thread clusterRegThread;

    /**
     * Filled once by the static initializer at the end of the class; getHbmFiles returns this same
     * list rather than a copy.
     */
    private static List<String> cdHbmFiles;
    
    /**
     * Order matters: the channel file must exist before any endpoint lookup, and each communicator
     * is built before the router that links them. The router is then set into each communicator,
     * the app communicator and DeploymentHelper.
     */
    public void start() throws Exception {

        // Only when running on the box does the instance register itself in the launcher's app
        // map.
        if(!AppLauncher.isOffBox)
        {
           AppLauncher.updateAppsMapForOnbox(this.getClass().getName(),this);
        }
        
        // Leftover rollback data from an earlier run is cleared before any deployment traffic can
        // arrive.
        FileOperations.removeDirectory(Constants.TEMP_ROLLBACK_DIR);
        FTDEventProcessor.getInstance().startEventThread();

        // One deque shared by the CCM communicator, the LINA event handler, the LINA communicator
        // and the app communicator.
        BlockingDeque<ResponseTrigger> triggerQ = new LinkedBlockingDeque<ResponseTrigger>();

        // Sets a JVM-wide system property, so every HTTPS connection made afterwards in this
        // process sees it, not only those made here.
        System.setProperty("https.protocols", "TLSv1.2");

        // Writes the channel file with defaults only if it is missing. The handlers built next
        // take their endpoints from EndPointMapper.
        setupLinaChannels();

        m_ccmCommunicationHandler = setupCommunicationHandlerForCCM();

        // The CCM communicator registers its handler before connectToModule opens the connection.
        CcmCommunicatorInterface ccmCommunicator = CcmCommunicatorImpl.getNewInstance(
                triggerQ, m_ccmCommunicationHandler);

        ((CcmCommunicatorImpl) ccmCommunicator).registerHandler();
        ccmCommunicator.connectToModule();

        // Carries ClusteringMessage items from the LINA communicator, which receives it at
        // construction, to LinaEventHandler.
        BlockingDeque<ClusteringMessage> linaEventQ = new LinkedBlockingDeque<ClusteringMessage>();
        m_linaEventHandler = new LinaEventHandler(linaEventQ, triggerQ,
                ccmCommunicator);

        m_linaCommunicationHandler = setupCommunicationHandlerForLina();

        // Built after the event handler so both ends of linaEventQ exist, and registers its
        // handlers before connecting, as the CCM side does.
        m_linaCommunicator = LinaCommunicatorImplSupportingInterfaceUpdates
                .getNewInstance(triggerQ, m_linaCommunicationHandler,
                        linaEventQ);

        ((LinaCommunicatorImplSupportingInterfaceUpdates)m_linaCommunicator)
                .registerHandlers();
        m_linaCommunicator.connectToModule();

        // Needs both communicators already built, and each communicator only gets the router
        // afterwards through setMsgRouter.
        MessageRouter msgRouter = new MessageRouter(ccmCommunicator,
                m_linaCommunicator);
        ((CcmCommunicatorImpl) ccmCommunicator).setMsgRouter(msgRouter);
        ((LinaCommunicatorImplSupportingInterfaceUpdates)m_linaCommunicator).setMsgRouter(msgRouter);

        AppCommunicatorInterface appCommunicator = new AppCommunicatorImpl(
                triggerQ);
        appCommunicator.setMsgRouter(msgRouter);

        // DeploymentHelper keeps the router and the LINA handler statically, so code reaching it
        // before this point would not see them.
        DeploymentHelper.setMsgRouter(msgRouter);
        DeploymentHelper.setMessageLayerCommunicationHandler(m_linaCommunicationHandler);
        // Only under Util.isKP(), the file named by the ssp.passtmpfile property, or /tmp/.cd when
        // the property is unset, is deleted through removeFiles.
        if (Util.isKP()){
            ArrayList<String> filesToDelete = new ArrayList<String>();
            filesToDelete.add(NgfwMgrPropUtil.getProperty("ssp.passtmpfile", "/tmp/.cd"));
            removeFiles(filesToDelete);
        }
        
        /*
         * Process any pending events and query LINA for the same
         */
        NodeCertEventProcessor nodeCertEventProcessor = new NodeCertEventProcessor(
                m_linaCommunicator, ccmCommunicator);

        // Runs after both communicators are connected so pending node certificate events can be
        // replayed and LINA queried.
        nodeCertEventProcessor.processNodeCertEventsOnRestart();

        // CdStartupThread runs on its own named thread; start() returns without waiting for it.
        clusterRegThread = new Thread(new CdStartupThread(), "CDStartupTh");
        logger.info("Before clusterRegThread.start()");
        clusterRegThread.start();

        logger.info("Started ConfigDispatcher successfully");
    }

    /*
     * Creates the channel properties file with the default end points for the
     * respective channels. An existing file is left untouched.
     */
    public static void setupLinaChannels() throws IOException {

        // Util.relocate turns the configured path into the one actually opened, and that same path
        // is checked for existence.
        String channelFileStr = Util.relocate(Constants.CHANNEL_PROPERTIES);
        File channelFile = new File(channelFileStr);
        // An existing file is never rewritten, so edits to it survive restarts, and new default
        // keys reach it only if it is deleted.
        if (!channelFile.exists()) {
            FileOutputStream channelFileOut = null;
            try {
                channelFileOut = new FileOutputStream(channelFile);
                Properties channelProp = new Properties();
                // Util.isLinaInOcteon() chooses tcp endpoints; otherwise ipc socket paths under
                // /tmp are used. Only the tcp branch defines CD_CLUSTERING_SERVER_ENDPOINT_WORKER.
                if (Util.isLinaInOcteon()) {
                    channelProp.setProperty("LINA_ASYNC_CLI_SERVER_ENDPOINT", "tcp://203.0.113.2:6000");
                    channelProp.setProperty("LINA_ASYNC_HA_SERVER_ENDPOINT", "tcp://203.0.113.2:6001");
                    channelProp.setProperty("LINA_PUBLISH_SERVER_ENDPOINT", "tcp://203.0.113.2:6002");
                    channelProp.setProperty("CD_CLUSTERING_SERVER_ENDPOINT", "tcp://203.0.113.1:6003");
                    channelProp.setProperty("CD_CLUSTERING_SERVER_ENDPOINT_WORKER", "tcp://203.0.113.1:6006");
                    channelProp.setProperty("LINA_INTERFACE_EVENT_SERVER_ENDPOINT", "tcp://203.0.113.2:6004");
                    channelProp.setProperty("LINA_INTERFACE_REQ_SERVER_ENDPOINT", "tcp://203.0.113.2:6005"); 
		} else {
                    channelProp
                            .setProperty("LINA_ASYNC_CLI_SERVER_ENDPOINT",
                                    "ipc:///tmp/asa-lina-xml-server");
                    channelProp
                            .setProperty("LINA_ASYNC_HA_SERVER_ENDPOINT",
                                    "ipc:///tmp/asa-lina-cluster-recv");
                    channelProp.setProperty("LINA_PUBLISH_SERVER_ENDPOINT",
                            "ipc:///tmp/asa-lina-cluster-events");
                    channelProp.setProperty("CD_CLUSTERING_SERVER_ENDPOINT",
                            "ipc:///tmp/cd-message-server");

                    channelProp
                            .setProperty("LINA_INTERFACE_EVENT_SERVER_ENDPOINT",
                                    "ipc:///tmp/cdGenericEventChannel");
                    channelProp
                            .setProperty("LINA_INTERFACE_REQ_SERVER_ENDPOINT",
                                    "ipc:///tmp/cdGenericReqChannel");
		}
    			// The ONBOX and OFFBOX CD server keys are written in both branches: inproc
    			// endpoints for on-box and ipc endpoints for off-box.
    			channelProp.setProperty("ONBOX_CD_ASYNC_MSG_SERVER",
                        "inproc://tmp/cd-async");
                channelProp
                        .setProperty(
                                "ONBOX_CD_PUBLISH_SERVER",
                                "inproc://tmp/cd-publish-server");
                	channelProp.setProperty("OFFBOX_CD_ASYNC_MSG_SERVER",
                        "ipc:///tmp/cd-async");
                channelProp
                        .setProperty(
                                "OFFBOX_CD_PUBLISH_SERVER",
                                "ipc:///tmp/cd-publish-server");
                // Properties.store writes the comment line and a timestamp line before the
                // key=value pairs.
                channelProp.store(channelFileOut,
                        "Lina channels, CCM/CLI - CD Channels");
            } catch (FileNotFoundException e) {
                // Errors are logged and then rethrown, so start() fails when the file cannot be
                // written.
                logger.error(channelFileStr
                        + " could not be created", e);
                throw e;
            } catch (IOException e) {
                logger.error(channelFileStr
                        + " could not be created", e);
                throw e;
            } finally {
                // Closing happens even after a failure; an error while closing is only logged and
                // does not replace an exception already thrown.
                if (null != channelFileOut) {
                    try {
                        channelFileOut.close();
                    } catch (IOException e) {
                        logger.error(
                                "Unable to close file output stream : "
                                        + channelFileStr, e);
                    }
                }
            }
        }
    }

    /**
     * Disconnects both channels first, then stops the event and node-status threads. The startup
     * thread only receives an interrupt, and nothing waits for any thread to finish.
     */
    public void stop() {
        m_ccmCommunicationHandler.disconnect();
        m_linaCommunicationHandler.disconnect();

        logger.info("Stopping Configuration Dispatcher threads");
        FTDEventProcessor.getInstance().stopEventThread();
        NodeStatusHandler.getInstance().stopNodeStatusWorkflowThread();
        if (null != clusterRegThread) {
            clusterRegThread.interrupt();
        }
        logger.info("Sent interrupt signals to threads");
    }

    /**
     * Builds the CDtoLINA handler: five client endpoints toward LINA and one server endpoint for
     * clustering messages, plus a table mapping each message type name to its endpoint.
     */
    protected static CommunicationHandler setupCommunicationHandlerForLina() {
        EndPointMapper epMapper = EndPointMapper.getEndPointMapper();
        String CLI_EP = epMapper.getLinaAsyncCliServerEndpoint();
        String CLUSTERING_EP = epMapper.getLinaAsyncHaServerEndpoint();
        String LINA_HA_EVENT_EP = epMapper.getLinaPublishServerEndpoint();
        String LINA_INTERFACE_EVENT_SERVER_EP = epMapper.getLinaInterfaceEventServerEndpoint();
        String LINA_INTERFACE_REQ_SERVER_EP = epMapper.getLinaInterfaceReqServerEndpoint();

        // CD_LINA Communication Setup code
        ArrayList<Endpoint> clientEndpointList = new ArrayList<Endpoint>();

        // Three dealer-client endpoints carry requests and responses (CLI, clustering, interface
        // requests). The two publisher-type endpoints carry LINA's HA and interface events.
        Endpoint linaShowConfigMsgEp = new Endpoint(
                MsgLayer.CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT, CLI_EP);
        Endpoint linaClusterMsgEp = new Endpoint(
                MsgLayer.CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT,
                CLUSTERING_EP);
        Endpoint linaHaEventEp = new Endpoint(
                MsgLayer.CHANNEL_PROPERTY.PUB_SUB_PUBLISHER_ENDPOINT,
                LINA_HA_EVENT_EP);
        Endpoint linaInterfaceEventEp = new Endpoint(
                MsgLayer.CHANNEL_PROPERTY.PUB_SUB_PUBLISHER_ENDPOINT,
                LINA_INTERFACE_EVENT_SERVER_EP);
        Endpoint linaInterfaceReqRespEp = new Endpoint(
                MsgLayer.CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT,
                LINA_INTERFACE_REQ_SERVER_EP);

        clientEndpointList.add(linaShowConfigMsgEp);
        clientEndpointList.add(linaClusterMsgEp);
        clientEndpointList.add(linaHaEventEp);
        clientEndpointList.add(linaInterfaceReqRespEp);
        clientEndpointList.add(linaInterfaceEventEp);

        ArrayList<Endpoint> serverEndpointList = new ArrayList<Endpoint>();

        String CD_CLUSTERING_SERVER_EP = epMapper
                .getCdClusteringServerEndpoint();

        // Remove stale socket files left behind by the clustering server end point
        ArrayList<String> filesToDelete = new ArrayList<String>();
        filesToDelete.add(Util.relocate(CD_CLUSTERING_SERVER_EP.substring(CD_CLUSTERING_SERVER_EP.indexOf(':')+3)));
        // The worker socket path is the first path with "-worker" appended, and both are removed
        // in one rm call before the server binds.
        filesToDelete.add(filesToDelete.get(0)+"-worker");
        removeFiles(filesToDelete);

        Endpoint clusterMsgRecvEp = null;
        
        try
         {
             // Device model 77 gets an additional worker end point
             if(Util.getDeviceModel().intValue() == 77)
              {
                  clusterMsgRecvEp = new Endpoint(MsgLayer.CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT, CD_CLUSTERING_SERVER_EP, epMapper.getCdClusteringServerEndpointWorker());
              }
              else
              {
                  clusterMsgRecvEp = new Endpoint(MsgLayer.CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT, CD_CLUSTERING_SERVER_EP);
              }
         }
        catch(Exception e)
        {
              logger.error("Exception while setting cd message worker",e);
              clusterMsgRecvEp = new Endpoint(MsgLayer.CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT, CD_CLUSTERING_SERVER_EP);
        }

        serverEndpointList.add(clusterMsgRecvEp);

        // Outgoing messages get maximum priority only when HelperUtils.isOnBox() is true.
        boolean MaxPriorityForOutGoingMessages = false;
        if(HelperUtils.isOnBox())
        {
            MaxPriorityForOutGoingMessages = true;
        }
        CommunicationHandler communicationHandler = new CommunicationHandler(
                clientEndpointList, serverEndpointList, "CDtoLINA", MaxPriorityForOutGoingMessages);
        HashMap<String, String> msgChannelMap = new HashMap<String, String>();

        // Requests and responses of one kind share an endpoint key, so every Cluster-* and
        // CD-Message-* name goes to the clustering dealer endpoint.
        msgChannelMap.put("SHOW_XML_REQUEST", CLI_EP);
        msgChannelMap.put("CONFIG_XML_REQUEST", CLI_EP);

        msgChannelMap.put("Cluster-Register-Request", CLUSTERING_EP);
        msgChannelMap.put("Cluster-Register-Heartbeat", CLUSTERING_EP);
        msgChannelMap.put("Cluster-Hold-Request", CLUSTERING_EP);
        msgChannelMap.put("Start-Config-Sequence", CLUSTERING_EP);
        msgChannelMap.put("Cluster-Release-Request", CLUSTERING_EP);
        msgChannelMap.put("Cluster-File-Copy-Request", CLUSTERING_EP);
        msgChannelMap.put("Cluster-App-Conf-Apply-Request",
                CLUSTERING_EP);
        msgChannelMap.put("Cluster-App-Conf-Finalize-Request",
                CLUSTERING_EP);
        msgChannelMap.put("Cluster-App-Conf-Rollback-Request",
                CLUSTERING_EP);
        msgChannelMap.put("Cluster-App-Sync-Done", CLUSTERING_EP);
        msgChannelMap.put("End-Config-Sequence", CLUSTERING_EP);
        msgChannelMap.put("Cluster-App-UnArchive-Response",
                CLUSTERING_EP);
        msgChannelMap.put("Cluster-App-Conf-Apply-Response",
                CLUSTERING_EP);
        msgChannelMap.put("Cluster-App-Conf-Finalize-Response",
                CLUSTERING_EP);
        msgChannelMap.put("Cluster-App-Conf-Rollback-Response",
                CLUSTERING_EP);
        msgChannelMap.put("Cluster-App-Conf-Apply-Status",
                CLUSTERING_EP);
        msgChannelMap.put("Cluster-App-Sync-Timeout", CLUSTERING_EP);
        msgChannelMap.put("Cluster-Hold-Request-Abort",
                CLUSTERING_EP);
        msgChannelMap.put("Cluster-Hold-Request-Timeout",
                CLUSTERING_EP);
        msgChannelMap
                .put("Cluster-App-Sync-Done-Response", CLUSTERING_EP);
        msgChannelMap.put("Cluster-Node-Info-Request", CLUSTERING_EP);
        msgChannelMap.put("Cluster-Node-Info-Response", CLUSTERING_EP);
        msgChannelMap.put("Configure-Manager-Info-Request",
                CLUSTERING_EP);
        msgChannelMap.put("Configure-Manager-Info-Response",
                CLUSTERING_EP);
        msgChannelMap.put("Cluster-Ssp-Deploy-Request",
                CLUSTERING_EP);
        msgChannelMap.put("Cluster-Ssp-Deploy-Response",
                CLUSTERING_EP);
        msgChannelMap.put("Cluster-Ssp-Rollback-Request",
                CLUSTERING_EP);
        msgChannelMap.put("Cluster-Ssp-Rollback-Response",
                CLUSTERING_EP);
        // Node-Cert-Event is keyed to LINA's publisher endpoint, so it arrives as a published
        // event rather than a reply.
        msgChannelMap.put("Node-Cert-Event", LINA_HA_EVENT_EP);

        msgChannelMap.put("CD-Message-Request", CLUSTERING_EP);
        msgChannelMap.put("CD-Message-Response", CLUSTERING_EP);

        // Interface events use the event publisher endpoint, while interface requests and their
        // responses share the request endpoint.
        msgChannelMap.put("Cd-Interface-Event",
                LINA_INTERFACE_EVENT_SERVER_EP);        
        msgChannelMap.put("Cd-Interface-Request",
                LINA_INTERFACE_REQ_SERVER_EP);
        msgChannelMap.put("Cd-Interface-Response",
                LINA_INTERFACE_REQ_SERVER_EP);        
        
        communicationHandler.setMsgChannelMap(msgChannelMap);

        // READ_FIRST_PART_ONLY is set only for the CLI endpoint; the other endpoints keep the
        // handler's default properties.
        Map<MsgLayer.CHANNEL_PROPERTY, String> clixmlserverProperties = new HashMap<MsgLayer.CHANNEL_PROPERTY, String>();
        clixmlserverProperties.put(MsgLayer.CHANNEL_PROPERTY.READ_FIRST_PART_ONLY, "true");
        communicationHandler.setEndPointProperties(CLI_EP, clixmlserverProperties);
        return communicationHandler;
    }

    /**
     * Puts "/usr/bin/sudo" and "/bin/rm" at the front of the caller's own list, so the list is
     * changed, and runs it as one command. For ["/tmp/x"] the command becomes sudo rm /tmp/x. The
     * call waits for the process to end but never checks its exit status, and any exception is
     * logged only at debug level.
     */
    private static void removeFiles(ArrayList<String> targetFiles) {

        Runtime rt = Runtime.getRuntime();
        targetFiles.add(0, "/usr/bin/sudo");
        targetFiles.add(1, "/bin/rm");
        String[] runCmd = targetFiles.toArray(new String[targetFiles.size()]);
        Process proc;

        try {

            proc = rt.exec(runCmd);
            proc.waitFor();

        } catch (Exception e) {
            logger.debug("No cleanup required");

        }

    }

    /**
     * Builds the CDtoCCM handler with no client endpoints; both endpoints act as servers, one for
     * async request and reply traffic and one for publishing.
     */
    protected static CommunicationHandler setupCommunicationHandlerForCCM() {
        EndPointMapper epMapper = EndPointMapper.getEndPointMapper();

        String CD_PUBLISHER_EP = epMapper.getCdPublishServerEndpoint();
        String CD_ASYNC_SERVER_EP = epMapper.getCdAsyncMsgServerEndpoint();

        Map<MsgLayer.CHANNEL_PROPERTY, String> clients = new HashMap<MsgLayer.CHANNEL_PROPERTY, String>();
        Map<MsgLayer.CHANNEL_PROPERTY, String> servers = new HashMap<MsgLayer.CHANNEL_PROPERTY, String>();

        // CcmCommunicatorInterface acts as Async Msg Server and Publisher
        servers.put(MsgLayer.CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT,
                CD_ASYNC_SERVER_EP);
        servers.put(MsgLayer.CHANNEL_PROPERTY.PUB_SUB_PUBLISHER_ENDPOINT,
                CD_PUBLISHER_EP);

        CommunicationHandler communicationHandler = new CommunicationHandler(
                clients, servers, "CDtoCCM");
        HashMap<String, String> msgChannelMap = new HashMap<String, String>();

        // DeploymentStatus and LinaShowResponse go out on the async server endpoint as replies,
        // while status updates, node status and similar notices are published.
        msgChannelMap.put("DeploymentStatus", CD_ASYNC_SERVER_EP);

        msgChannelMap
                .put("LinaShowResponse", CD_ASYNC_SERVER_EP);        
        
        msgChannelMap.put("DeploymentStatusUpdate",
                CD_PUBLISHER_EP);
        msgChannelMap.put("NodeStatus", CD_PUBLISHER_EP);
        // CD-Message-Response also appears in the LINA table; each handler looks it up in its own
        // map, so the same name reaches a different endpoint on each side.
        msgChannelMap.put("CD-Message-Response", CD_PUBLISHER_EP);
        msgChannelMap.put("FILE-TRANSFER-MESSAGE", CD_PUBLISHER_EP);
        msgChannelMap.put("CD_INITIALIZATION_STATUS_MESSAGE",
                CD_PUBLISHER_EP);
        msgChannelMap.put("Node-Cert-Event",
                CD_PUBLISHER_EP);        
        
        communicationHandler.setMsgChannelMap(msgChannelMap);

        return communicationHandler;
    }

    static {
        // Runs once when the class loads, so the list is ready before any instance exists.
        cdHbmFiles = new ArrayList<String>();
        cdHbmFiles.add("DeploymentContextRecord.hbm.xml");
        cdHbmFiles.add("NodeJoinContextRecord.hbm.xml");
        cdHbmFiles.add("NodeDetailsRecord.hbm.xml");

    }

    /**
     * Callers receive the shared static list itself, so any change they make is seen by every
     * later caller.
     */
    public List<String> getHbmFiles() {
        return cdHbmFiles;
    }
}
