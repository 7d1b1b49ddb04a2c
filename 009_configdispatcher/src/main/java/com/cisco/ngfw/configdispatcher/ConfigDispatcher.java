/*
 * Boots the config dispatcher. start() first clears a rollback temp directory and makes sure a
 * channel properties file exists. It then builds one message-layer handler for CCM and one for
 * LINA, wraps each in a communicator, and gives both communicators to a shared MessageRouter. One
 * BlockingDeque of ResponseTrigger is passed to the CCM, LINA and app communicators, the LINA
 * event handler and CdDriver, so all of them share that single queue. The driver then runs on its
 * own thread, which stop() shuts down, disconnects and joins. stop() dereferences fields that
 * start() sets, so it assumes start() has completed.
 */
package com.cisco.ngfw.configdispatcher;

import com.cisco.ngfw.NgfwApplication;
import com.cisco.ngfw.configdispatcher.communicators.AppCommunicatorImpl;
import com.cisco.ngfw.configdispatcher.communicators.CcmCommunicatorImpl;
import com.cisco.ngfw.configdispatcher.communicators.LinaCommunicatorImplSupportingInterfaceUpdates;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.eventHandler.LinaEventHandler;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaEventHandlerIf;
import com.cisco.ngfw.configdispatcher.statemachine.CdDriver;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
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
 * Main Class of the Config Dispatcher and is responsible for:
 * 1. Instantiating communicators
 * 2. Instantiating msgLayer basics like endpoints
 * 3. Starting a thread for the CD driver
 */
public class ConfigDispatcher implements NgfwApplication {
    static Logger logger = Logger.getLogger(ConfigDispatcher.class);

    /**
     * The driver and the thread that runs it are assigned only at the end of start(), so both stay
     * null if start() fails earlier.
     */
    CdDriver m_cdDriver;
    Thread m_cdDriverThread;

    /**
     * Both handlers are kept as fields so that stop() can disconnect them.
     */
    private CommunicationHandler m_ccmCommunicationHandler;
    private CommunicationHandler m_linaCommunicationHandler;
    private LinaEventHandlerIf m_linaEventHandler;
    LinaCommunicatorInterface m_linaCommunicator;

    public static final String START_DEPLOYMENT = "StartDeployment";
    public static final String ABORT_DEPLOYMENT = "AbortDeployment";

    public static final String DEPLOYMENT_STATUS = "DeploymentStatus";       //DeploymentStatus message
    public static final String DEPLOYMENT_STATUS_UPDATE = "DeploymentStatusUpdate";     
    public static final String CONFIG_XML_REQUEST = "CONFIG_XML_REQUEST";
    public static final String CONFIG_XML_RESPONSE = "CONFIG_XML_RESPONSE";
    public static final String SHOW_XML_REQUEST = "SHOW_XML_REQUEST";
    public static final String SHOW_XML_RESPONSE = "SHOW_XML_RESPONSE";

