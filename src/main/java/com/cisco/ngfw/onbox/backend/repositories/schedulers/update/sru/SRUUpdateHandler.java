package com.cisco.ngfw.onbox.backend.repositories.schedulers.update.sru;

import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.SRUImmediateJobType;

import java.util.Map;

/*
 * Interface to handle SRU rule update jobs
 * 
 */
public interface SRUUpdateHandler {

    /*
     * Downloads a new rule update package by interacting with the sru service.
	 * Returns a status tuple that indicates the status of the download operation.
     */
    public Map.Entry<String, JobHistoryEntity.JobHistoryStatus> executeDownload();
    /*
     * Installs the rule update package by interacting with the sru service
	 * and returns a status tuple that indicates the status of the installation.
     */
    public Map.Entry<String, JobHistoryEntity.JobHistoryStatus> executeUpdate(boolean forceUpdate,
                                                                              SRUImmediateJobType currentSRUJobType,
                                                                              String uuid, String fileToInstall);
}
