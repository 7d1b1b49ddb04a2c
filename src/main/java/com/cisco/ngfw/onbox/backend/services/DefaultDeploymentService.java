/*
 * Creates deployment jobs. Each request first passes checks. A DeploymentStatus is then saved as
 * QUEUED in its own committed transaction. After that, either a single-run DeploymentSchedule or
 * an immediate DeploymentImmediate job is created that points to that status by UUID.
 * startDeployment and scheduleDeployment run interface-presence and HA node-state validation, and
 * they force the job when the database was restored from a backup. createFutureDeploymentJob goes
 * straight to job creation with execute-on-startup set. A missing base license blocks job
 * creation, except for the easy-setup deployment type or while the easy-setup marker file exists.
 * If job creation fails, the saved status is deleted and the original exception is rethrown.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.InterfacePresenceRepository;
import com.cisco.ngfw.onbox.backend.repositories.JobExecutionRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.validators.deploy.DeploymentValidator;
import com.cisco.ngfw.onbox.backend.validators.deploy.NormalDeploymentValidator;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.exceptions.JobExceptions;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.license.LicenseManager;
import com.cisco.ngfw.onbox.models.DatabaseInfo;
import com.cisco.ngfw.onbox.models.DeploymentImmediate;
import com.cisco.ngfw.onbox.models.DeploymentJobExecution;
import com.cisco.ngfw.onbox.models.DeploymentSchedule;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentType;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.enums.BackupStateType;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.onbox.models.ha.HAStatus;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Component
public class DefaultDeploymentService implements DeploymentService {
    
    private final LicenseManager licenseManager;
    private final HAStatusRepository haStatusRepository;
    private final ManagementEntityRepository managementEntityRepository;
    private final DeploymentRepository deploymentRepository;
    private final PlatformTransactionManager txManager;
    private final InterfacePresenceRepository interfacePresenceRepository;
    private final JobExecutionRepository jobExecutionRepository;

    /**
     * Path of the marker file. Its existence, after Utils.relocateFile, is read as easy setup
     * being in progress. The path is injected from the easySetup.deployment.file property.
     */
    @Value("${easySetup.deployment.file}")
    private String easySetupDeployFile;

    private final static Logger LOGGER = LoggerFactory.getLogger(DefaultDeploymentService.class);
    
    /**
     * All repositories and managers arrive through this constructor, while the marker-file path is
     * injected separately into its field.
     */
    @Autowired
    public DefaultDeploymentService(LicenseManager licenseManager,
            HAStatusRepository haStatusRepository,
            ManagementEntityRepository managementEntityRepository,
            DeploymentRepository deploymentRepository,
            PlatformTransactionManager platformTransactionManager,
            InterfacePresenceRepository interfacePresenceRepository,
            JobExecutionRepository jobExecutionRepository) {
        
        this.licenseManager = licenseManager;
        this.haStatusRepository = haStatusRepository;
        this.managementEntityRepository = managementEntityRepository;
        this.deploymentRepository = deploymentRepository;
        this.txManager = platformTransactionManager;
        this.interfacePresenceRepository = interfacePresenceRepository;
        this.jobExecutionRepository = jobExecutionRepository;
    }
    
    public DeploymentSchedule createFutureDeploymentJob(String name, DeploymentType deploymentType, ServiceParam param) throws NGFWApplicationException {
        // Creates a job for a fresh DeploymentStatus without the interface, HA or backup checks of
        // scheduleDeployment. Force comes straight from param and execute-on-startup is true.
        // Since immediate is false, the result is a DeploymentSchedule.
        return scheduleDeploymentJob(name, new DeploymentStatus(), deploymentType, param.isForceOperation(), true, param);
    }
    
    public <T extends DeploymentStatus> T startDeployment(final String name, final DeploymentType deploymentType,
            final T entity, final Class<T> entityClass, final ServiceParam param) throws NGFWApplicationException {
        LOGGER.info("Starting a new deployment:" + name + "/" + deploymentType);
        // Same checks as scheduleDeployment, but with immediate set, so the job created is a
        // DeploymentImmediate rather than a single-run schedule.
        return scheduleDeployment(name, deploymentType, entity, param, true);
    }
    
    @Override
    public <T extends DeploymentStatus> T scheduleDeployment(final String name,
            final DeploymentType deploymentType, final T entity, Class<T> entityClass,
            final ServiceParam param) throws NGFWApplicationException {
        
        LOGGER.info("Scheduling a new deployment:" + name + "/" + deploymentType);
        // Passing immediate as false makes the job a single-run DeploymentSchedule.
        return scheduleDeployment(name, deploymentType, entity, param, false);
    }

    private <T extends DeploymentStatus> T scheduleDeployment(final String name, final DeploymentType deploymentType,
            final T entity, final ServiceParam param, final boolean immediate) throws NGFWApplicationException {
        // Validation runs before anything is written, so a failing check leaves no
        // DeploymentStatus behind. Interface presence is checked first, then the node states of
        // the HA status, which is read under an internal, forced repository parameter.
        DeploymentValidator.validateInterfacePresence(interfacePresenceRepository);

        HAStatus haStatus = haStatusRepository.getEntity("default",
                RepositoryParam.internal().forceOperation(true));
        NormalDeploymentValidator.validateNodeStates(haStatus, deploymentType);
        boolean isForceOperation = param.isForceOperation();
        // DatabaseInfo is read by a fixed UUID. Any backup state other than NONE forces the job: a
        // request with force false after a restore is still queued with force true.
        DatabaseInfo databaseInfo = managementEntityRepository.getObjectByUuid(DatabaseInfo.class,
                "00000001-0000-0000-0000-000000000001", param);
        if (databaseInfo.getRestoredFromBackup() != BackupStateType.NONE) {
            LOGGER.info(
                    "Setting the schedule forced deployment to true as the data was restored from a backup.");
            isForceOperation = true;
        }

        // isForceOperation here may differ from param.isForceOperation() after the backup check,
        // and these jobs are never marked to execute on application startup.
        scheduleDeploymentJob(name, entity, deploymentType, isForceOperation, false, param, immediate);
        // Returns the caller's own entity object, on which state, type and name were set before it
        // was saved.
        return entity;
    }
    
    public void startFullDeploymentForEasySetup() throws NGFWApplicationException {
    	// Uses an empty user name and the easy-setup type, which exempts it from the base-license
    	// check. It goes through the public scheduleDeployment, so it gets every validation and a
    	// scheduled, not immediate, job.
    	ServiceParam param = new ServiceParam().userName("");
        scheduleDeployment("Device Setup Automatic Deployment (Final Step)", DeploymentType.EASY_SETUP_DEPLOYMENT,
                new DeploymentStatus(), DeploymentStatus.class, param);
    }
    
    @Override
    public boolean isEasySetupOngoing() {
    	// Easy setup counts as ongoing exactly when the relocated marker file exists at call time;
    	// nothing in this class creates or removes that file.
    	File ESDeployFile = new File(Utils.relocateFile(easySetupDeployFile));
        LOGGER.info("Easy-Setup ongoing:" + ESDeployFile.exists());
        return ESDeployFile.exists();
    }
    
    private <T extends DeploymentStatus> T updateDeploymentStatus(DeploymentType deploymentType, String name, T entity, Class<T> entityClass) {
    	// A separate transaction from the default definition makes the QUEUED status committed
    	// before the job that references its UUID is created.
    	TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        try {
            entity.setStateTransition(DeploymentStatus.DeploymentState.QUEUED);
            entity.setDeploymentType(deploymentType);
            entity.setName(name);
            
            // The repository's returned instance replaces the local reference, so the caller gets
            // back the saved entity that supplies the UUID for the job.
            entity = deploymentRepository.addDeploymentStatus(entityClass, entity);
            LOGGER.info("Created new Deployment Status:" + entity);
            txManager.commit(txStatus);
            return entity;
        } catch (Exception e) {
            LOGGER.error("Unable to initialize deployment status:" + e.getMessage(), e);
            txManager.rollback(txStatus);
            // The try body declares no checked exceptions, so only unchecked ones reach here, and
            // they are rethrown unchanged after the rollback.
            throw e;
        }
    }

    @Override
    public <T extends DeploymentStatus> DeploymentSchedule scheduleDeploymentJob(String name, T deploymentStatus, DeploymentType deploymentType, boolean isForceOperation,
    		boolean isExecuteOnAppStartup, ServiceParam param) throws NGFWApplicationException {

        // With immediate false, the private overload builds a DeploymentSchedule, which is what
        // this cast expects.
        return (DeploymentSchedule) scheduleDeploymentJob(name, deploymentStatus, deploymentType, isForceOperation,
                isExecuteOnAppStartup, param, false);
    }
    
    @SuppressWarnings("unchecked")
    private <T extends DeploymentStatus> DeploymentJobExecution scheduleDeploymentJob(String name, T entity, DeploymentType deploymentType,
    		boolean isForceOperation, boolean isExecuteOnAppStartup, ServiceParam param, boolean immediate) throws NGFWApplicationException {
        // Example: a non-easy-setup deployment with no marker file and a missing base license
        // fails here with VAL.invalidLicenseForDeployment, before any status is saved.
        if (!DeploymentType.EASY_SETUP_DEPLOYMENT.equals(deploymentType) &&
                !isEasySetupOngoing() && this.licenseManager.isMissingBaseLicense()) {
            LOGGER.error("Unable to initialize deployment due to missing BASE License");
            throw new DeploymentException(new MessageData("VAL.invalidLicenseForDeployment"));
        }
        
        // The status class comes from the runtime type of the entity, so a subclass instance is
        // saved as that subclass.
        entity = updateDeploymentStatus(deploymentType, name, entity, (Class<T>) entity.getClass());

        try {
            // immediate picks the job kind, and the return cast expects either kind to be a
            // DeploymentJobExecution.
            JobExecution execution = immediate ?
            		createDeploymentImmediate(name, entity, deploymentType, isForceOperation, isExecuteOnAppStartup, param) :
            		createDeploymentSchedule(name, entity, deploymentType, isForceOperation, isExecuteOnAppStartup, param);
            LOGGER.info("Created new Deployment Schedule:" + execution);
            return (DeploymentJobExecution) execution;
        } catch (Exception e) {
            LOGGER.error("New deployment was not scheduled:" + name + " " + e.getMessage());
            
            // Deleting the just-committed status keeps a QUEUED status from remaining with no job
            // behind it. Any error from the delete is swallowed, so the caller sees the original
            // failure.
            try {
                LOGGER.info("Removing the DeploymentStatus as the schedule was not created:" + entity.getNodeId() + " " + entity.getUuid());
                managementEntityRepository.delete(DeploymentStatus.class,
                        entity.getUuid(), param);
            } catch (Exception ne) {
                // ignoring the exception
            	if (ne instanceof InterruptedException) { // NOSONAR
                    // Restores the thread's interrupt flag when the swallowed exception was an
                    // interruption.
                    Thread.currentThread().interrupt();
                }
            }
            throw e;
        }
    }

	private <T extends DeploymentStatus> DeploymentSchedule createDeploymentSchedule(String name, T entity,
			DeploymentType deploymentType, boolean isForceOperation, boolean isExecuteOnAppStartup,
			ServiceParam param) throws NGFWApplicationException {
		
		DeploymentSchedule deployment = new DeploymentSchedule();
		deployment.setName(name);
		// A single-run schedule with empty run times and a deployment ID of 0. The status UUID is
		// what links the job to the status saved earlier.
		deployment.setScheduleType(JobExecutionType.SINGLE);
		deployment.setRunTimes("");
		deployment.setDeploymentId(0L);
		deployment.setDeploymentType(deploymentType);
		deployment.setDeploymentStatusUuid(entity.getUuid());
		deployment.setForceOperation(isForceOperation);
		deployment.setExecuteOnAppStartup(isExecuteOnAppStartup);
		
		try {
			// Job-exists and job-create failures are wrapped in NGFWApplicationException, so the
			// caller's cleanup deletes the status and rethrows.
			return jobExecutionRepository.create(DeploymentSchedule.class, deployment, param);
		} catch (JobExceptions.JobAlreadyExistsException | JobExceptions.JobCreateException je) {
			throw new NGFWApplicationException(
					new ApplicationException("Failed to schedule deployment job", je));
		}
	}

	private <T extends DeploymentStatus> DeploymentImmediate createDeploymentImmediate(String name, T entity,
			DeploymentType deploymentType, boolean isForceOperation, boolean isExecuteOnAppStartup,
			ServiceParam param) throws NGFWApplicationException {
		
		DeploymentImmediate deployment = new DeploymentImmediate();
		deployment.setName(name);
		// Mirrors createDeploymentSchedule but with the IMMEDIATE type and no run times set.
		// Failures are wrapped with a "start" rather than a "schedule" message.
		deployment.setScheduleType(JobExecutionType.IMMEDIATE);
		deployment.setDeploymentId(0L);
		deployment.setDeploymentType(deploymentType);
		deployment.setDeploymentStatusUuid(entity.getUuid());
		deployment.setForceOperation(isForceOperation);
		deployment.setExecuteOnAppStartup(isExecuteOnAppStartup);
		
		try {
			return jobExecutionRepository.create(DeploymentImmediate.class, deployment, param);
		} catch (JobExceptions.JobAlreadyExistsException | JobExceptions.JobCreateException je) {
			throw new NGFWApplicationException(
					new ApplicationException("Failed to start deployment job", je));
		}
	}
}
