/*
 * Offers two calls that share no state: one reads the single stored HTTPProxy entity through the
 * management entity repository, the other posts a named Perl routine through PJBCommunicator and
 * reports the outcome as a boolean instead of an exception.
 */
package com.cisco.ngfw.onbox.backend;

import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.exceptions.PerlSyncException;
import com.cisco.ngfw.onbox.models.HTTPProxy;
import com.cisco.ngfw.onbox.utils.ApplicationContextUtils;
import com.cisco.ngfw.onbox.utils.Entities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The HTTP proxy settings stored in the database, and the signal that has the process manager
 * restart stunnel after those settings changed. Callers that are no beans make it with new, so the
 * beans it uses are taken from the application context.
 */
@Component
public class HTTPProxyUtils {

    private static final Logger logger = LoggerFactory.getLogger(HTTPProxyUtils.class);
    private static final String STUNNEL_RESTART_FOR_HTTP_PROXY = "SF::AMPProxy::signalPMForStunnel";

    /**
     * @return the HTTP proxy settings, or null when none are stored
     */
    public HTTPProxy getProxyObject() {
        // The repository bean is fetched from the application context on every call rather than
        // held in a field, and Entities.getSingleton picks the one HTTPProxy out of it.
        return Entities.getSingleton(ApplicationContextUtils.getAppContext().getBean(ManagementEntityRepository.class),
                HTTPProxy.class);
    }

    /**
     * @return true when the process manager took the signal to restart stunnel
     */
    public boolean restartStunnelForProxy() {
        try {
            // The routine is posted with an empty string as its argument, and success means only
            // that post returned without throwing PerlSyncException.
            ApplicationContextUtils.getAppContext().getBean(PJBCommunicator.class).post(STUNNEL_RESTART_FOR_HTTP_PROXY, "");
            return true;
        } catch (PerlSyncException ex) {
            logger.error("Unable to signal the process manager to restart stunnel", ex);
            return false;
        }
    }
}