    public void start() throws Exception {
        // Removes Constants.TEMP_ROLLBACK_DIR before any channel or communicator is set up.
        FileOperations.removeDirectory(Constants.TEMP_ROLLBACK_DIR);
        
        // The same instance goes to every communicator, the LINA event handler and CdDriver, so
        // this is the one trigger queue they share.
        BlockingDeque<ResponseTrigger> triggerQ = new LinkedBlockingDeque<>();

        //Restrict HTTPS protocols to TLS versions
        System.setProperty("https.protocols", "TLSv1.2");

        //Setup channels between LINA and CD
        setupLinaChannels();

        //Setup msg layer channel to communicate with CCM
        m_ccmCommunicationHandler = setupCommunicationHandlerForCCM();
        // The CCM communicator must exist before the LINA side is built, because LinaEventHandler
        // takes it as a constructor argument.
        CcmCommunicatorInterface ccmCommunicator = new CcmCommunicatorImpl<>(triggerQ, m_ccmCommunicationHandler);
        ((CcmCommunicatorImpl) ccmCommunicator).registerHandler();

        // Handlers are registered before connectToModule, and the LINA communicator below follows
        // the same order.
        ccmCommunicator.connectToModule();

        // Connect to LINA
        BlockingDeque<ClusteringMessage> linaEventQ = new LinkedBlockingDeque<>();
        // linaEventQ is shared between this handler and the LINA communicator created below, so
        // both must receive this same instance.
        m_linaEventHandler = new LinaEventHandler(linaEventQ, triggerQ, ccmCommunicator);

        //LINA communicator will handle requests with LINA via msg-layer
        m_linaCommunicationHandler = setupCommunicationHandlerForLina();
        m_linaCommunicator = new LinaCommunicatorImplSupportingInterfaceUpdates(triggerQ, m_linaCommunicationHandler, linaEventQ);
        ((LinaCommunicatorImplSupportingInterfaceUpdates) m_linaCommunicator).registerHandlers();
        m_linaCommunicator.connectToModule();

        // The router needs both communicators, so the setMsgRouter calls can only follow their
        // construction.
        MessageRouter msgRouter = new MessageRouter(ccmCommunicator, m_linaCommunicator);

        ((CcmCommunicatorImpl) ccmCommunicator).setMsgRouter(msgRouter);
        ((LinaCommunicatorImplSupportingInterfaceUpdates) m_linaCommunicator).setMsgRouter(msgRouter);

        // The app communicator receives only the trigger queue and the router, with no
        // message-layer handler of its own.
        AppCommunicatorInterface appCommunicator = new AppCommunicatorImpl(triggerQ);
        appCommunicator.setMsgRouter(msgRouter);

        // Only when Util.isKP() holds is the file named by property ssp.passtmpfile (default
        // /tmp/.cd) deleted through removeFiles.
        if(Util.isKP()){
            ArrayList<String> filesToDelete = new ArrayList<String>();
            filesToDelete.add(NgfwMgrPropUtil.getProperty("ssp.passtmpfile", "/tmp/.cd"));
            removeFiles(filesToDelete);
        }
        
        //Process node cert related events on CD restart
        NodeCertEventProcessor nodeCertEventProcessor = new NodeCertEventProcessor(m_linaCommunicator,ccmCommunicator);
        // Runs only after both communicators are connected and have a router, since the processor
        // is given both of them.
        nodeCertEventProcessor.processNodeCertEventsOnRestart();
        
        // The value is in seconds and defaults to 90. A non-numeric property throws
        // NumberFormatException out of start() before the driver thread is created.
        int clusterHeartBeatWaitTime = Integer.parseInt(NgfwMgrPropUtil.getProperty("slave.heartbeat.wait.time", "90"));
        // The value is stored in the global singleton before CdDriver is constructed.
        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setClusterHeartbeatWaitSeconds(clusterHeartBeatWaitTime);
        m_cdDriver = new CdDriver(m_linaCommunicator, appCommunicator, ccmCommunicator, triggerQ, m_linaEventHandler);

        logger.info("Starting Configuration Dispatcher Driver thread");
        m_cdDriverThread = new Thread(m_cdDriver);
        // start() returns once the thread is started and does not wait for the driver to do
        // anything.
        m_cdDriverThread.start();
    }
    
