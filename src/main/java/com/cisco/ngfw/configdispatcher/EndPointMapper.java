/*
 * Resolves the messaging endpoint addresses for LINA and CD channels. Loading the class reads the
 * channel properties file into public static strings, with on-box or off-box variants for the CD
 * async and publish endpoints. Any failure falls back to fixed ipc or inproc addresses. One lazily
 * created instance holds a mode: DEPLOYMENT_MODE returns the addresses as they are, while
 * TEST_MODE turns "ipc" into "inproc" and appends a counter shared across the class, so each
 * counter value yields distinct addresses.
 */
package com.cisco.ngfw.configdispatcher;

import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.utils.Util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/*
 * This class is used to map endpoints according to the ConfigDispatcher mode(TEST_MODE or DEPLOYMENT_MODE).
 */
public class EndPointMapper {
    /**
     * Shared instance created by whichever getEndPointMapper overload runs first; isSet reports
     * whether that has happened.
     */
    private static EndPointMapper endpointMapper;
    
    /**
     * Public and mutable; filled once by the static block below, and a key missing from the file
     * leaves its field null.
     */
    public static String LINA_ASYNC_CLI_SERVER_ENDPOINT;     

    public static String LINA_ASYNC_HA_SERVER_ENDPOINT;

    public static String LINA_PUBLISH_SERVER_ENDPOINT;

    public static String CD_CLUSTERING_SERVER_ENDPOINT;

    public static String CD_CLUSTERING_SERVER_ENDPOINT_WORKER;

    public static String LINA_INTERFACE_EVENT_SERVER_ENDPOINT;

    public static String LINA_INTERFACE_REQ_SERVER_ENDPOINT;
    
    public static String CD_ASYNC_MSG_SERVER_ENDPOINT;

    public static String CD_PUBLISH_SERVER_ENDPOINT;
    
    private static final Logger logger = Logger.getLogger(EndPointMapper.class);
    
    public static final String SOCK_PROTO_IPC = "ipc";
    public static final String SOCK_PROTO_SHM = "inproc";

    /**
     * Runs once when the class loads, before any getter or factory can be used.
     */
    static
    {
        Properties chProperties = new Properties();
        FileInputStream chPropFileIn = null;
        String channelPropFileStr = Util.relocate(Constants.CHANNEL_PROPERTIES);
        try
        {
            chPropFileIn = new FileInputStream(channelPropFileStr);

            chProperties.load(chPropFileIn);
            
            LINA_ASYNC_CLI_SERVER_ENDPOINT = chProperties.getProperty("LINA_ASYNC_CLI_SERVER_ENDPOINT");
            
            LINA_ASYNC_HA_SERVER_ENDPOINT = chProperties.getProperty("LINA_ASYNC_HA_SERVER_ENDPOINT");
            
            LINA_PUBLISH_SERVER_ENDPOINT = chProperties.getProperty("LINA_PUBLISH_SERVER_ENDPOINT");
            
            CD_CLUSTERING_SERVER_ENDPOINT = chProperties.getProperty("CD_CLUSTERING_SERVER_ENDPOINT");
            
            CD_CLUSTERING_SERVER_ENDPOINT_WORKER = chProperties.getProperty("CD_CLUSTERING_SERVER_ENDPOINT_WORKER");
            
            LINA_INTERFACE_EVENT_SERVER_ENDPOINT = chProperties.getProperty("LINA_INTERFACE_EVENT_SERVER_ENDPOINT");

            LINA_INTERFACE_REQ_SERVER_ENDPOINT = chProperties.getProperty("LINA_INTERFACE_REQ_SERVER_ENDPOINT");
            
            // Only the CD async and publish endpoints differ between on-box and off-box; the other
            // keys are shared.
            if (HelperUtils.isOnBox())
            {
                CD_ASYNC_MSG_SERVER_ENDPOINT = chProperties.getProperty("ONBOX_CD_ASYNC_MSG_SERVER");

                CD_PUBLISH_SERVER_ENDPOINT = chProperties.getProperty("ONBOX_CD_PUBLISH_SERVER");
            }
            else
            {
                CD_ASYNC_MSG_SERVER_ENDPOINT = chProperties.getProperty("OFFBOX_CD_ASYNC_MSG_SERVER");

                CD_PUBLISH_SERVER_ENDPOINT = chProperties.getProperty("OFFBOX_CD_PUBLISH_SERVER");
            }
        }
        catch (Exception e)
        {     
            // Any exception, even after some fields were read, replaces every field with these
            // defaults, so a partly read file is not kept.
            logger.error(channelPropFileStr + " file issue", e);

            LINA_ASYNC_CLI_SERVER_ENDPOINT = "ipc:///tmp/asa-lina-xml-server";

            LINA_ASYNC_HA_SERVER_ENDPOINT = "ipc:///tmp/asa-lina-cluster-recv";

            LINA_PUBLISH_SERVER_ENDPOINT = "ipc:///tmp/asa-lina-cluster-events";

            CD_CLUSTERING_SERVER_ENDPOINT = "ipc:///tmp/cd-message-server";

            // Has no default and stays null on this path.
            CD_CLUSTERING_SERVER_ENDPOINT_WORKER = null;
            
            LINA_INTERFACE_EVENT_SERVER_ENDPOINT = "ipc:///tmp/cdGenericEventChannel";

            LINA_INTERFACE_REQ_SERVER_ENDPOINT = "ipc:///tmp/cdGenericReqChannel";
            
            if (HelperUtils.isOnBox())
            {
                // On-box defaults use inproc addresses and off-box defaults use ipc, matching the
                // two protocol constants above.
                CD_ASYNC_MSG_SERVER_ENDPOINT = "inproc://tmp/cd-async"; // SHM
                                                                        // ENDPOINT

                CD_PUBLISH_SERVER_ENDPOINT = "inproc://tmp/cd-publish-server"; // SHM
                                                                               // ENDPOINT
            }
            else
            {
                CD_ASYNC_MSG_SERVER_ENDPOINT = "ipc:///tmp/cd-async"; // IPC
                                                                      // ENDPOINT

                CD_PUBLISH_SERVER_ENDPOINT = "ipc:///tmp/cd-publish-server"; // IPC
                                                                             // ENDPOINT
            }
        }
        finally
        {
            // The stream is closed whether or not loading succeeded; a close failure is only
            // logged.
            if (null != chPropFileIn)
            {
                try
                {
                    chPropFileIn.close();
                }
                catch (IOException e)
                {
                    logger.error("Unable to close input stream for file : " + channelPropFileStr);
                }
            }
        }
    }

