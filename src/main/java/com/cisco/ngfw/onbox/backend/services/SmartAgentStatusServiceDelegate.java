/*
 * Keeps one stored SmartAgentStatus record in step with smart-agent, evaluation-mode and
 * permanent-reservation (PLR) lifecycle callbacks, and mirrors its export-control flag into a
 * shared cache under "exportcontrolkey". The constructor registers this object with the smart
 * agent manager and the evaluation license manager. After that, each callback reads the singleton
 * status, changes its fields and writes it back, either straight through the repository or through
 * ManagementEntityService. The create and update methods run a supplied save callable and then
 * refresh the cache. Deregistration, stopping or expiry of evaluation, and disabling a PLR
 * connection all go through updateStatusToUnregistered.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.adapters.PLRSmartAgentLifecycleListener;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentDelegate;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentLifecycleListener;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentSyncNotification;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.SmartAgentUninitializedException;
import com.cisco.ngfw.onbox.models.smartlicensing.AuthorizationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.utils.Entities;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * A class-based scoped proxy is requested, so callers get a subclass proxy of this bean rather
 * than an interface proxy.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SmartAgentStatusServiceDelegate implements
        EntityServiceDelegate<SmartAgentStatus>,
        SmartAgentStatusService,
        SmartAgentLifecycleListener,
        EvalLicenseManagerLifecycleListener,
        PLRSmartAgentLifecycleListener {

    /**
     * Logs go to the shared logger named "cloudServicesLogger", not to a logger named after this
     * class, so that logger's configuration controls the output.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    /**
     * Equals 86,400,000, and is used to turn a count of days back into an epoch-millisecond start
     * time.
     */
    private static final Long NUMBER_OF_MILLISECONDS_IN_DAY = TimeUnit.DAYS.toMillis(1L);

    private final NGFWCache cache;
    private final ManagementEntityRepository managementEntityRepository;
    private final ManagementEntityService managementEntityService;

    /**
     * The SpEL expression turns the numberOfDaysEvalMode property into an Integer, which is the
     * full evaluation length used when evaluation starts and when its start time is recomputed.
     */
    @Value("#{new Integer(${numberOfDaysEvalMode})}")
    private Integer numberOfDaysEvalMode;

    /**
     * The values 1 and 0 are passed as the first argument of each addListener call, and the
     * manager classes decide what those numbers mean.
     */
    @Autowired
    public SmartAgentStatusServiceDelegate(final SmartAgentManager smartAgentManager,
                                           final EvalLicenseManager evalLicenseManager,
                                           final ManagementEntityRepository managementEntityRepository,
                                           final ManagementEntityService managementEntityService,
                                           final NGFWCache cache) {
        this.managementEntityRepository = managementEntityRepository;
        this.managementEntityService = managementEntityService;
        this.cache = cache;
        smartAgentManager.addListener(1, this);
        evalLicenseManager.addListener(0, this);
    }

    @Override
    public SmartAgentStatus create(@NotNull final Class<SmartAgentStatus> entityClass, @NotNull final SmartAgentStatus object,
                                   @NotNull final ServiceParam serviceParam, final NgfwCallable<SmartAgentStatus> entityService) throws NGFWApplicationException {
        SmartAgentStatus smartAgentStatus = Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class);
        // The singleton check runs before the callable, so no second record is saved; the caller
        // gets an error built from the key "GENERAL.instanceExist".
        if (Objects.nonNull(smartAgentStatus)) { //Check for singleton
            LOGGER.error("Cannot create more than one SmartAgent Status object");
            throw new NGFWApplicationException(new ApplicationException("GENERAL.instanceExist"));
        }

        // The callable does the actual save, and the cache is reloaded only after it returns; if
        // the callable throws, the cache is left as it was.
        final SmartAgentStatus savedObject = entityService.call();
        loadCache();
        return savedObject;
    }

    @Override
    public SmartAgentStatus update(@NotNull final Class<SmartAgentStatus> entityClass, @NotNull final SmartAgentStatus object,
                                   @NotNull final ServiceParam serviceParam, final NgfwCallable<SmartAgentStatus> entityService) throws NGFWApplicationException {
        // Unlike create, there is no singleton check here; the callable saves the record and the
        // cache is then reloaded from storage.
        final SmartAgentStatus savedObject = entityService.call();
        loadCache();
        return savedObject;
    }

    /**
     * Loads the export control flag of the stored SmartAgentStatus into the cache, or removes it if none exists.
     */
    @Override
    public void loadCache(){
        // Every stored status is fetched with an empty user name in the repository parameter, but
        // only the first one is used.
        final Collection<SmartAgentStatus> entities = managementEntityRepository.getAllObjects(SmartAgentStatus.class, new RepositoryParam().userName(""));
        // Each iterator() call starts a fresh iterator, so the next() call below returns that same
        // first element.
        if (entities.iterator().hasNext()){
            final SmartAgentStatus status = entities.iterator().next();
            //If the export control is null update it in the cache to false.
            Boolean exportControl = status.getExportControl() == null ? Boolean.FALSE : status.getExportControl();
            cache.setKey("exportcontrolkey", exportControl);
        } else {
            LOGGER.debug("No SmartAgentStatus objects found");
            // With no status stored, the key is removed instead of being set to false, so readers
            // of the cache can tell the two cases apart.
            cache.removeKey("exportcontrolkey");
        }
    }

    /**
     * Returns the stored singleton, or null when none exists, without touching the cache.
     */
    protected SmartAgentStatus getStatus(){
        return Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class);
    }

    /**
     * Copies registration, authorization, virtual account and export control from the delegate,
     * stamps the sync time and sets the remaining evaluation days to zero. The record is created
     * if it is missing and updated otherwise.
     */
    private void updateAgentStatus(final SmartAgentDelegate delegate) {
        SmartAgentStatus status = Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class);
        if(Objects.isNull(status)) {
            LOGGER.info("Smart Agent Status is null. Creating a new object.");
            status = new SmartAgentStatus();
        }

        final RegistrationStatus registrationStatus = delegate.getCurrentRegistrationStatus();
        final AuthorizationStatus authorizationStatus = delegate.getCurrentAuthorizationStatus();

        LOGGER.info("Updating SmartAgentStatus object from {}, {} to {}, {}",
            status.getRegistrationStatus(), status.getAuthorizationStatus(),
            registrationStatus, authorizationStatus);
        status.setAuthorizationStatus(authorizationStatus);
        status.setAuthorizationTimeStamp(delegate.getAuthorizedTimestamp());
        status.setRegistrationStatus(registrationStatus);
        status.setVirtualAccount(delegate.getVirtualAccountName());
        status.setExportControl(delegate.isExportControlled());
        status.setSyncTimeStamp(System.currentTimeMillis());
        status.setEvaluationRemainingDays(0);

        setTimeStampDuringRegistration(status, delegate);

        // A null uuid means the object was built just above and has never been saved, so only then
        // is an evaluation start time stamped and create used.
        if(Objects.isNull(status.getUuid())) {
            status.setEvaluationStartTime(System.currentTimeMillis());
            managementEntityRepository.create(SmartAgentStatus.class, status, new ServiceParam());
        } else {
            managementEntityRepository.update(SmartAgentStatus.class, status, new ServiceParam());
        }
        //Update the cache with the 'ExportControl' Key.
        loadCache();
    }

    /**
     * The registration timestamp is overwritten only when the authorization status is anything but
     * UNREGISTERED; otherwise the stored value is kept.
     */
    private void setTimeStampDuringRegistration(SmartAgentStatus status, SmartAgentDelegate delegate) {
        if(delegate.getCurrentAuthorizationStatus() != AuthorizationStatus.UNREGISTERED) {
            status.setRegistrationTimeStamp(delegate.getRegisteredTimestamp());
        }
    }

    @Override
    public void onRegistrationSuccess(final SmartAgentDelegate delegate) {
        updateAgentStatus(delegate);
    }

    @Override
    public void onSyncSuccess(final SmartAgentDelegate delegate,
                              final SmartAgentSyncNotification successNotification) {
        // A successful sync and a failed sync (below) both refresh the whole record from the
        // delegate's current state.
        updateAgentStatus(delegate);
    }

    @Override
    public void onSyncFail(final SmartAgentDelegate delegate, final SmartAgentSyncNotification failureNotification) {
        updateAgentStatus(delegate);
    }

    @Override
    public void onDeregistrationSuccess(final SmartAgentDelegate delegate) {
        LOGGER.info("Going to update SmartAgentStatus upon successful deregistration.");
        // The delegate is not read; the stored record is reset through a fresh ServiceParam.
        updateStatusToUnregistered(new ServiceParam());
    }

    @Override
    public void onDeregistrationFail(final SmartAgentDelegate delegate, String failureReason) {
        // The status is set to unregistered whether deregistration succeeded or not.
        onDeregistrationSuccess(delegate);
    }

    @Override
    public void onStartEvalMode(final ServiceParam serviceParam) {
        // A fresh object is always built, with registration and authorization set to EVAL, one
        // shared timestamp, and the configured number of days remaining.
        final SmartAgentStatus status = new SmartAgentStatus();
        final Long startTime = System.currentTimeMillis();
        status.setAuthorizationStatus(AuthorizationStatus.EVAL);
        status.setAuthorizationTimeStamp(startTime);
        status.setRegistrationStatus(RegistrationStatus.EVAL);
        status.setRegistrationTimeStamp(startTime);
        status.setEvaluationRemainingDays(numberOfDaysEvalMode);
        status.setEvaluationStartTime(startTime);
        try {
            managementEntityService.create(SmartAgentStatus.class, status, serviceParam);
        } catch (final NGFWApplicationException e) {
            // The checked wrapper is unwrapped and its ApplicationException rethrown; because this
            // method declares no checked exception, that exception must be unchecked.
            throw e.getApplicationException();
        }
    }

    @Override
    public void onStopEvalMode(final ServiceParam serviceParam) {
        updateStatusToUnregistered(serviceParam);
    }

    @Override
    public void onEvalExpire(final ServiceParam serviceParam) {
        updateStatusToUnregistered(serviceParam);
    }

    /**
     * Example with 90 evaluation days and 60 stored: a report of 59 stores 59 days and a new sync
     * time. A report of 70 keeps 60 days and moves the start time to now minus (90 − 60) ×
     * 86,400,000 ms, which is 30 days back. An equal report changes no fields but the record is
     * still saved.
     */
    @Override
    public void onUpdateEvalRemainingDays(final int remainingDays, final ServiceParam serviceParam) {
        final SmartAgentStatus status = Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class);
        if (status != null) {
            if (remainingDays < status.getEvaluationRemainingDays()) {
                LOGGER.info("SyncD Updating remaining number of days in Eval Mode");
                status.setEvaluationRemainingDays(remainingDays);
                status.setSyncTimeStamp(System.currentTimeMillis());
            } else if (remainingDays > status.getEvaluationRemainingDays()) {
                LOGGER.info("SyncD Updating the start time of Eval Mode as the user has changed the System time");
                final Long startTime = System.currentTimeMillis()
                        - ((numberOfDaysEvalMode - status.getEvaluationRemainingDays()) * NUMBER_OF_MILLISECONDS_IN_DAY);
                status.setEvaluationStartTime(startTime);
                status.setSyncTimeStamp(System.currentTimeMillis());
            }
            try {
                // The save goes through this class's own update, so the export-control cache is
                // reloaded as well.
                update(SmartAgentStatus.class, status, serviceParam, () -> managementEntityRepository.update(SmartAgentStatus.class, status, serviceParam));
            } catch (final NGFWApplicationException e) {
                throw e.getApplicationException();
            }
        }
    }

    @Override
    public void onEnable(final SmartAgentConnection smartAgentConnection, final SmartAgentDelegate delegate) {
        // Only universal PLR connections are handled; enabling any other connection type leaves
        // the status alone.
        if (smartAgentConnection.getConnectionType().equals(ConnectionType.UNIVERSAL_PLR)) {
            final SmartAgentStatus status = Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class);
            // Update the status only if it is not in PLR deactivation state and no PLR License is installed yet.
            if (status != null
                    && !status.getRegistrationStatus().equals(RegistrationStatus.PLR_DEACTIVATION_IN_PROGRESS)
                    && !status.getRegistrationStatus().equals(RegistrationStatus.UNIVERSAL_PLR)) {
                // Moves the record to PLR_ACTIVATION_IN_PROGRESS, clears both timestamps and
                // forces export control to true. loadCache is not called, so the cached key keeps
                // its old value until a later refresh.
                status.setAuthorizationStatus(AuthorizationStatus.NOT_AUTHORIZED);
                status.setAuthorizationTimeStamp(null);
                status.setRegistrationStatus(RegistrationStatus.PLR_ACTIVATION_IN_PROGRESS);
                status.setRegistrationTimeStamp(null);
                status.setEvaluationRemainingDays(0);
                status.setExportControl(true);
                managementEntityRepository.update(SmartAgentStatus.class, status, new ServiceParam());
                LOGGER.info("Updated the status object to reflect PLR_ACTIVATION_IN_PROGRESS mode");
            }
        }
    }

    @Override
    public void onDisable(final SmartAgentConnection connection, final boolean forceCleaned) {
        LOGGER.info("In on disable method");
        // Any other connection type leaves the stored status unchanged, whatever forceCleaned
        // says.
        if (connection.getConnectionType().equals(ConnectionType.UNIVERSAL_PLR)) {
            updateStatusToUnregistered(new ServiceParam());
        }
    }

    @Override
    public void onReservationInstallSuccess(final SmartAgentDelegate delegate) {
        final SmartAgentConnection connection = Entities.getSingleton(managementEntityRepository, SmartAgentConnection.class);
        final SmartAgentStatus status = Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class);
        // The only transition made here is from PLR_ACTIVATION_IN_PROGRESS to UNIVERSAL_PLR, and
        // only while the stored connection is universal PLR; otherwise nothing is written.
        if (connection != null && connection.getConnectionType().equals(ConnectionType.UNIVERSAL_PLR) && status != null
                && status.getRegistrationStatus().equals(RegistrationStatus.PLR_ACTIVATION_IN_PROGRESS)) {
            status.setRegistrationStatus(RegistrationStatus.UNIVERSAL_PLR);
            status.setAuthorizationStatus(AuthorizationStatus.AUTHORIZED);

            // If the delegate throws because it is uninitialized, the error is only logged. The
            // new registration and authorization states are still saved, and any fields after the
            // failing call keep their old values.
            try {
                status.setAuthorizationTimeStamp(delegate.getAuthorizedTimestamp());
                status.setVirtualAccount(null);
                status.setExportControl(delegate.isExportControlled());
            } catch (SmartAgentUninitializedException e) {
                LOGGER.error(String.format("Exception while setting status on the successful install of authorization " +
                    "code, because %s", e.getMessage()), e);
            }
            status.setSyncTimeStamp(System.currentTimeMillis());
            status.setEvaluationRemainingDays(0);

            managementEntityRepository.update(SmartAgentStatus.class, status, new ServiceParam());
        }
    }

    @Override
    public void onReservationReleaseSuccess(final SmartAgentDelegate delegate) {
        final SmartAgentConnection connection = Entities.getSingleton(managementEntityRepository, SmartAgentConnection.class);
        final SmartAgentStatus status = Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class);
        // Unlike install, the current registration status is not checked, so any stored status
        // moves to PLR_DEACTIVATION_IN_PROGRESS.
        if (connection != null && connection.getConnectionType().equals(ConnectionType.UNIVERSAL_PLR) && status != null ) {
            status.setRegistrationStatus(RegistrationStatus.PLR_DEACTIVATION_IN_PROGRESS);
            status.setAuthorizationStatus(AuthorizationStatus.NOT_AUTHORIZED); 
            try {
                status.setAuthorizationTimeStamp(delegate.getAuthorizedTimestamp());
                status.setVirtualAccount(null);
                status.setExportControl(delegate.isExportControlled());
            } catch (SmartAgentUninitializedException e) {
                LOGGER.error(String.format("Exception while setting status on the successful release of Universal " +
                    "License, because %s", e.getMessage()), e);
            }
            status.setSyncTimeStamp(System.currentTimeMillis());
            status.setEvaluationRemainingDays(0);

            managementEntityRepository.update(SmartAgentStatus.class, status, new ServiceParam());
        }
    }

    /**
     * Does nothing when no status is stored. Otherwise toUnregistered resets the record in place
     * and it is saved through ManagementEntityService.
     */
    private void updateStatusToUnregistered(final ServiceParam serviceParam) {
        final SmartAgentStatus status = Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class);
        if (status != null) {
            LOGGER.info("Updating SmartAgentStatus to un-registered.");
            status.toUnregistered();
            try {
                // The request source is set to INTERNAL on the caller's own ServiceParam object,
                // which changes it for anything else that uses that object afterwards.
                serviceParam.requestSource(RepositoryParam.RequestSourceType.INTERNAL);
                managementEntityService.update(SmartAgentStatus.class, status, serviceParam);
            } catch (final NGFWApplicationException e) {
                // A failed save is logged and then rethrown as the unwrapped ApplicationException,
                // so the listener that triggered it sees the failure.
                LOGGER.error("Failed to update SmartAgentStatus to deregistered.", e);
                throw e.getApplicationException();
            }
        }
    }
}