    /**
     * Writes the channel properties file only if nothing exists at the relocated path. An existing
     * file is left as it is, so changes to the endpoints here reach only hosts that lack that
     * file.
     */
    public static void setupLinaChannels() throws IOException {
        String channelFileStr = Util.relocate(Constants.CHANNEL_PROPERTIES);
        File channelFile = new File(channelFileStr);

        if (!channelFile.exists()) {
            FileOutputStream channelFileOut = null;
            
            try {
                channelFileOut = new FileOutputStream(channelFile);
                Properties channelProp = new Properties();

                // Establish channels
                
                if(Util.isLinaInOcteon()){
                    
                    //static ip address assigned to lina in octeon
                    channelProp.setProperty("LINA_ASYNC_CLI_SERVER_ENDPOINT", "tcp://203.0.113.2:6000");
                    channelProp.setProperty("LINA_ASYNC_HA_SERVER_ENDPOINT", "tcp://203.0.113.2:6001");
                    channelProp.setProperty("LINA_PUBLISH_SERVER_ENDPOINT", "tcp://203.0.113.2:6002");
                    channelProp.setProperty("CD_CLUSTERING_SERVER_ENDPOINT", "tcp://203.0.113.1:6003");
                    // Only the Octeon branch defines the worker endpoint, which
                    // setupCommunicationHandlerForLina reads only for device model 77.
                    channelProp.setProperty("CD_CLUSTERING_SERVER_ENDPOINT_WORKER", "tcp://203.0.113.1:6006");

                    channelProp.setProperty("LINA_INTERFACE_EVENT_SERVER_ENDPOINT","tcp://203.0.113.2:6004");
                    channelProp.setProperty("LINA_INTERFACE_REQ_SERVER_ENDPOINT","tcp://203.0.113.2:6005");
                   
                } else {
                    // The non-Octeon branch uses ipc socket paths under /tmp and writes no worker
                    // endpoint entry.
                    channelProp.setProperty("LINA_ASYNC_CLI_SERVER_ENDPOINT", "ipc:///tmp/asa-lina-xml-server");
                    channelProp.setProperty("LINA_ASYNC_HA_SERVER_ENDPOINT", "ipc:///tmp/asa-lina-cluster-recv");
                    channelProp.setProperty("LINA_PUBLISH_SERVER_ENDPOINT", "ipc:///tmp/asa-lina-cluster-events");
                    channelProp.setProperty("CD_CLUSTERING_SERVER_ENDPOINT", "ipc:///tmp/cd-message-server");
                    
                    channelProp.setProperty("LINA_INTERFACE_EVENT_SERVER_ENDPOINT","ipc:///tmp/cdGenericEventChannel");
                    channelProp.setProperty("LINA_INTERFACE_REQ_SERVER_ENDPOINT","ipc:///tmp/cdGenericReqChannel");
                   
                }

                // The ONBOX names use inproc and the OFFBOX names use ipc. Both sets are written
                // whichever branch ran above.
                channelProp.setProperty("ONBOX_CD_ASYNC_MSG_SERVER", "inproc://tmp/cd-async");
                channelProp.setProperty("ONBOX_CD_PUBLISH_SERVER", "inproc://tmp/cd-publish-server");

                channelProp.setProperty("OFFBOX_CD_ASYNC_MSG_SERVER", "ipc:///tmp/cd-async");
                channelProp.setProperty("OFFBOX_CD_PUBLISH_SERVER", "ipc:///tmp/cd-publish-server");

                // Properties.store writes the given header as a comment line, followed by a
                // timestamp line, before the entries.
                channelProp.store(channelFileOut, "Lina channels, CCM/CLI - CD Channels");
            }
            catch (FileNotFoundException e) {
                // Both catches log and rethrow, so start() fails if the file cannot be written.
                // The finally block still closes the stream.
                logger.error(channelFileStr + " could not be created", e);
                throw e;
            } catch (IOException e) {
                logger.error(channelFileStr + " could not be created", e);
                throw e;
            }finally {
                if(null != channelFileOut) {
                    try {
                        channelFileOut.close();
                    } catch (IOException e) {
                        // A failure to close the stream is only logged and is not rethrown.
                        logger.error("Unable to close file output stream : "+channelFileStr, e);
                    }
                }
            }
        }
    }
    
    public void stop() {
        //Shut down the driver and disconnect the channels, then interrupt the CD thread and wait for it
        m_cdDriver.shutdown();
        m_ccmCommunicationHandler.disconnect();
        m_linaCommunicationHandler.disconnect();

        logger.info("Stopping Configuration Dispatcher Driver thread");
        try {
            // If the calling thread is interrupted while waiting in join, the catch logs and the
            // method returns without waiting any further.
            m_cdDriverThread.interrupt();
            m_cdDriverThread.join();
            logger.info("CD driver stopped");
        } catch (InterruptedException e) {
            logger.info("Terminating Config Dispatcher App");
        }
    }

