/*
 * Processes the device hostname and management IP address during a full bootstrap, within one
 * transaction. Two change-event handlers, chosen by the qualifiers mgmtIp and hostname, do the
 * work. The method only builds parameters marked as an internal request and calls the handlers,
 * hostname first and then IP.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.data.SFDataBootstrap;
import com.cisco.ngfw.onbox.external.watcher.HandleCLISyncHostnameEvent;
import com.cisco.ngfw.onbox.external.watcher.HandleCLISyncIPEvent;
import com.cisco.ngfw.onbox.external.watcher.HandleChangeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

@BootstrapComponent(
        name = "OOBDataBootstrap",
        description = "Identifying the hostname and management IP address",
        timeUnit = 2,
        phase = 8
)
@SuppressWarnings("unused")
public class OOBDataBootstrap extends SFDataBootstrap {

    private static Logger logger = LoggerFactory.getLogger(OOBDataBootstrap.class);

    /**
     * The fields are typed as HandleChangeEvent but cast to concrete handler classes when used, so
     * the beans under these qualifiers must be HandleCLISyncIPEvent and
     * HandleCLISyncHostnameEvent, or the cast throws ClassCastException.
     */
    @Autowired
    @Qualifier("mgmtIp")
    HandleChangeEvent handleCLISyncIPEvent;
    @Autowired
    @Qualifier("hostname")
    HandleChangeEvent handleCLISyncHostnameEvent;

    @Transactional
    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        logger.info("Start OOB data bootstrap");
        // Hostname and management IP are not processed on a delta bootstrap
        if (deltaBootstrap) {
            logger.info("skipping OOB bootstrap");
            return;
        }
        // Unlike the other bootstraps, no user name is set on these parameters; only the internal
        // request source is set.
        ServiceParam serviceParam = new ServiceParam();
        serviceParam.requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        ((HandleCLISyncHostnameEvent)handleCLISyncHostnameEvent).processHostname(serviceParam);
        ((HandleCLISyncIPEvent)handleCLISyncIPEvent).processIPInfo(serviceParam);

        logger.info("End OOB data bootstrap");
    }
}
