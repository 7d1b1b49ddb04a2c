/*
 * Wraps the rule update service so that its download and install results become message and
 * job-status pairs. A download with a zero error code maps to IN_PROGRESS; anything else,
 * including an exception, maps to FAILED. An install is mapped by error code: 0 gives IN_PROGRESS
 * and posts a completion event, 9 gives SUCCESS, any other code gives FAILED, and a missing result
 * gives FAILED with a fixed message key. Callers in the job classes treat both IN_PROGRESS and
 * SUCCESS as success.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.update.sru;

import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.update.StatusObjectData;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.SRUImmediateJobType;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.sru.service.SRUUpdateServices;

import java.util.AbstractMap;
import java.util.Map;

import javax.swing.event.ChangeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SRUUpdateHandlerImpl implements SRUUpdateHandler {

    private static Logger logger = LoggerFactory.getLogger(SRUUpdateHandlerImpl.class);

    @Value("${sru.packageDir}")
    String SRUPackageDir;
    /**
     * Receives the install-complete event posted when an install returns code 0.
     */
    @Autowired
    NGFWEventBus eventBus;
    @Autowired
    SRUUpdateServices sruUpdateServices;
    @Autowired
    SystemInformationRepository systemInformationRepository;

    // *** DOWNLOAD
    @Override
    public Map.Entry<String, JobHistoryEntity.JobHistoryStatus> executeDownload() {
        // Kept null until the service returns, so the catch block can tell whether there is a
        // service message to report.
        StatusObjectData statusobject = null ;
        try {
            statusobject = sruUpdateServices.download() ;
            logger.info("Return code from downloadService: " + statusobject.getErrorcode());
            if(0 != statusobject.getErrorcode()) {
                // A non-zero code is thrown only to reuse the failure path below, which keeps the
                // service message.
                throw new Exception();
            }
            return new AbstractMap.SimpleEntry<>(statusobject.getStatusMess(),
            JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);
        } catch (Exception e1) {
            logger.error("Failed to download Rule Update" + e1);
            if ( statusobject != null) {
            return new AbstractMap.SimpleEntry<>(statusobject.getStatusMess(), JobHistoryEntity.JobHistoryStatus.FAILED);
            }
        }
        // Reached when the service threw or returned null; the message is a single space.
        return new AbstractMap.SimpleEntry<>(" ", JobHistoryEntity.JobHistoryStatus.FAILED);
    }


    @Override
    public Map.Entry<String, JobHistoryEntity.JobHistoryStatus> executeUpdate(boolean forceUpdate,
                                      SRUImmediateJobType currentSRUJobType, String uuid, String fileToInstall) {
        StatusObjectData statusobject = null ;
        try {
            // The job classes pass null for the file when installing a downloaded package; the
            // manual job passes the uploaded package name.
            statusobject = sruUpdateServices.update(forceUpdate, currentSRUJobType, fileToInstall) ;
            logger.info("Return code from updateService: " + statusobject.getErrorcode());
        } catch (Exception e) {
            // The exception is swallowed; the status object stays null, which leads to the
            // unknown-error result below.
            logger.error("Failed to update Rules" + e);
        }
        if ( null != statusobject) {
	      return processStatusCode(statusobject, uuid);
        }

        logger.error(uuid + ":" + "Rule Update Installation Failed, errorcode is unknown");
        return new AbstractMap.SimpleEntry<>("VAL.sruUpdateUnknownError", JobHistoryEntity.JobHistoryStatus.FAILED);
    }

    private Map.Entry<String, JobHistoryEntity.JobHistoryStatus> processStatusCode(StatusObjectData statusobject, String uuid) {
        switch (statusobject.getErrorcode()) {
        case 0:
            logger.info(uuid + ":" + statusobject.getStatusMess());
            logger.info("Dispatching a change event to eventserver");
            eventBus.post(new ChangeEvent("ngfw.sru.install.complete"));
            return new AbstractMap.SimpleEntry<>(statusobject.getStatusMess(), JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);
        // Code 9 yields SUCCESS with no event posted.
        case 9:
            logger.info(uuid + ":" + statusobject.getStatusMess());
            return new AbstractMap.SimpleEntry<>(statusobject.getStatusMess(), JobHistoryEntity.JobHistoryStatus.SUCCESS);
        default:
            logger.error(uuid + ":" + "Rule Update Installation Failed, errorcode is "
                    + statusobject.getErrorcode() + ". ErrorMessage is " + statusobject.getStatusMess());
            return new AbstractMap.SimpleEntry<>(statusobject.getStatusMess(), JobHistoryEntity.JobHistoryStatus.FAILED);
        }
    }
}
