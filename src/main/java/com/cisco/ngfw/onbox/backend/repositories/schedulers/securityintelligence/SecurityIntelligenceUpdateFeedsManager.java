/*
 * Scheduled job that asks an external Perl routine to download Security Intelligence feeds, then
 * polls another Perl routine until the download is no longer running. Once it has stopped, the job
 * has NetworkAndURLCategoryFeedsSync parse and store the category file. execute drives this
 * sequence and reports IN_PROGRESS, then SUCCESS or FAILED, through logStatusMessage.
 * siDownloadStatus turns the Perl output into a DownloadStatus, and sleep paces the polling.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers.securityintelligence;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.ScheduleHandler;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.JobHistorySecurityIntelligenceFeedDownload;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceUpdateFeedsImmediate;

import java.io.FileNotFoundException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class SecurityIntelligenceUpdateFeedsManager
		extends
		ScheduleHandler<SecurityIntelligenceUpdateFeedsImmediate, JobHistorySecurityIntelligenceFeedDownload> {

	private static Logger logger = LoggerFactory
			.getLogger(SecurityIntelligenceUpdateFeedsManager.class);
	
	/**
	 * Perl expressions run with perl -e, with the return value printed through Data::Dumper. Only
	 * the output of the progress check is parsed, by siDownloadStatus.
	 */
	private static String triggerDownload 
     = "print Dumper SF::IPReputation::IPListEOSupport::onDemandDownloadAll()";
	
	private static String downloadInProgressPerlCall 
     = "print Dumper SF::IPReputation::IPListEOSupport::isDownloadInProgress()";
	
	@Autowired
	private NetworkAndURLCategoryFeedsSync networkAndURLCategoryFeedsSync;

	@Autowired
	private ProcessTaskHelper processTaskHelper;
	
	@Value("${categoryFeeds.location}")
	private String categoryFeedsRunFileLocation;

	private JobExecution feedDownload;

	/**
	 * Each Perl call may run for up to 10 minutes (600000 ms); MAX_COUNT bounds the number of
	 * status polls.
	 */
	private static final long TIMEOUT = 10 * 60 * 1000L;
	private static final int MAX_COUNT=30;

	public SecurityIntelligenceUpdateFeedsManager(JobExecution feedDownload) {
		super(feedDownload, JobHistorySecurityIntelligenceFeedDownload.class);
		this.feedDownload = feedDownload;
	}

	/**
	 * Outcome of one status poll. STATUS_CHECK_ERROR covers a non-zero exit code or output without
	 * a $VAR1 line.
	 */
	enum DownloadStatus {
		NOT_DOWNLOADING,
		DOWNLOADING,
		STATUS_CHECK_ERROR;
	}

	@Override
	
	protected void execute() {

		/*
		 * Steps :
		 *   1. Trigger the Security Intelligence feeds download thru Perl.
		 *   2. Give it some time ( 10 sec ) and check if download completed
		 *   3. Parse the downloaded data. and store in db.
		 */
		logger.info("Security Intelligence download feeds started at " + DateTime.now().toString());

		String info = "Security Intelligence Feeds download in progress";
		logStatusMessage(info, JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);
		String[] triggerSI = { "perl", "-MFlyLoader", "-MData::Dumper", "-e", triggerDownload };
		
		ProcessResponse response = processTaskHelper.executeWithTimeout(triggerSI, TIMEOUT, true);

		// A failed trigger ends the job before any polling starts.
		if (response.getExitCode() != 0) {
			logger.error("onDemandDownloadAll failed : "+response.getExitCode());
			info = "Security Intelligence Feeds trigger Failed.";
			logStatusMessage(info, JobHistoryEntity.JobHistoryStatus.FAILED);
			return;
		} 
		
			logger.info("Waiting for 10 secs before checking the download status. ");
	    sleep(10);
		
		// After the first 10 s wait, at most 30 polls follow, each followed by another 10 s.
		// Waiting therefore gives up after about 310 s plus the time the Perl calls take.
		// DOWNLOADING and STATUS_CHECK_ERROR both just wait and poll again.
		for(int retryCount = 0; retryCount < MAX_COUNT; retryCount++) {
			
			DownloadStatus downloadStatus = siDownloadStatus();
			
			if ( DownloadStatus.NOT_DOWNLOADING == downloadStatus ) {
				try {
					logger.info("Download successful. Parsing and saving the data.");
					// Either checked exception breaks out of the loop to the FAILED status below
					// instead of polling again.
					networkAndURLCategoryFeedsSync.parseAndSaveFeedsData();
				} catch (FileNotFoundException e) {
					logger.error("Not able to find file" + categoryFeedsRunFileLocation);
					break;
				} catch (NGFWApplicationException na) {
					logger.error("Error saving the category feeds in repository. Failing the SI job");
					break;
				}
				info = "Security Intelligence Feeds download Successful .";
				logger.info(info);
				logStatusMessage(info, JobHistoryEntity.JobHistoryStatus.SUCCESS);
				return;
			} else if ( DownloadStatus.STATUS_CHECK_ERROR == downloadStatus ) { 
				logger.info("Number of retries "+retryCount+". Continue to check the status..");
			}
			sleep(10);
		}
		info = "Security Intelligence Feeds download Failed.";
		logger.info(info);
		logStatusMessage(info, JobHistoryEntity.JobHistoryStatus.FAILED);
	}
	

	private DownloadStatus siDownloadStatus() {
		// Run this PERL Call
		String[] downloadStatus = { "perl", "-MFlyLoader", "-MData::Dumper", "-e",
				downloadInProgressPerlCall };
		ProcessResponse response = processTaskHelper.executeWithTimeout(downloadStatus,
				TIMEOUT, true);

		if (response.getExitCode() != 0) {
			logger.error("download progress call failed : "+response.getExitCode());
			return DownloadStatus.STATUS_CHECK_ERROR;
		}

		List<String> res = response.getResult();
		// Sample Return 
		// $VAR1 = 1;
		if (res.size() > 0 && res.get(0).contains("$VAR1")) {
			// For "$VAR1 = 1;" the text between '=' and ';' trims to 1, which means DOWNLOADING.
			// Any other integer, such as 0, means NOT_DOWNLOADING. Only the first output line is
			// examined.
			return (Integer.parseInt(StringUtils.substringBetween(res.get(0), "=", ";").trim()) == 1 ? 
					DownloadStatus.DOWNLOADING : DownloadStatus.NOT_DOWNLOADING);
		} 

		return DownloadStatus.STATUS_CHECK_ERROR;
	}

	
	/**
	 * Restoring the interrupt flag keeps the interrupt visible to callers. execute still carries
	 * on, and later sleeps on this thread return at once while the flag stays set.
	 */
	private void sleep(int seconds) {
		try {
			Thread.sleep(seconds * 1000);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			logger.error(new MessageData("VAL.threadError", new String[] {})
							.getMessage(), ie);
		}
	}
}
