/*
 * Starts a system upgrade on POST from the first stored upgrade file record, while list and single
 * reads answer 405. The request runs as two audited phases. Validation checks that no upgrade is
 * flagged running in the cache and that no jobs are in progress. It also checks that a file record
 * exists, that its path is on disk, that its name passes sanitization and that there are no config
 * errors. Execution runs file, FXOS version, registration, pending-change and deployment-status
 * checks, then initiates the upgrade. Every audit event also updates a shared "running" cache
 * flag, and each phase has its own transaction.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.models.utils.HttpServletRequestWrapper;
import com.cisco.ngfw.onbox.backend.repositories.ConfigIssueRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentDataRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.UpgradeFileRepository;
import com.cisco.ngfw.onbox.backend.repositories.util.upgrade.UpgradeFileUtils;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.backend.services.diff.PendingChangesAnalyser;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.ConfigIssueMessageType;
import com.cisco.ngfw.onbox.models.DeploymentData;
import com.cisco.ngfw.onbox.models.InstallUpgrade;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.models.UpgradeFile;
import com.cisco.ngfw.onbox.models.audit.AuditJobExecutionEvent;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditJobExecutionData;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditProcessStatus;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.onbox.rest.models.NGFWResourceException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class InstallUpgradeResource extends ManagementEntityCreateOnlyResource<InstallUpgrade> {

    private Logger logger = LoggerFactory.getLogger(InstallUpgradeResource.class);

    private final static String DEFAULT = "default";
    /**
     * Name of the optional query parameter read in post; it is also passed as the argument of the
     * "not available" message.
     */
    private final static String CANCEL_ON_FAILURE_NAME = "cancelOnFailure";

    /**
     * Cache key that holds true while an upgrade is flagged running; post refuses new requests
     * while it is set.
     */
    private final static String IS_UPGRADE_RUNNING = "isUpgradeRunning";

    @Autowired
    private UpgradeFileRepository upgradeFileRepository;

    @Autowired
    private PlatformTransactionManager txManager;

    @Autowired
    private SystemInformationRepository systemInformationRepository;

    @Autowired
    private ProcessTaskHelper processTaskHelper;

    @Autowired
    private UpgradeFileUtils upgradeFileUtils;

    @Autowired
    private AuditService auditService;

    @Autowired
    private ConfigIssueRepository configIssueRepository;

    @Autowired
    private DeploymentDataRepository deploymentDataRepository;

    @Autowired
    private PendingChangesAnalyser pendingChangesAnalyser;

    @Autowired
    private NGFWCache ngfwCache;

    /**
     * Listing is not supported, so every GET on the collection ends in 405.
     */
    protected EntityList<InstallUpgrade> getEntities(Class<InstallUpgrade> entityClass, Collection<String> sortBy, Long skip, Long limit, ServiceParam serviceParam) {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected InstallUpgrade getEntity(Class<InstallUpgrade> entityClass, String uuid, ServiceParam serviceParam) {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }
    /**
     * Logs an IMMEDIATE job execution event with the given status under the given job name,
     * attributed to the request user. It then updates the running flag, so every audit status
     * change in post also drives the cache.
     */
    private void addAuditLogAndUpdateCache(AuditProcessStatus status, String job, RepositoryParam param) {
        AuditJobExecutionData auditJobExecutionData = new AuditJobExecutionData("", null, JobExecutionType.IMMEDIATE, status);
        auditService.log(new AuditJobExecutionEvent("SYSTEM", param.getUserName(), "", "", job, auditJobExecutionData));
        updateUpgradeRunningStatusCache(status);
    }
    /**
     * Only STARTED and FAILED touch the cache. COMPLETED leaves the flag as it is, so after a
     * successful request the flag stays true and nothing in this class clears it.
     */
    private void updateUpgradeRunningStatusCache(AuditProcessStatus auditProcessStatus) {
        if (auditProcessStatus.equals(AuditProcessStatus.STARTED) ) {

            logger.info("Setting IS_UPGRADE_RUNNING cache entry to true");
            ngfwCache.setKey(IS_UPGRADE_RUNNING, true);
        } else if(auditProcessStatus.equals(AuditProcessStatus.FAILED)){
            logger.info("Removing IS_UPGRADE_RUNNING entry from cache on upgrade failures");
            ngfwCache.removeKey(IS_UPGRADE_RUNNING);
        }
    }

    /**
     * Two parameter objects are used. param (plain) goes to auditing and the config check, while
     * serviceParam also carries the wrapped servlet request and is used for repository reads.
     */
    public Representation post(Representation representation) throws ResourceException {
        final String VAL_TASK_NAME="Upgrade Started-Validation";
        final String EXEC_TASK_NAME="Upgrade Started-Execution";
        ServiceParam param = getServiceParam();
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequestWrapper requestWrapper = ServletRequestWrapperFactory.asHttpServletRequestWrapper(requestAttributes.getRequest());
        ServiceParam serviceParam = getServiceParam().httpServletRequest(requestWrapper);
        DefaultTransactionDefinition txDefinition = new DefaultTransactionDefinition();
        // checking if there is already trigger upgrade job running
        if(ngfwCache.getKey(IS_UPGRADE_RUNNING) != null &&  ngfwCache.getKey(IS_UPGRADE_RUNNING) == Boolean.TRUE ) {
            logger.error("Another Upgrade Job already running. you cannot trigger a new upgrade job while there is another active upgrade job.");

            // This rejection happens before any transaction is opened and before anything is
            // audited, so the flag is left untouched and the caller gets 400 with VAL.jobRunning.
            throw new NGFWResourceException(Status.CLIENT_ERROR_BAD_REQUEST, new NGFWApplicationException(new ValidationException(
                    new MessageData("VAL.jobRunning", new String[0])
            )));
        }
        // The first transaction covers only the upgrade file lookup and is committed right after
        // getAll; a request refused before that rolls it back (finally below).
        TransactionStatus txStatus = txManager.getTransaction(txDefinition);
        try {
           // Logging STARTED sets the running flag, so from here on a second request is refused
           // above. Each exception path below logs FAILED, which removes the flag again.
           addAuditLogAndUpdateCache(AuditProcessStatus.STARTED, VAL_TASK_NAME, param);
            this.upgradeFileUtils.checkIfThereAreInProgressJobs();
            UpgradeFile upgradeFile = null;

            try {
                EntityList<UpgradeFile> list = null;
                // No sort, skip or limit is given, and only the first entity returned is used as
                // the upgrade file.
                list = upgradeFileRepository.getAll(UpgradeFile.class, new ArrayList<>(), null, null, serviceParam);
                txManager.commit(txStatus);
                if (list != null && list.getCount() > 0) {
                    upgradeFile = list.getEntities().iterator().next();
                }
            } catch (Exception e) {
                // Any lookup or commit failure becomes 404 VAL.upgradeFileNotFound. That
                // ResourceException then reaches the outer handler, which logs a second FAILED
                // event for the validation task.
                addAuditLogAndUpdateCache(AuditProcessStatus.FAILED, VAL_TASK_NAME, param);
                logger.error("Unable to get upgrade file:" + e.getMessage());
                MessageData msgData = new MessageData("VAL.upgradeFileNotFound", new String[0]);
                throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND.getCode(), msgData.getMessage(), msgData.getMessage());
            }

            // Reached when the list is null or empty, and also answered with 404.
            if (upgradeFile == null) {
                addAuditLogAndUpdateCache(AuditProcessStatus.FAILED, VAL_TASK_NAME, param);
                logger.error("Upgrade file not found.");
                MessageData msgData = new MessageData("VAL.upgradeFileNotFound", new String[0]);
                throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND.getCode(), msgData.getMessage(),msgData.getMessage());
            }
            // A record can exist while its file is gone from disk; that case gets its own message
            // key.
            File file = new File(upgradeFile.getPath());
            if (!file.exists()) {
                addAuditLogAndUpdateCache(AuditProcessStatus.FAILED, VAL_TASK_NAME, param);
                logger.error("Upgrade file " + upgradeFile.getPath() + " not found on disk.");
                MessageData msgData = new MessageData("VAL.upgradeFileNotFoundOnDisk", new String[0]);
                throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND.getCode(), msgData.getMessage(), msgData.getMessage());
            }
            // A false result from sanitizeFileName means the stored name was rejected, giving 400
            // VAL.invalidSystemUpgradeFile.
            if(!upgradeFileUtils.sanitizeFileName(upgradeFile.getUpgradeFileName())){
                addAuditLogAndUpdateCache(AuditProcessStatus.FAILED, VAL_TASK_NAME, param);
                logger.error("Invalid chars in File name");
                throw new NGFWResourceException(Status.CLIENT_ERROR_BAD_REQUEST,"VAL.invalidSystemUpgradeFile");
            }

            // Throws ValidationException when config errors exist; the first outer handler maps it
            // to 400.
            checkForConfigIssue(param);
          // COMPLETED leaves the running flag set, so it stays true on the way into the execution
          // phase.
          addAuditLogAndUpdateCache(AuditProcessStatus.COMPLETED, VAL_TASK_NAME, param);


            // The first transaction was already committed after the lookup, so txStatus now refers
            // to this second one, and the finally block only ever looks at the latest.
            txDefinition = new DefaultTransactionDefinition();
            txStatus = txManager.getTransaction(txDefinition);
            try {
                addAuditLogAndUpdateCache(AuditProcessStatus.STARTED, EXEC_TASK_NAME, param);
                // The "default" system information record feeds both the on-disk file check and
                // the FXOS version check.
                SystemInformation sysInfo = systemInformationRepository.getEntity(DEFAULT, serviceParam);
                upgradeFileUtils.verifyFileOnDiskValid(upgradeFile, sysInfo, processTaskHelper);
                upgradeFileUtils.validateFxosVersion(upgradeFile, sysInfo);
                upgradeFileUtils.checkRegistrationBeforeUpgrade();

                // Any change counted since the last deployment blocks the upgrade; only a count of
                // 0 lets it continue.
                long numberOfPendingObjs = pendingChangesAnalyser.countChangesSinceLastDeployment(null);
                if (numberOfPendingObjs > 0) {
                    logger.error("Number of pending objects is {}, cannot start an upgrade unless deployment is performed.", numberOfPendingObjs);
                    // The inner catch rethrows this exception, and the outer
                    // NGFWApplicationException handler turns it into 400.
                    throw new NGFWApplicationException(new ApplicationException("VAL.uncommitedChanges", new String[0]));
                }
                upgradeFileUtils.checkDeploymentStatusBeforeUpgrade();
                boolean initiateUpgradeResult;
                // Without the parameter, the plain initiate call is used. With it, the file must
                // support the option, and the value is parsed with Boolean.valueOf. For example,
                // "TRUE" gives true, while "yes" or "1" gives false.
                String cancelOnFailureParam = getQueryValue(CANCEL_ON_FAILURE_NAME);
                if (null == cancelOnFailureParam) {
                    initiateUpgradeResult = upgradeFileUtils.initiateUpgrade(upgradeFile, processTaskHelper);
                } else {
                    boolean isCancelOnFailureAvailable = UpgradeFileUtils.isCancelOnFailureAvailable(upgradeFile);
                    if (!isCancelOnFailureAvailable) {
                        addAuditLogAndUpdateCache(AuditProcessStatus.FAILED, EXEC_TASK_NAME, param);
                        logger.error("cancelOnFailure option is not available.");
                        MessageData msgData = new MessageData("VAL.upgradeCancelOnFailureNotAvailable", new String[]{CANCEL_ON_FAILURE_NAME});
                        // Unsupported option gives 500 with
                        // VAL.upgradeCancelOnFailureNotAvailable.
                        throw new ResourceException(Status.SERVER_ERROR_INTERNAL.getCode(), msgData.getMessage(), msgData.getMessage());
                    }
                    initiateUpgradeResult = upgradeFileUtils.initiateUpgrade(upgradeFile, processTaskHelper, Boolean.valueOf(cancelOnFailureParam));

                }
                // A false result from initiateUpgrade means the upgrade did not start, and the
                // caller gets 500 VAL.couldNotInitializeUpgrade.
                if (!initiateUpgradeResult) {
                    addAuditLogAndUpdateCache(AuditProcessStatus.FAILED, EXEC_TASK_NAME, param);
                    logger.error("Could not initiate an upgrade using  " + upgradeFile.getPath() + " .");
                    MessageData msgData = new MessageData("VAL.couldNotInitializeUpgrade", new String[0]);
                    throw new ResourceException(Status.SERVER_ERROR_INTERNAL.getCode(), msgData.getMessage(), msgData.getMessage());
                }
                // Committed only after initiation reported success, so any earlier failure leaves
                // this transaction open for the rollback below.
                txManager.commit(txStatus);

            } catch (Exception e) {
                // Each execution failure is audited here under the execution task and rolled back,
                // then rethrown. The outer handler matching its type audits it again under the
                // validation task name.
                addAuditLogAndUpdateCache(AuditProcessStatus.FAILED, EXEC_TASK_NAME, param);
                logger.error("Failed to initiate the upgrade.");
                // Rolling back here marks txStatus completed, so the finally block does not roll
                // it back a second time.
                txManager.rollback(txStatus);
                throw e;
            }
            // Success answers 204 No Content, and post returns no body.
            setStatus(Status.SUCCESS_NO_CONTENT);
        } catch (ValidationException validationException) {
            // Validation failures such as config errors are wrapped and returned as 400.
            addAuditLogAndUpdateCache(AuditProcessStatus.FAILED, VAL_TASK_NAME, param);
            throw new NGFWResourceException(Status.CLIENT_ERROR_BAD_REQUEST, new NGFWApplicationException(validationException));
        } catch (NGFWApplicationException appException) {
            // Application errors such as uncommitted changes are returned as 400 with the original
            // message data.
            addAuditLogAndUpdateCache(AuditProcessStatus.FAILED, VAL_TASK_NAME, param);
            logger.error("Cannot start upgrade");
            throw new NGFWResourceException(Status.CLIENT_ERROR_BAD_REQUEST, appException);
        } catch (ResourceException resourceException) {
            // ResourceExceptions are passed on unchanged, keeping their own status (404, 400 or
            // 500) and message.
            addAuditLogAndUpdateCache(AuditProcessStatus.FAILED, VAL_TASK_NAME, param);
            logger.error("Cannot process file " + resourceException.getMessage());
            throw resourceException;
        } catch (Exception exception) {
            // Any other exception becomes a bare 500; its message only reaches the log.
            addAuditLogAndUpdateCache(AuditProcessStatus.FAILED, VAL_TASK_NAME, param);
            logger.error("Cannot process file " + exception.getMessage());
            throw  new ResourceException(Status.SERVER_ERROR_INTERNAL.getCode());
        } finally {
            // Rolls back whichever transaction is still open. For example, the first one is rolled
            // back when auditing or the in-progress job check throws before the lookup commit. If
            // the failure happens after that commit but before the second transaction starts, this
            // is a no-op.
            if (!txStatus.isCompleted()) {
                txManager.rollback(txStatus);
            }
        }
        return null;
    }
    /**
     * Blocks only when deployment data exists and reports a config error and at least one config
     * issue message has type ERROR; missing deployment data or warnings alone let the upgrade go
     * on. For example, 2 errors and 3 warnings give numberOfErrors 2 and throw VAL.ConfigErrors.
     */
    private void checkForConfigIssue(RepositoryParam param) {
        logger.info("Checking if there is are any config issues.");
        DeploymentData deploymentData = deploymentDataRepository.getEntity(DEFAULT, param);
        Optional.ofNullable(deploymentData).ifPresent(data -> {
            if(data.getConfigError()){
                // The long count from the stream is narrowed to int before comparing with 0.
                int numberOfErrors = Long.valueOf(configIssueRepository.getEntity(DEFAULT, param).getConfigIssueMessages()
                        .stream().filter(c -> c.getErrorType() == ConfigIssueMessageType.ERROR).count()).intValue();
                if (0 < numberOfErrors){
                    logger.error("There are some config errors. Please fix it and continue your upgrade.");
                    throw new ValidationException(new MessageData("VAL.ConfigErrors", new String[0]));
                }
            }
        });
    }
}
