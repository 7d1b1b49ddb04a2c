/*
 * Turns create, update and delete requests for the smart licensing connection into licensing
 * actions rather than plain storage. The connection type picks the path. Evaluation writes the
 * connection, a base license and a status record together. Registration records an in-progress job
 * history entry and hands the token to the smart agent manager. Universal permanent licensing is
 * enabled or disabled through the same manager. Evaluation can start only once, because the status
 * keeps its start time after evaluation stops. The helper methods at the end call the parent class
 * directly, so they store, read or remove connection records without any of these side effects.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.licensing.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.CloudUnregisterImmediate;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.onbox.models.smartlicensing.AuthorizationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.License;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseRegistrationJobHistory;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.google.common.collect.Iterables;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.neo4j.ogm.cypher.ComparisonOperator;
import org.neo4j.ogm.cypher.Filter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SmartAgentConnectionRepository extends ManagementEntityRepositoryImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(SmartAgentConnectionRepository.class);
    private static final String UUID = "uuid";
    /**
     * Pattern letter X appends the ISO 8601 zone offset; this formatter is used only to stamp job
     * history start times.
     */
    private final DateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssX");

    /**
     * Read from the numberOfDaysEvalMode property through a SpEL expression and copied into the
     * status as the remaining evaluation days when evaluation starts.
     */
    @Value("#{ new Integer(${numberOfDaysEvalMode}) }")
    public Integer numberOfDaysEvalMode;

    /**
     * Count given to the single BASE license that is created when evaluation starts.
     */
    @Value("#{ new Integer(${numberOfLicensesPerType}) }")
    public Integer numberOfLicensesPerType;

    @Autowired
    private NgfwTemplate template;

    @Autowired
    protected SmartAgentManager smartAgentManager;

    @Autowired
    SmartAgentStatusRepository smartAgentStatusRepository;

    @Autowired
    private ManagementEntityRepository managementEntityRepository;

    @Autowired
    private LicenseRepository licenseRepository;

    @Autowired
    public CloudUnRegisterImmediateRepository cloudUnRegisterImmediateRepository;

    /**
     * Only the evaluation path stores the connection. For REGISTER and UNIVERSAL_PLR this method
     * makes manager calls and returns the object as given. A connection of any other type is
     * returned with no action at all.
     */
    @Override
    public <T extends ManagementEntity> T create(Class<T> clazz, T newObjectToBeSaved,RepositoryParam<?> repositoryParam) {
        SmartAgentConnection newSmartAgentConnection = (SmartAgentConnection)newObjectToBeSaved;
        if (newSmartAgentConnection.getConnectionType() == ConnectionType.EVALUATION) {
            startEvalMode(repositoryParam, newSmartAgentConnection);
            // Reached only when startEvalMode returned without throwing, so a refused second
            // evaluation leaves the property file untouched.
            smartAgentManager.updateSmartAgentPropertyFile();
        } else if (newSmartAgentConnection.getConnectionType() == ConnectionType.REGISTER) {
            String token = newSmartAgentConnection.getToken();
            trackRegistrationJobStatus();
            smartAgentManager.register(token);
        }
        else if (newSmartAgentConnection.getConnectionType() == ConnectionType.UNIVERSAL_PLR) {
            smartAgentManager.enablePermanentLicensing();
        }
        return (T)newSmartAgentConnection;
    }

    @Override
    public <T extends ManagementEntity> T update(Class<T> clazz, T updated, RepositoryParam<?> repositoryParam) {
        // Iterables.getOnlyElement with a default returns null when no connection matches the
        // uuid, and throws IllegalArgumentException when more than one does.
        T existing = (T)Iterables.getOnlyElement(template.loadAll(clazz,
                new Filter(UUID, ComparisonOperator.EQUALS, updated.getUuid())), null);
        if (existing == null)
            throw new ValidationException("VAL.invalidUuid", new String[] {updated.getUuid()});

        SmartAgentConnection existingConnection = (SmartAgentConnection)existing;
        SmartAgentConnection updatedConnection = (SmartAgentConnection)updated;

        // Only two transitions act: EVALUATION to REGISTER registers with the new token, and
        // EVALUATION to UNIVERSAL_PLR enables permanent licensing. Any other pair, including an
        // unchanged type, returns the updated object without storing it here.
        if (existingConnection.getConnectionType().equals(ConnectionType.EVALUATION) && updatedConnection.getConnectionType().equals(ConnectionType.REGISTER)) {
            // Passing true starts registration and keeps the evaluation records in place; see
            // stopEvalMode.
            stopEvalMode(repositoryParam, true,updatedConnection);
        }
        else if (existingConnection.getConnectionType().equals(ConnectionType.EVALUATION) && updatedConnection.getConnectionType().equals(ConnectionType.UNIVERSAL_PLR)) {
            smartAgentManager.enablePermanentLicensing();
        }
        return (T)updatedConnection;
    }

    @Override
    public <T extends ManagementEntity> void delete(Class<T> clazz, String uuid,
                                         RepositoryParam<?> repositoryParam) {
        // A uuid with no stored connection yields null, and every branch below is then skipped.
        SmartAgentConnection connection = getObjectByUuid(SmartAgentConnection.class,uuid,repositoryParam);
        // An evaluation connection is removed at once together with its licenses. A registered one
        // is left in place here, and only an immediate unregister job is scheduled.
        if (connection != null && connection.getConnectionType() == ConnectionType.EVALUATION) {
            stopEvalMode(repositoryParam, false,connection);
        }
        else if (connection != null && connection.getConnectionType() == ConnectionType.REGISTER) {
            //unregister
            scheduleUnRegisterTask();
        }
        else if (connection != null && connection.getConnectionType() == ConnectionType.UNIVERSAL_PLR && smartAgentStatusRepository.getStatus().getRegistrationStatus().equals(RegistrationStatus.PLR_DEACTIVATION_IN_PROGRESS)) {
            // Permanent licensing is disabled only once the status already reports
            // PLR_DEACTIVATION_IN_PROGRESS. In any other registration state, deleting a universal
            // PLR connection does nothing.
            smartAgentManager.disablePermanentLicensing();
        }

    }

    /**
     * Unregistration is requested by creating an IMMEDIATE CloudUnregisterImmediate job through
     * its repository, marked as coming from a client request. This method does not call the smart
     * agent manager itself.
     */
    public void scheduleUnRegisterTask() {
        CloudUnregisterImmediate cloudUnregisterImmediate = new CloudUnregisterImmediate();
        cloudUnregisterImmediate.setScheduleType(JobExecutionType.IMMEDIATE);
        cloudUnRegisterImmediateRepository.create(CloudUnregisterImmediate.class,cloudUnregisterImmediate,new RepositoryParam<>().fromClientRequest(true));
    }

    /**
     * Refuses a second evaluation: any stored status that has a start time raises
     * VAL.evalAlreadyUsed. Otherwise a fresh status is built with one shared timestamp for
     * authorization, registration and evaluation start. It is saved after the connection and the
     * base license.
     */
    protected void startEvalMode(RepositoryParam<?> repositoryParam, SmartAgentConnection newSmartAgentConnection) {
        SmartAgentStatus status = getCurrentStatus(repositoryParam);
        if (status != null && status.getEvaluationStartTime()!=null) {
            throw new ApplicationException("VAL.evalAlreadyUsed", new String[0]);
        }

        // A stored status without a start time is not reused; a new object is built and passed to
        // create.
        status = new SmartAgentStatus();

        Long evalModeStartedTime = System.currentTimeMillis();
        status.setAuthorizationStatus(AuthorizationStatus.EVAL);
        status.setAuthorizationTimeStamp(evalModeStartedTime);
        status.setRegistrationStatus(RegistrationStatus.EVAL);
        status.setRegistrationTimeStamp(evalModeStartedTime);
        status.setEvaluationRemainingDays(numberOfDaysEvalMode);
        status.setEvaluationStartTime(evalModeStartedTime);

        License baseLicense = new License();
        baseLicense.setType(LicenseType.BASE);
        baseLicense.setCount(numberOfLicensesPerType);
        baseLicense.setCompliant(true);

        // The parent create is used so this class's own create is not entered again for the
        // connection. The license goes through its own repository.
        newSmartAgentConnection = super.create(SmartAgentConnection.class, newSmartAgentConnection, repositoryParam);
        baseLicense = licenseRepository.create(License.class, baseLicense,repositoryParam);
        status = super.create(SmartAgentStatus.class, status,repositoryParam);
    }

    /**
     * A null status passes the guard; only a stored status with no evaluation start time raises
     * VAL.evalNotUsed. With isTransitioningToReg, the token is registered and a job entry is
     * recorded while licenses, connection and status all stay. Otherwise the status is marked
     * unregistered, all licenses are deleted, the connection is removed and the status is saved.
     */
    protected void stopEvalMode(RepositoryParam<?> repositoryParam, boolean isTransitioningToReg,SmartAgentConnection newSmartAgentConnection) {
        SmartAgentStatus status = getCurrentStatus(repositoryParam);

        if (status != null && status.getEvaluationStartTime()==null) {
            throw new ApplicationException("VAL.evalNotUsed", new String[0]);
        }

        if (isTransitioningToReg) {
            smartAgentManager.register(newSmartAgentConnection.getToken());
            trackRegistrationJobStatus();
        }
        else {
            SmartAgentStatus updatedStatus = updateStatusUnregistered(status);

            licenseRepository.deleteAllLicensesFromDB(repositoryParam);
            super.delete(SmartAgentConnection.class, newSmartAgentConnection.getUuid(), repositoryParam);
            super.update(SmartAgentStatus.class, updatedStatus,repositoryParam);
        }
    }

    /**
     * Mutates and returns the same instance, or returns null for null. The evaluation start time
     * is left set, which is what makes startEvalMode refuse any later evaluation.
     */
    private SmartAgentStatus updateStatusUnregistered(SmartAgentStatus updatedStatus) {
        if(updatedStatus != null) {
            updatedStatus.setAuthorizationStatus(AuthorizationStatus.UNREGISTERED);
            updatedStatus.setAuthorizationTimeStamp(null);
            updatedStatus.setRegistrationStatus(RegistrationStatus.UNREGISTERED);
            updatedStatus.setRegistrationTimeStamp(null);
            updatedStatus.setVirtualAccount(null);
            updatedStatus.setExportControl(null);
            updatedStatus.setEvaluationRemainingDays(0);
            return updatedStatus;
        } else {
            return null;
        }
    }

    /**
     * Loads every SmartAgentStatus through the template. The result is null when none is stored,
     * and getOnlyElement throws IllegalArgumentException when several are stored.
     */
    private SmartAgentStatus getCurrentStatus(RepositoryParam<?> repositoryParam) {
        SmartAgentStatus status = (SmartAgentStatus) Iterables.getOnlyElement(template.loadAll(SmartAgentStatus.class),null);
        return status;
    }

    private void trackRegistrationJobStatus() {
        // Saving registration job status in data base to track registration
        LicenseRegistrationJobHistory licenseRegistrationJobHistory = new LicenseRegistrationJobHistory();
        // DateFormat.format accepts a Number as epoch milliseconds, so the current time is
        // formatted without wrapping it in a Date.
        licenseRegistrationJobHistory.setStartDateTime(dateTimeFormatter.format(System.currentTimeMillis()));
        licenseRegistrationJobHistory.setJobName("Cisco Smart Software Manager Registration");
        licenseRegistrationJobHistory.setStatus(JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);
        licenseRegistrationJobHistory.setStatusMessage("Registration is in progress.");
        managementEntityRepository.create(LicenseRegistrationJobHistory.class, licenseRegistrationJobHistory, new RepositoryParam<>());
    }

    /**
     * Uses the parent update directly, so no evaluation or registration transition is triggered.
     */
    public void updateConnectionObject(SmartAgentConnection connection) {
        RepositoryParam<?> repositoryParam = new RepositoryParam<>();
        LOGGER.debug("Updating the connection object");
        super.update(SmartAgentConnection.class, connection, repositoryParam);
    }

    /**
     * Stores the connection through the parent create and returns the saved object. Unlike create,
     * no evaluation records or manager calls follow.
     */
    public  SmartAgentConnection createConnectionObject(SmartAgentConnection connection) {
        RepositoryParam<?> repositoryParam = new RepositoryParam<>();
        LOGGER.debug("Previous connection object was null, creating one");
        return super.create(SmartAgentConnection.class, connection, repositoryParam);
    }

    public void deleteConnectionObject(SmartAgentConnection connection) {
        RepositoryParam<?> repositoryParam = new RepositoryParam<>();
        //assuming only one SmartAgentConnection object will be in DB
        EntityList<SmartAgentConnection> connections = getAll(SmartAgentConnection.class,
                ConfigurationEntityRepository.NO_SORT,
                -1L, -1L, new RepositoryParam<>());
        // Removes the first connection returned by the unsorted getAll. With none stored, nothing
        // happens.
        if (null != connections && connections.getEntities().size() > 0) {
            LOGGER.debug("Deleting the connection object");
            super.delete(SmartAgentConnection.class, connections.getEntities().iterator().next().getUuid(), repositoryParam);
        }
    }

    public SmartAgentConnection getConnection() {
        //assuming only one SmartAgentConnection object will be in DB
        EntityList<SmartAgentConnection> connections = getAll(SmartAgentConnection.class,
                ConfigurationEntityRepository.NO_SORT,
                -1L, -1L, new RepositoryParam<>());
        if (null != connections && connections.getEntities().size() > 0) {
            // Several stored connections are only logged here; the first one returned is used, and
            // null is returned when none exist.
            LOGGER.info("Number of connection objects found " + connections.getEntities().size());
            return connections.getEntities().iterator().next();
        }
        return null;
    }
}