    @Override
    public List<String> getHbmFiles() {
        return null;
    }

    /**
     * Builds the LINA handler from endpoints resolved through EndPointMapper. It sets up five
     * client endpoints, one server endpoint for clustering receive, a map from message type to
     * endpoint, and a property on the CLI endpoint.
     */
    protected static CommunicationHandler setupCommunicationHandlerForLina() {
        EndPointMapper epMapper = EndPointMapper.getEndPointMapper();

        String CLI_EP = epMapper.getLinaAsyncCliServerEndpoint();
        String CLUSTERING_EP = epMapper.getLinaAsyncHaServerEndpoint();
        String LINA_HA_EVENT_EP = epMapper.getLinaPublishServerEndpoint();
        String LINA_INTERFACE_EVENT_SERVER_EP = epMapper.getLinaInterfaceEventServerEndpoint();
        String LINA_INTERFACE_REQ_SERVER_EP = epMapper.getLinaInterfaceReqServerEndpoint();

        // Three client endpoints use the dealer channel property (CLI, clustering, interface
        // requests) and two use the publisher property (HA events, interface events).
        ArrayList<Endpoint> clientEndpointList = new ArrayList<>();
        Endpoint linaShowConfigMsgEp = new Endpoint(MsgLayer.CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT, CLI_EP);
        Endpoint linaClusterMsgEp = new Endpoint(MsgLayer.CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT, CLUSTERING_EP);
        Endpoint linaHaEventEp = new Endpoint(MsgLayer.CHANNEL_PROPERTY.PUB_SUB_PUBLISHER_ENDPOINT, LINA_HA_EVENT_EP);
        Endpoint linaInterfaceEventEp = new Endpoint(MsgLayer.CHANNEL_PROPERTY.PUB_SUB_PUBLISHER_ENDPOINT,LINA_INTERFACE_EVENT_SERVER_EP);
        Endpoint linaInterfaceReqRespEp = new Endpoint(MsgLayer.CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT, LINA_INTERFACE_REQ_SERVER_EP);
        clientEndpointList.add(linaShowConfigMsgEp);
        clientEndpointList.add(linaClusterMsgEp);
        clientEndpointList.add(linaHaEventEp);
        clientEndpointList.add(linaInterfaceReqRespEp);
        clientEndpointList.add(linaInterfaceEventEp);

        ArrayList<Endpoint> serverEndpointList = new ArrayList<>();
        String CD_CLUSTERING_SERVER_EP = epMapper.getCdClusteringServerEndpoint();

        // Remove stale socket files left behind by the clustering server endpoint
        ArrayList<String> filesToDelete = new ArrayList<>();
        filesToDelete.add(Util.relocate(CD_CLUSTERING_SERVER_EP.substring(CD_CLUSTERING_SERVER_EP.indexOf(':') + 3)));
        // The second path is the first with -worker appended. It must be read before removeFiles
        // runs, because that method inserts sudo and rm at the front of this same list.
        filesToDelete.add(filesToDelete.get(0) + "-worker");
        removeFiles(filesToDelete);

        Endpoint clusterMsgRecvEp = null;
        try {
            // Device model 77 gets an Endpoint built with the extra worker address. Every other
            // model, and any exception while reading the model, falls back to the two-argument
            // Endpoint.
            if (Util.getDeviceModel().intValue() == 77) {
                clusterMsgRecvEp = new Endpoint(MsgLayer.CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT, CD_CLUSTERING_SERVER_EP, epMapper.getCdClusteringServerEndpointWorker());
            } else {
                clusterMsgRecvEp = new Endpoint(MsgLayer.CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT, CD_CLUSTERING_SERVER_EP);
            }
        } catch (Exception e) {
            logger.error("Exception while setting cd message worker", e);
            clusterMsgRecvEp = new Endpoint(MsgLayer.CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT, CD_CLUSTERING_SERVER_EP);
        }
        serverEndpointList.add(clusterMsgRecvEp);

        CommunicationHandler communicationHandler = new CommunicationHandler(clientEndpointList, serverEndpointList);
        // Routes each message type name to the endpoint it is sent on. CLI XML requests go to the
        // CLI endpoint, and the Cluster-*, config-sequence, Configure-Manager and CD-Message types
        // go to the clustering endpoint. The Cd-Interface types go to their interface endpoints.
        HashMap<String, String> msgChannelMap = new HashMap<>();
        msgChannelMap.put(SHOW_XML_REQUEST, CLI_EP);
        msgChannelMap.put(CONFIG_XML_REQUEST, CLI_EP);
        msgChannelMap.put("Cluster-Register-Request", CLUSTERING_EP);
        msgChannelMap.put("Cluster-Register-Heartbeat", CLUSTERING_EP);
        msgChannelMap.put("Cluster-Hold-Request", CLUSTERING_EP);
        msgChannelMap.put("Start-Config-Sequence", CLUSTERING_EP);
        msgChannelMap.put("Cluster-Release-Request", CLUSTERING_EP);
        msgChannelMap.put("Cluster-File-Copy-Request", CLUSTERING_EP);
        msgChannelMap.put("Cluster-App-Conf-Apply-Request", CLUSTERING_EP);
        msgChannelMap.put("Cluster-App-Conf-Finalize-Request", CLUSTERING_EP);
        msgChannelMap.put("Cluster-App-Conf-Rollback-Request", CLUSTERING_EP);
        msgChannelMap.put("Cluster-App-Sync-Done", CLUSTERING_EP);
        msgChannelMap.put("End-Config-Sequence", CLUSTERING_EP);
        msgChannelMap.put("Cluster-App-UnArchive-Response", CLUSTERING_EP);
        msgChannelMap.put("Cluster-App-Conf-Apply-Response", CLUSTERING_EP);
        msgChannelMap.put("Cluster-App-Conf-Finalize-Response", CLUSTERING_EP);
        msgChannelMap.put("Cluster-App-Conf-Rollback-Response", CLUSTERING_EP);
        msgChannelMap.put("Cluster-App-Conf-Apply-Status", CLUSTERING_EP);
        msgChannelMap.put("Cluster-App-Sync-Timeout", CLUSTERING_EP);
        msgChannelMap.put("Cluster-Hold-Request-Abort", CLUSTERING_EP);
        msgChannelMap.put("Cluster-Hold-Request-Timeout", CLUSTERING_EP);
        msgChannelMap.put("Cluster-App-Sync-Done-Response", CLUSTERING_EP);
        msgChannelMap.put("Cluster-Node-Info-Request", CLUSTERING_EP);
        msgChannelMap.put("Cluster-Node-Info-Response", CLUSTERING_EP);
        msgChannelMap.put("Configure-Manager-Info-Request", CLUSTERING_EP);
        msgChannelMap.put("Configure-Manager-Info-Response", CLUSTERING_EP);
        msgChannelMap.put("Cluster-Ssp-Deploy-Request", CLUSTERING_EP);
        msgChannelMap.put("Cluster-Ssp-Deploy-Response", CLUSTERING_EP);
        msgChannelMap.put("Cluster-Ssp-Rollback-Request", CLUSTERING_EP);
        msgChannelMap.put("Cluster-Ssp-Rollback-Response", CLUSTERING_EP);
        // Node-Cert-Event and CD-Message-Response also appear in the CCM map, where both are bound
        // to the CD publisher endpoint.
        msgChannelMap.put("Node-Cert-Event", LINA_HA_EVENT_EP);
        msgChannelMap.put("CD-Message-Request", CLUSTERING_EP);
        msgChannelMap.put("CD-Message-Response", CLUSTERING_EP);
        msgChannelMap.put("Cd-Interface-Event", LINA_INTERFACE_EVENT_SERVER_EP);
        msgChannelMap.put("Cd-Interface-Request", LINA_INTERFACE_REQ_SERVER_EP);
        msgChannelMap.put("Cd-Interface-Response", LINA_INTERFACE_REQ_SERVER_EP);

        communicationHandler.setMsgChannelMap(msgChannelMap);

        Map<MsgLayer.CHANNEL_PROPERTY, String> clixmlserverProperties = new HashMap<>();
        // READ_FIRST_PART_ONLY is set only for the CLI endpoint, and no other endpoint receives
        // per-endpoint properties here.
        clixmlserverProperties.put(MsgLayer.CHANNEL_PROPERTY.READ_FIRST_PART_ONLY, "true");
        communicationHandler.setEndPointProperties(CLI_EP, clixmlserverProperties);

        return communicationHandler;
    }