    public enum MODES {
        TEST_MODE, DEPLOYMENT_MODE,
    };

    /**
     * Per-instance mode, defaulting to DEPLOYMENT_MODE and changeable later through setMode.
     */
    private MODES mode = MODES.DEPLOYMENT_MODE;
    /**
     * Static counter starting at 0, so it is shared by every instance; only incrementInstanceId
     * changes it.
     */
    private static int instanceId = 0;

    public void setMode(MODES mode) {
        this.mode = mode;
    }

    public String getEndpoint(String endpoint, int instanceId) {
        if (mode == MODES.DEPLOYMENT_MODE) {
            return endpoint;
        } else {
            String tmpEndpoint = null;
            if (endpoint.contains("ipc")) {
                tmpEndpoint = endpoint.replaceAll("ipc", "inproc");
            } else {
                tmpEndpoint = endpoint;
            }
            return tmpEndpoint + String.valueOf(instanceId);
        }
    }

    public MODES getMode() {
        return mode;
    }
    
    public static synchronized boolean isSet() {
        return (null != endpointMapper);
    }

    public void incrementInstanceId() {
        instanceId++;
    }

    /**
     * The mode argument takes effect only when this call creates the instance; later calls return
     * the existing one with its current mode.
     */
    public static synchronized EndPointMapper getEndPointMapper(MODES mode) {
        if (endpointMapper == null) {
            endpointMapper = new EndPointMapper(mode);
            logger.trace("---------------->Initializing end point mapper with mode = " + mode.toString() + " <----------------");
        }
        return endpointMapper;
    }
      
    private EndPointMapper()
    {
        
    }
    private EndPointMapper(MODES mode) {
        this.mode = mode;
    }

    /**
     * Creates the instance in DEPLOYMENT_MODE if neither factory has run yet.
     */
    public static synchronized EndPointMapper getEndPointMapper() {
        if (endpointMapper == null) {
            // In deployment mode
            endpointMapper = new EndPointMapper(MODES.DEPLOYMENT_MODE);
            logger.trace("------------->Initializing end point mapper with mode = " + MODES.DEPLOYMENT_MODE.toString() + "<--------------");
        }
        logger.trace("Ep mapper initialized ----------->");
        return endpointMapper;
    }
    
    /**
     * Each getter resolves its address through the shared instance's mode and the current counter
     * value, so changing either alters the address every getter returns next.
     */
    public String getLinaAsyncCliServerEndpoint() {
        return endpointMapper.getEndpoint(LINA_ASYNC_CLI_SERVER_ENDPOINT, instanceId);
    }
    
    public String getLinaAsyncHaServerEndpoint() {
        return endpointMapper.getEndpoint(LINA_ASYNC_HA_SERVER_ENDPOINT, instanceId);
    }

    public String getLinaPublishServerEndpoint() {
        return endpointMapper.getEndpoint(LINA_PUBLISH_SERVER_ENDPOINT, instanceId);
    }    

    public String getCdClusteringServerEndpoint() {
        return endpointMapper.getEndpoint(CD_CLUSTERING_SERVER_ENDPOINT, instanceId);
    }

    public String getCdClusteringServerEndpointWorker() {
        return endpointMapper.getEndpoint(CD_CLUSTERING_SERVER_ENDPOINT_WORKER, instanceId);
    }

    public String getCdPublishServerEndpoint() {
        return endpointMapper.getEndpoint(CD_PUBLISH_SERVER_ENDPOINT, instanceId);
    }

    public String getCdAsyncMsgServerEndpoint() {
        return endpointMapper.getEndpoint(CD_ASYNC_MSG_SERVER_ENDPOINT, instanceId);
    }
    
    public String getLinaInterfaceEventServerEndpoint() {
        return endpointMapper.getEndpoint(LINA_INTERFACE_EVENT_SERVER_ENDPOINT, instanceId);
    }

    public String getLinaInterfaceReqServerEndpoint() {
        return endpointMapper.getEndpoint(LINA_INTERFACE_REQ_SERVER_ENDPOINT, instanceId);
    }

}
