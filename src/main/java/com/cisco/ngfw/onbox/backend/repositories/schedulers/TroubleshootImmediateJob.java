/*
 * Quartz job that collects troubleshooting data in three steps: it runs the repository queries,
 * asks this JVM for a thread dump, then runs a Perl one-liner that builds a troubleshoot bundle.
 * The output line naming the archive, or a failure message, is written to the job history, and the
 * return value is false only when the bundle step fails.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.jobs.NgfwJob;
import com.cisco.ngfw.onbox.backend.repositories.TroubleshootRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ScheduleTroubleshoot;
import com.cisco.ngfw.onbox.models.TroubleshootJobHistory;

import java.lang.management.ManagementFactory;
import java.util.List;

import org.joda.time.DateTime;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TroubleshootImmediateJob extends NgfwJob<ScheduleTroubleshoot, TroubleshootJobHistory>  {
    private static Logger logger = LoggerFactory.getLogger(TroubleshootImmediateJob.class);

    /**
     * The same timeout value is passed to both external commands, the thread dump and the bundle
     * generation.
     */
    private final long TIMEOUT_SECOND = 21600000L;

    @Autowired
    private TroubleshootRepository troubleshootRepository;

    @Autowired
    private ProcessTaskHelper processTaskHelper;

    @Override
    public boolean run(ScheduleTroubleshoot jobExecution, TroubleshootJobHistory jobHistory, JobExecutionContext context) throws JobExecutionException {

        logger.info(DateTime.now().toString() + " troubleshoot started");

        troubleshootRepository.runQueries();
        String[] perlCmd;
        String message = null;
        boolean jobStatus = true;

        // The runtime bean name normally has the form pid@host, for example "4312@fw1", where
        // indexOf('@') is 4 and the pid is "4312".
        String runtimeBeanName = ManagementFactory.getRuntimeMXBean().getName();

        if (runtimeBeanName == null) {
            logger.error("Unable to obtain process name, skipping thread dump");
        } else {
            int indexOfAt = runtimeBeanName.indexOf('@');
            // The check covers both a missing '@' (-1) and an empty pid before it (0).
            if (indexOfAt <=0 ) {
                logger.error("Unable to obtain process id, skipping thread dump");
            } else {
                String pid = runtimeBeanName.substring(0, indexOfAt);
                // Signal 3 (SIGQUIT) makes the JVM print a thread dump to its standard output. A
                // non-zero exit is only logged and the job carries on, and this step sits outside
                // the try, so an exception from it leaves run without writing any message.
                String[] killCmd = new String[]{"/bin/kill", "-3", pid};
                ProcessResponse response = processTaskHelper.executeWithTimeout(killCmd, TIMEOUT_SECOND, true);
                int exitCode = response.getExitCode();
                if (exitCode != 0) {
                    logger.error("Error happened during thread dump, exit code: " + exitCode);
                }
            }
        }
        perlCmd = new String[] {"perl", "-MFlyLoader", "-e", "print SF::CLI::troubleshoot::generate_for_ngfw_onbox()"};
        try {
            ProcessResponse response = processTaskHelper.executeWithTimeout(perlCmd, TIMEOUT_SECOND, true);
            int exitCode = response.getExitCode();

            // On success the first output line containing "troubleshoot.tar.gz" becomes the
            // message; if none matches, message stays null while the job still reports true.
            if (exitCode == 0) {
                List<String> res = response.getResult();
                for(String line : res) {
                    if (line.contains("troubleshoot.tar.gz")) {
                        message = line;
                        break;
                    }
                }
            } else {
                jobStatus = false;
                MessageData messageData = new MessageData("VAL.troubleshootFailed", new String[]{});
                message = messageData.getMessage();
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
            jobStatus = false;
            MessageData messageData = new MessageData("VAL.troubleshootFailed", new String[]{});
            message = messageData.getMessage();
        } finally {
            logger.info(DateTime.now().toString() + " troubleshoot finished");

            // Runs on every outcome of the try, so the history always gets the latest message,
            // which may be null.
            updateJobHistoryMessage(message);
        }
        return jobStatus;
    }



}