    /**
     * Runs sudo rm with each path as a separate argument and waits for it to finish. The list is
     * changed in place, with two entries inserted at the front, so callers cannot reuse it as a
     * list of paths alone. Any exception from exec or waitFor is logged at debug level only, and
     * the exit status is not read.
     */
    private static void removeFiles(ArrayList<String> targetFiles) {
        Runtime rt = Runtime.getRuntime();
        targetFiles.add(0, "/usr/bin/sudo");
        targetFiles.add(1, "/bin/rm");
        String[] runCmd = targetFiles.toArray(new String[targetFiles.size()]);

        try {
            Process proc = rt.exec(runCmd);
            proc.waitFor();
        } catch (Exception e) {
            logger.debug("No cleanup required");
        }
    }

    /**
     * Unlike the LINA handler, this one gets an empty client map and both endpoints in the server
     * map. The map is keyed by channel property, so it holds at most one endpoint per property.
     */
    protected static CommunicationHandler setupCommunicationHandlerForCCM() {
        EndPointMapper epMapper = EndPointMapper.getEndPointMapper();

        String CD_PUBLISHER_EP = epMapper.getCdPublishServerEndpoint();
        String CD_ASYNC_SERVER_EP = epMapper.getCdAsyncMsgServerEndpoint();

        Map<MsgLayer.CHANNEL_PROPERTY, String> clients = new HashMap<>();
        Map<MsgLayer.CHANNEL_PROPERTY, String> servers = new HashMap<>();
        servers.put(MsgLayer.CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT, CD_ASYNC_SERVER_EP);
        servers.put(MsgLayer.CHANNEL_PROPERTY.PUB_SUB_PUBLISHER_ENDPOINT, CD_PUBLISHER_EP);

        CommunicationHandler communicationHandler = new CommunicationHandler(clients, servers);
        // DeploymentStatus and LinaShowResponse go on the async endpoint. Status updates, node
        // status, file transfer, initialization status and cert events go on the publisher
        // endpoint.
        HashMap<String, String> msgChannelMap = new HashMap<>();
        msgChannelMap.put(DEPLOYMENT_STATUS, CD_ASYNC_SERVER_EP);
        msgChannelMap.put("LinaShowResponse", CD_ASYNC_SERVER_EP);
        msgChannelMap.put(DEPLOYMENT_STATUS_UPDATE, CD_PUBLISHER_EP);
        msgChannelMap.put("NodeStatus", CD_PUBLISHER_EP);
        msgChannelMap.put("CD-Message-Response", CD_PUBLISHER_EP);
        msgChannelMap.put("FILE-TRANSFER-MESSAGE", CD_PUBLISHER_EP);
        msgChannelMap.put("CD_INITIALIZATION_STATUS_MESSAGE", CD_PUBLISHER_EP);
        msgChannelMap.put("Node-Cert-Event", CD_PUBLISHER_EP);
        communicationHandler.setMsgChannelMap(msgChannelMap);

        return communicationHandler;
    }
}
