/*
 * Starts the backend each time the Spring context is refreshed, then reconciles licensing and
 * cloud-connector state if the database was restored from a backup. The startup steps run in a
 * fixed order: scheduled job beans, the startup logic service, the eventing cache and the optional
 * event engine, OAuth token loading, and the directory watcher. The event engine and the OAuth
 * token repository are looked up in the context rather than injected, so if either is missing it
 * is only logged and skipped. The restore path reads and clears the "restoredFromDifferentDevice"
 * key in the shared NGFWCache.
 */
package com.cisco.ngfw.onbox;

import com.cisco.ngfw.onbox.backend.daemons.SmartLicensingSyncDaemon;
import com.cisco.ngfw.onbox.backend.licensing.SmartAgentManagerImpl;
import com.cisco.ngfw.onbox.backend.repositories.LicenseRepository;
import com.cisco.ngfw.onbox.backend.repositories.OAuthTokenRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SmartAgentConnectionRepository;
import com.cisco.ngfw.onbox.backend.repositories.SmartAgentStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.caches.NgfwEventingCacheHandler;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.backuprestore.BackupRestoreUtils;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudmanagement.CloudManagementManagerUtils;
import com.cisco.ngfw.onbox.backend.repositories.util.JobExecutionBeanManager;
import com.cisco.ngfw.onbox.backend.services.NGFWStartupLogicService;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.external.watcher.service.DirectoryWatchServiceManager;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.sensor.event.engine.EventEngineStartupIf;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class NgfwAppStartupEventHandler implements ApplicationListener<ContextRefreshedEvent> {

    private static final Logger logger = LoggerFactory.getLogger(NgfwAppStartupEventHandler.class);

    @Autowired
    NgfwEventingCacheHandler ngfwEventingCacheHandler;

    @Autowired
    JobExecutionBeanManager jobExecutionBeanManager;

    @Autowired
    SmartLicensingSyncDaemon smartLicensingSyncDaemon;

    @Autowired
    NGFWStartupLogicService ngfwStartupLogicService;

    @Autowired
    DirectoryWatchServiceManager directoryWatchServiceManager;

    @Autowired
    private CloudManagementManagerUtils cloudManagementManagerUtils;

    @Autowired
    private SmartAgentManagerImpl smartAgentManager;

    @Autowired
    private BackupRestoreUtils backupRestoreUtils;

    @Autowired
    private SmartAgentConnectionRepository  smartAgentConnectionRepository;

    @Autowired
    LicenseRepository licenseRepository;

    @Autowired
    private SmartAgentStatusRepository smartAgentStatusRepository;

    @Autowired
    NGFWCache cache;

    @Value("${licensing.state.location}")
    private String licensingStateyml;

    @Value("${licensing.certs.location}")
    private String licensingAgentCerts;

    @Value("${licensing.store.location}")
    private String licensingAgentStore;

    /**
     * ContextRefreshedEvent is published on every refresh of the context, so each refresh repeats
     * the whole sequence, including the restore check.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {

        logger.info("onApplicationEvent() - Starts");
        startJobExecutionManager(contextRefreshedEvent.getApplicationContext());
        ngfwStartupLogicService.onStartup();
        startEventRelatedServices(contextRefreshedEvent);
        startOAuthTokenRepository(contextRefreshedEvent);
        directoryWatchServiceManager.startServiceOnStartup();
        // The restore check runs last, so its licensing and SSE calls act on services that have
        // already been started above.
        backUpRestoreCheck();
        logger.info("onApplicationEvent() - Ends");

    }

    private void startJobExecutionManager(ApplicationContext applicationContext) {

        jobExecutionBeanManager.startScheduledInterfaceBeans(applicationContext);

    }

    private void backUpRestoreCheck() {
        if(backupRestoreUtils.isDatabaseRestoredFromBackup()) {
            handleRestore();
        }
    }

    private void handleRestore() {
        // A missing key defaults to false. The cast assumes the cache holds a Boolean, so any
        // other stored type throws ClassCastException.
        boolean diffDevice = (Boolean) Optional.ofNullable(cache.getKey("restoredFromDifferentDevice")).orElse(false);
        if (diffDevice) {
            logger.info("Backup is restored from a different device, so un-registering the device.");
            cloudManagementManagerUtils.unregisterSSE();
            // getConnection is called twice here. The null check makes a missing connection fall
            // to the else branch, so only a UNIVERSAL_PLR connection disables permanent licensing,
            // and every other case cleans the smart agent connection as "system-user".
            if (smartAgentConnectionRepository.getConnection() != null
                    && smartAgentConnectionRepository.getConnection().getConnectionType().equals(ConnectionType.UNIVERSAL_PLR)) {
                smartAgentManager.disablePermanentLicensing();
            } else {
                smartAgentManager.cleanSmartAgentConnection(new RepositoryParam().userName("system-user"));
            }
            // The flag is cleared after unregistering so that a later refresh treats the database
            // as restored on the same device instead of unregistering again.
            cache.setKey("restoredFromDifferentDevice", false);
        } else {
            logger.info("Backup is restored from the same device.");
            backUpRestoreCheckOnSameDevice();
        }
    }

    private void backUpRestoreCheckOnSameDevice() {
        SmartAgentStatus  status = smartAgentStatusRepository.getStatus();
        // A null status, or a status without a registration state, skips the switch entirely, but
        // the SSE connector checks below still run.
        RegistrationStatus registrationStatus = status == null ? null : status.getRegistrationStatus();
        SmartAgentConnection smartAgentConnection = smartAgentConnectionRepository.getConnection();
        if (registrationStatus != null) {
            switch (registrationStatus) {
                case REGISTERED:
                    smartAgentManager.renewCert();
                    break;
                case EVAL:
                    logger.info("We need to refresh the number of remaining days in evaluation mode.");
                    smartLicensingSyncDaemon.updateEvalRemainingDays();
                    break;
                // UNREGISTERED has no break and falls through to default, which only breaks. The
                // stale connection and all stored licenses are deleted only when a connection
                // object exists.
                case UNREGISTERED:
                    if(smartAgentConnection != null) {
                        smartAgentConnectionRepository.deleteConnectionObject(smartAgentConnection);
                        licenseRepository.deleteAllLicensesFromDB(new RepositoryParam());
                    }
                default:
                    break;
            }
        }
        // The && short-circuits, so enableSSEConnector is attempted only when the connector is not
        // already enabled. For example, if isSSEConnectorEnabled returns false and
        // enableSSEConnector returns true, control reaches the else branch. Only a failed enable
        // attempt logs the failure.
        if (!cloudManagementManagerUtils.isSSEConnectorEnabled() && !cloudManagementManagerUtils.enableSSEConnector()) {
            logger.info("Could not start the SSE Connector.");
        } else {
            logger.info("SSE Connector is enabled");
            // A connector that is running but not enrolled is unregistered. An enrolled device
            // keeps the connector only while cloud services are enabled.
            if (!cloudManagementManagerUtils.isEnrolled()) {
                logger.info("Client context is not present, so un-registering the device from Cloud Services.");
                cloudManagementManagerUtils.unregisterSSE();
            } else {
                logger.info("Device is successfully registered with SSE.");
                if (!cloudManagementManagerUtils.isCloudServicesEnabled()) {
                    logger.info("Cloud Services are not enabled, so disabling the connector.");
                    cloudManagementManagerUtils.disableSSEConnector();
                }
            }
        }
    }

    private void startEventRelatedServices(final ContextRefreshedEvent contextRefreshedEvent) {

        // The in-memory eventing cache is initialised before the event engine is started.
        ngfwEventingCacheHandler.initMemCache();

        // Get the EventEngineStartupHandler
        final EventEngineStartupIf eventEngineStartupHandler = getBeanFromContext(contextRefreshedEvent.getApplicationContext(), EventEngineStartupIf.class);
        // A null value here means the context holds no usable EventEngineStartupIf bean, so
        // event-engine startup is skipped.
        if(eventEngineStartupHandler != null) {
            logger.info("Starting on-box event-engine...");
            eventEngineStartupHandler.onSystemStartup();
            logger.info("Done starting on-box event-engine...");
        }

    }

    private void startOAuthTokenRepository(ContextRefreshedEvent contextRefreshedEvent){
        final OAuthTokenRepository oAuthTokenRepository = getBeanFromContext(contextRefreshedEvent.getApplicationContext(),
                OAuthTokenRepository.class);
        // The repository is optional. When it is present, its state is loaded from the database at
        // startup.
        if (oAuthTokenRepository != null) {
            oAuthTokenRepository.loadInfoFromDb();
        }
    }

    /**
     * Returns null instead of propagating BeansException. This covers both a missing bean and an
     * ambiguous one, since NoUniqueBeanDefinitionException is also a BeansException. Callers must
     * therefore null-check the result.
     */
    private <T> T getBeanFromContext(ApplicationContext applicationContext, Class<T> beanType) {
        T bean = null;
        try {
            bean = applicationContext.getBean(beanType);
        } catch (BeansException e) {
            logger.info("Conntex does not contain component bean of type: {}", beanType.getName());
        }

        return bean;
    }

}
