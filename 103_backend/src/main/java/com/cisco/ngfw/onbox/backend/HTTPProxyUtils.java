package com.cisco.ngfw.onbox.backend;

import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.utils.ApplicationContextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for the HTTP proxy settings: restarts the stunnel that carries the proxy, through the
 * Perl bridge.
 */
public class HTTPProxyUtils {
    private static Logger logger = LoggerFactory.getLogger(HTTPProxyUtils.class);

    private static final String STUNNEL_RESTART_FOR_HTTP_PROXY = "SF::AMPProxy::signalPMForStunnel";

    /**
     * @return true if the Perl bridge took the restart request and answered
     */
    public boolean restartStunnelForProxy() {
        try {
            PJBCommunicator pjbCommunicator = ApplicationContextUtils.getAppContext().getBean(PJBCommunicator.class);
            return pjbCommunicator.post(STUNNEL_RESTART_FOR_HTTP_PROXY, "") != null;
        } catch (RuntimeException e) {
            logger.error("Unable to restart stunnel for the HTTP proxy", e);
            return false;
        }
    }
}
