/*
 * Receives an uploaded system upgrade file, validates it and puts it in place of the previously
 * stored upgrade file, both on disk and in the database. downloadFile checks the name and free
 * space and copies the upload into a verify directory under the temporary location. It validates
 * the copy there against the device's system information, removes the first existing upgrade file
 * and its record, then moves the new file to the final directory and creates a record for it. Each
 * database step runs in its own transaction from txManager, and each stage writes started,
 * completed or failed entries to the audit service. Errors leave as ResourceException, with
 * validation errors mapped to 400.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.annotations.ApiFileTransfer;
import com.cisco.ngfw.onbox.backend.models.utils.HttpServletRequestWrapper;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.UpgradeFileRepository;
import com.cisco.ngfw.onbox.backend.repositories.util.upgrade.UpgradeFileData;
import com.cisco.ngfw.onbox.backend.repositories.util.upgrade.UpgradeFileUtils;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.FileUploadStatus;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.models.UpgradeFile;
import com.cisco.ngfw.onbox.models.audit.AuditJobExecutionEvent;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditJobExecutionData;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditProcessStatus;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;
import com.cisco.ngfw.onbox.rest.models.NGFWResourceException;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
@Scope("prototype")
@ApiFileTransfer(upload = true)
public class UploadUpgradeFileResource extends FileUploadResource<FileUploadStatus> {
    private Logger logger = LoggerFactory.getLogger(UploadUpgradeFileResource.class);

    /**
     * Root temporary directory; it must already exist, and uploads are staged in its "verify"
     * subdirectory.
     */
    @Value("${upgradeFile.temp.location}")
    private String upgradeTempDir;

    /**
     * Directory that holds the accepted upgrade file; it is created if missing.
     */
    @Value("${upgradeFile.location}")
    private String upgradeFinalDir;

    /**
     * Bytes reserved for other writes; both the verify and the final directory must have the
     * upload size plus this amount free.
     */
    @Value("${DiskFileObject.location.diskSpaceThreshold.bytes}")
    private Long diskSpaceThreshold;

    @Autowired
    private UpgradeFileRepository upgradeFileRepository;

    @Autowired
    private PlatformTransactionManager txManager;

    @Autowired
    SystemInformationRepository systemInformationRepository;

    @Autowired
    ProcessTaskHelper processTaskHelper;

    @Autowired
    UpgradeFileUtils upgradeFileUtils;
    
    @Autowired
    AuditService auditService;

    /**
     * Records a job-execution audit event for the user in param, with the given task name as the
     * job and an immediate execution type.
     */
    private void addAuditLog(AuditProcessStatus status, String job, RepositoryParam param) {
        AuditJobExecutionData auditJobExecutionData = new AuditJobExecutionData("", null, JobExecutionType.IMMEDIATE,
                status);
        auditService.log(new AuditJobExecutionEvent("SYSTEM", param.getUserName(), "", "", job, auditJobExecutionData));

    }

    @Override
    public String downloadFile(FileItem fileItem, ServiceParam param) {

        // This runs outside the try, so the method must be called on a thread bound to a servlet
        // request; Spring returns null here otherwise and getRequest fails before any audit. The
        // serviceParam built from the request supplies the user on the new record, while param is
        // used for auditing and repository reads.
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequestWrapper requestWrapper = ServletRequestWrapperFactory.asHttpServletRequestWrapper(requestAttributes
                .getRequest());
        ServiceParam serviceParam = getServiceParam().httpServletRequest(requestWrapper);

        // Upload events are audited under the upload name and validation events under the
        // validation name.
        String VALID_TASK_NAME = "Upgrade-File Validation";
        String UPLOAD_TASK_NAME = "Upgrade-File Upload";

     try
     {
        // Each throw below is caught by the outer handlers, which also log a FAILED event under
        // the validation name, so an early failure records two failure events.
        addAuditLog(AuditProcessStatus.STARTED, UPLOAD_TASK_NAME, param);
        if (fileItem == null) {
            addAuditLog(AuditProcessStatus.FAILED, UPLOAD_TASK_NAME, param);
            logger.error("File name is missing");
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST.getCode());
        }

        String fileName = NGFWFileUtils.extractFileName(fileItem.getName());

        if (fileName == null || fileName.trim().length() == 0) {
            addAuditLog(AuditProcessStatus.FAILED, UPLOAD_TASK_NAME, param);
            logger.error("File name is missing");
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST.getCode());
        }

        // A rejected name throws ValidationException, which the outer handler turns into a 400.
        if (!upgradeFileUtils.sanitizeFileName(fileName)) {
            addAuditLog(AuditProcessStatus.FAILED, UPLOAD_TASK_NAME, param);
            logger.error("Invalid chars in File name");
            MessageData msgData = new MessageData("VAL.invalidSystemUpgradeFile", new String[] {});
            throw new ValidationException(msgData);
        }

        logger.info("Uploading: " + fileName);

        // From here on, upload events carry the file name; failures before this point are audited
        // under the plain name.
        UPLOAD_TASK_NAME = "Upgrade-File Upload:" + fileName;

        File tmpDir = new File(upgradeTempDir);
        // check temp directory exists
        if (!tmpDir.exists()) {
            // A missing temporary root is reported as 400 rather than created, unlike the verify
            // and final directories below.
            addAuditLog(AuditProcessStatus.FAILED, UPLOAD_TASK_NAME, param);
            logger.error("Could not save file on disk: " + upgradeTempDir + " does not exist");
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST.getCode());
        }

        // verify dir to store just uploaded so we can run checks before we
        // remove or overwrite existing verified upgrade file
        File verifyDir = new File(upgradeTempDir + "/verify");
        // check directory exist, create them if they don't exist
        if (!verifyDir.exists()) {
            // create directory
            verifyDir.mkdirs();
        }
        logger.info("File:" + fileName + " will be copied to folder:" + verifyDir.getAbsolutePath());

        // final dir to store upgrade file once verified
        File finalDir = new File(upgradeFinalDir);
        // check directory exist, create them if they don't exist
        if (!finalDir.exists()) {
            // create directory
            finalDir.mkdirs();
        }

        logger.info("Uploaded file is of size {} bytes.  Disk has {} bytes in verifyDir and {} bytes in finalDir. {} are reserved for other io.",
                fileItem.getSize(), verifyDir.getUsableSpace(), finalDir.getUsableSpace(), diskSpaceThreshold);

        // Perform a simple attempt at making sure there is enough space. Note: someone else could write to the location while
        // we are writing.
        if(verifyDir.getUsableSpace() - diskSpaceThreshold < fileItem.getSize()
                || finalDir.getUsableSpace() - diskSpaceThreshold < fileItem.getSize()) {
            // Example: with 5 GB usable in verify, 6 GB in final and 1 GB reserved, a 4.5 GB file
            // leaves only 4 GB in verify, so it is refused with 507 even though final has room.
            addAuditLog(AuditProcessStatus.FAILED, UPLOAD_TASK_NAME, param);
            logger.error("Insufficient disk space");
            MessageData violationData = new MessageData("VAL.insufficientDiskSpace", new String[] {new String()});
            throw new ResourceException(Status.SERVER_ERROR_INSUFFICIENT_STORAGE , violationData.getMessage());
        }
        // A file of the same name left in the verify directory is overwritten by the copy.
        File verifyFile = new File(verifyDir, fileName);

        // Copy file to verifyUploadedFile path
        InputStream inputStream = fileItem.getInputStream();
        OutputStream outputStream = new FileOutputStream(verifyFile);
        boolean exceptionOccured = false;
        try {
            int read = 0;
            // Streams the upload in 1 MiB chunks; read returns -1 at the end of the stream.
            byte[] bytes = new byte[1024 * 1024];
            while ((read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
            logger.info("Completed file copy without errors");
        } catch (IOException e) {
            addAuditLog(AuditProcessStatus.FAILED, UPLOAD_TASK_NAME, param);
            logger.error("Error copying the file " + fileName + " from temp uploaded location to final location: "
                    + verifyDir.getAbsolutePath());
            exceptionOccured = true;
            throw e;
        } finally {
            // Streams are closed on success and on failure; the partial file is deleted only after
            // an IOException from the copy loop, once the output stream is closed.
            inputStream.close();
            outputStream.flush();
            outputStream.close();
            if (exceptionOccured) {
                // Try to delete the partially copied file.
                try {
                    verifyFile.delete();
                } catch (SecurityException se) {
                    logger.error("Error deleting the partially copied file " + fileName + " at location: "
                            + verifyDir.getAbsolutePath());
                }
            }
        }

        // The copy is taken as successful only if the target now exists; otherwise it is reported
        // as a 500.
        if (!verifyFile.exists()) {
            addAuditLog(AuditProcessStatus.FAILED, UPLOAD_TASK_NAME, param);
            logger.error("Error copying file " + fileName + " from uploaded location to final download location: "
                    + verifyDir.getAbsolutePath());
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL.getCode());
        }

        addAuditLog(AuditProcessStatus.COMPLETED, UPLOAD_TASK_NAME, param);
        logger.info(String.format("Successfully Uploaded file of size (%db) to %s", fileItem.getSize(), verifyFile.getPath()));

        // Validate the uploaded file while the current file is kept
        UpgradeFileData upgradeFileData = null;
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        // Validation runs in its own transaction, committed before any file is moved; on failure
        // the transaction is rolled back, the staged file is deleted and the stored upgrade file
        // is left untouched.
        TransactionStatus status = txManager.getTransaction(def);

        try {
            addAuditLog(AuditProcessStatus.STARTED, VALID_TASK_NAME, param);
            SystemInformation sysInfo = systemInformationRepository.getEntity("default", param);
            upgradeFileData = upgradeFileUtils.validateUpdateInfo(verifyFile, sysInfo, processTaskHelper);
            txManager.commit(status);
        } catch (Exception e) {
            addAuditLog(AuditProcessStatus.FAILED, VALID_TASK_NAME, param);
            logger.error("Validation failed:" + e.getMessage());
            txManager.rollback(status);
            verifyFile.delete();
            throw e;
        }


        EntityList<UpgradeFile> list = null;

        def = new DefaultTransactionDefinition();
        status = txManager.getTransaction(def);
        try {
            // Reads all stored upgrade file records in a separate transaction.
            list = upgradeFileRepository.getAll(UpgradeFile.class, EntityRepository.NO_SORT, -1l, -1l, param);
            txManager.commit(status);
        } catch (Exception e) {
            addAuditLog(AuditProcessStatus.FAILED, VALID_TASK_NAME, param);
            logger.error("Unable to get list of files:" + e.getMessage());
            txManager.rollback(status);
            throw e;
        }

        // Only the first returned record is replaced: its file is deleted from disk if present,
        // then its record is deleted in its own transaction, committed before the new file is
        // moved and recorded.
        if (list != null && list.getCount() > 0) {
            UpgradeFile upgradeFile = list.getEntities().iterator().next();
            if (upgradeFile.getPath() != null) {
                File oldFile = new File(upgradeFile.getPath());
                // remove old file if it exists
                if (oldFile.exists()) {
                    logger.debug("Deleting old upgrade file " + upgradeFile.getUpgradeFileName() + " from disk");
                    oldFile.delete();
                    logger.debug("Old upgrade file deleted.");
                }
            }

            // clean up existing records in DB
            logger.debug("clearing old upgrade repository record for " + upgradeFile.getUpgradeFileName());

            def = new DefaultTransactionDefinition();
            status = txManager.getTransaction(def);

            try {
                upgradeFileRepository.delete(UpgradeFile.class, upgradeFile.getUuid(), param);
                txManager.commit(status);
            } catch (Exception e) {
                addAuditLog(AuditProcessStatus.FAILED, VALID_TASK_NAME, param);
                logger.error("Unable to delete:" + e.getMessage());
                txManager.rollback(status);
                throw e;
            }
        }

        // Now save the verified file

        File newFile = new File(upgradeFinalDir, verifyFile.getName());
        // A file with the same name already in the final directory is deleted so the move can take
        // its place.
        if (newFile.exists()) {
            logger.debug("Deleting " + upgradeFinalDir + '/' + verifyFile.getName());
            newFile.delete();
        }

        // save to location
        logger.debug("Saving upgrade file to disk:" + upgradeFinalDir + '/' + verifyFile.getName());

        // Guava's Files.move renames the file and falls back to copy and delete when renaming
        // fails.
        Files.move(verifyFile, newFile);

        // clean up the verify directory
        if (verifyDir.exists()) {
            // Empties and removes the verify directory; the next upload recreates it with mkdirs.
            FileUtils.cleanDirectory(verifyDir);
            verifyDir.delete();
        }

        String path = newFile.getAbsolutePath();
        String user = serviceParam.getUserName();

        // The new record takes its path from the moved file, its user from the request-derived
        // serviceParam and its other data from the validation result.
        UpgradeFile upgradeFile = UpgradeFileUtils.createUpgradeFile(path, user, upgradeFileData);

        // store file info in DB
        def = new DefaultTransactionDefinition();
        status = txManager.getTransaction(def);

        try {
            // Created under serviceParam rather than param, in its own transaction; a rollback
            // here undoes only this insert, and the moved file stays in the final directory.
            upgradeFileRepository.create(UpgradeFile.class, upgradeFile, serviceParam);
            txManager.commit(status);
        } catch (Exception e) {
            addAuditLog(AuditProcessStatus.FAILED, VALID_TASK_NAME, param);
            logger.error("Unable to update:" + e.getMessage());
            txManager.rollback(status);
            throw e;
        }

        addAuditLog(AuditProcessStatus.COMPLETED, VALID_TASK_NAME, param);

        // Returns the absolute path of the stored upgrade file.
        return newFile.getAbsolutePath();

        } catch (ValidationException ve) {
            addAuditLog(AuditProcessStatus.FAILED, VALID_TASK_NAME, param);
            // Validation errors, including a rejected file name, become a 400
            // NGFWResourceException that wraps the original error.
            throw new NGFWResourceException(Status.CLIENT_ERROR_BAD_REQUEST,
                    new NGFWApplicationException(ve));

        } catch (ResourceException re) {
            addAuditLog(AuditProcessStatus.FAILED, VALID_TASK_NAME, param);
            logger.error("Cannot process file " + re.getMessage());
            // ResourceExceptions keep their status, such as 400 or 507, and are rethrown
            // unchanged.
            throw re;
        } catch (Exception e) {
            addAuditLog(AuditProcessStatus.FAILED, VALID_TASK_NAME, param);
            logger.error("Cannot process file " + e.getMessage());
            // Anything else, including IO errors from the copy, is reduced to a bare 500.
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL.getCode());
        }
    }

}
