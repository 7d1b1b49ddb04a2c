/*
 * Starts and stops this node's HA messaging server on its own tap interface address: the primary
 * binds the primary address and the secondary binds the secondary one. That is the address the
 * peer's HAMessagingClientRepository connects to, on the same ha.messaging.portNo port. Port,
 * thread count and high-water mark come from properties. No server starts when the HA status is
 * missing or the node is SINGLE_NODE.
 */
package com.cisco.ngfw.onbox.backend.repositories.ha;

import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.messaging.server.NGFWMessagingServer;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class HAMessagingServerRepository {

    @Autowired
    HAStatusRepository haStatusRepository;

    private final RepositoryParam param = new RepositoryParam().userName("system-user").forceOperation(true);

    private NGFWMessagingServer ngfwMessagingServer;

    @Value("${ha.messaging.portNo}")
    private int serverPortNo;

    @Value("${ha.messaging.numberOfThreads}")
    private int numberOfThreads;

    @Value("${ha.messaging.tapInterfaceIpPrimary}")
    private String tapInterfaceIpPrimary;

    @Value("${ha.messaging.tapInterfaceIpSecondary}")
    private String tapInterfaceIpSecondary;

    @Value("${ha.messaging.highwatermark}")
    private int highWaterMark;


    private static Logger logger = LoggerFactory.getLogger(HAMessagingServerRepository.class);

    /**
     * Boot is skipped, with only a log line, when the status is null, the node is single or the
     * role maps to no address.
     */
    public void startMessagingServer() {

        HAStatus haStatus = haStatusRepository.getEntity(null,param);
        if(haStatus == null || haStatus.getNodeState() == HANodeState.SINGLE_NODE){
            logger.info("skipping messaging server boot as node state is SINGLE");
            return;
        }

        ngfwMessagingServer = new NGFWMessagingServer();

        String ipAddress = null;

        switch (haStatus.getNodeRole()){
            case HA_PRIMARY:
                ipAddress = tapInterfaceIpPrimary;
                break;
            case HA_SECONDARY:
                ipAddress = tapInterfaceIpSecondary;
                break;
        }

        if(ipAddress != null) {
            logger.info("trying to start messaging server on ip : " + ipAddress);
            ngfwMessagingServer.startServer(ipAddress, serverPortNo, numberOfThreads, highWaterMark);
        } else {
            logger.info("couldn't retrieve ipAddress for the messaging server, skipping messaging server boot");
        }

    }

    /**
     * Logs on every call, even with no server. The null check makes repeated calls harmless, and
     * clearing the field lets startMessagingServer build a new server.
     */
    public void stopMessagingServer(){
        logger.info("trying to shutdown messaging server");
        if(ngfwMessagingServer != null){
            ngfwMessagingServer.stopServer();
            ngfwMessagingServer = null;
        }
    }
}
