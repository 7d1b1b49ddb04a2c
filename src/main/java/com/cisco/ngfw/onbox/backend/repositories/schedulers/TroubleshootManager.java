/*
 * Runs a troubleshooting job on top of the scheduling base class. execute first asks the running
 * JVM for a thread dump by sending it signal 3 through /bin/kill, then runs a perl command that
 * builds a troubleshoot archive, and finally writes the outcome to job history with
 * logStatusMessage. Because history retention is set to one record, queueing a new job makes the
 * base class delete earlier troubleshoot histories that are not queued or in progress.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.ScheduleTroubleshoot;
import com.cisco.ngfw.onbox.models.TroubleshootJobHistory;

import java.lang.management.ManagementFactory;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This task will be created for a repeating job
 * It manages the ExecutionSchedule for troubleshooting job
 */
public class TroubleshootManager extends ScheduleHandler<ScheduleTroubleshoot, TroubleshootJobHistory> {
    private static final int TOTAL_TROUBLESHOOT_JOBS_HISTORY = 1;
    private static Logger logger = LoggerFactory.getLogger(TroubleshootManager.class);
    /**
     * Despite its name this holds 6 * 60 * 60 * 1000 = 21,600,000, and it is the timeout passed to
     * both external commands.
     */
    private long TIMEOUT_SECOND = 6 * 60 * 60 * 1000;
    private ScheduleTroubleshoot troubleshootEntity;
    
    @Autowired
    private ProcessTaskHelper processTaskHelper;
    
    public TroubleshootManager(ScheduleTroubleshoot troubleshootEntity) {
        super(troubleshootEntity, TroubleshootJobHistory.class);
        this.troubleshootEntity = troubleshootEntity;
    }

    /**
     * Returns the max number of troubleshoot jobs in history
     *
     * @return The max number of troubleshoot jobs in history
     */
    @Override
    protected int getTotalJobsToStoreInHistory() {
        // With a limit of one, any existing record triggers pruning in addNewJobHistoryEntity: a
        // count of 1 gives 1 - 1 + 1 = 1 record to remove.
        return TOTAL_TROUBLESHOOT_JOBS_HISTORY;
    }

    /**
     * Takes a thread dump of this process and generates the troubleshoot archive
     */
    @Override
    protected void execute() {
        logger.info(DateTime.now().toString() + " troubleshoot started");
        // Status stays SUCCESS unless the perl step exits nonzero or throws; problems with the
        // thread dump never change it.
        JobHistoryEntity.JobHistoryStatus jobStatus = JobHistoryEntity.JobHistoryStatus.SUCCESS;
        String message = null;

        // skip thread dump if unable to obtain process id. log it and continue troubleshoot
        String runtimeBeanName = ManagementFactory.getRuntimeMXBean().getName(); //6306@hostname
        if (runtimeBeanName == null) {
            logger.error("Unable to obtain process name, skipping thread dump");
        } else {
            int indexOfAt = runtimeBeanName.indexOf('@');
            // The name is expected as pid@host; an index of 0 or below means there is no '@' or
            // the part before it is empty. For example, "6306@hostname" gives index 4 and pid
            // "6306".
            if (indexOfAt <= 0) {
                logger.error("Unable to obtain process id, skipping thread dump");
            } else {
                String pid = runtimeBeanName.substring(0, indexOfAt); // 6306
                String[] killCmd = new String[]{"/bin/kill", "-3", pid};
                ProcessResponse response = processTaskHelper.executeWithTimeout(killCmd, TIMEOUT_SECOND, true);
                int exitCode = response.getExitCode();
                if ( exitCode != 0) {
                    logger.error("Error happened during thread dump, exit code: " + exitCode);
                }
            }
        }

        String[] perlCmd = new String[] {
                "perl",
                "-MFlyLoader",
                "-e",
                "print SF::CLI::troubleshoot::generate_for_ngfw_onbox()"
        };
        try {
            ProcessResponse response = processTaskHelper.executeWithTimeout(perlCmd, TIMEOUT_SECOND, true);
            int exitCode = response.getExitCode();
            // On success the message is the first output line naming the archive; if no line
            // matches, it stays null and SUCCESS is recorded with a null message.
            if ( exitCode == 0) {
                List<String> res = response.getResult();
                for (String line : res) {
                    if (line.contains("troubleshoot.tar.gz")) {
                        // reports the line that shows name/location of the generated troubleshoot archive
                        message = line;
                        break;
                    }
                }
            } else {
                jobStatus = JobHistoryEntity.JobHistoryStatus.FAILED;
                MessageData messageData = new MessageData("VAL.troubleshootFailed", new String[0]);
                message = messageData.getMessage();
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            jobStatus = JobHistoryEntity.JobHistoryStatus.FAILED;
            MessageData messageData = new MessageData("VAL.troubleshootFailed", new String[0]);
            message = messageData.getMessage();
        } finally {
            logger.info(DateTime.now().toString() + " troubleshoot finished");
            // Runs even after an exception. Since the status is never IN_PROGRESS, this also sets
            // the end time, and run() then skips its own success update.
            logStatusMessage(message, jobStatus);
        }

    }

}
