/*
 * Launches an external readiness-check command under sudo against the single upgrade file, waits
 * for that command to exit, then repeatedly runs a status script until it reports a final state or
 * a timer expires. run builds the command, executeReadinessCheck starts it, pollReadinessJobStatus
 * drives the loop and getReadinessCheckStatus interprets each status reading. Each outcome is
 * written to the shared job history through updateReadinessJob. The volatile processStatus field
 * is shared by the polling thread and the timeout timer thread, which coordinate by locking on the
 * job history object. run returns true only when processStatus finishes as SUCCESS.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.UpgradeFileRepository;
import com.cisco.ngfw.onbox.backend.repositories.util.DateUtils;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.utils.UpgradeReadinessUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.JobHistoryUpgradeReadiness;
import com.cisco.ngfw.onbox.models.UpgradeFile;
import com.cisco.ngfw.onbox.models.UpgradeReadinessCheck;
import com.cisco.ngfw.onbox.models.UpgradeReadinessCheckStatus;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UpgradeReadinessJob extends NgfwJob<UpgradeReadinessCheck, JobHistoryUpgradeReadiness> {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeReadinessJob.class);

    /**
     * Built fresh on every run from the current upgrade file path; getReadinessCheckProcess reads
     * it, so run must assign it before executeReadinessCheck is called.
     */
    private String[] upgradeReadinessCmd;

    @Autowired
    ManagementEntityRepository managementEntityRepository;

    @Autowired
    UpgradeReadinessUtils upgradeReadinessUtils;

    @Autowired
    UpgradeFileRepository upgradeFileRepository;

    @Autowired
    ManagementEntityService managementEntityService;

    /**
     * When set through the setters, these Process objects are returned instead of starting new
     * commands; a preset status process is handed back on every poll rather than a new one.
     */
    private Process process = null;
    private Process readinessStatusProcess = null;

    /**
     * Path of the status script, passed through Utils.relocateFile; it is used both to read status
     * JSON and as an argument in getCli, and setScriptFile can replace it.
     */
    private String scriptFile = Utils.relocateFile("/ngfw/usr/local/sf/bin/fdm_upgrade_status.py");

    /**
     * Assume In progress until otherwise noted
     */
    private volatile JobHistoryEntity.JobHistoryStatus processStatus = JobHistoryEntity.JobHistoryStatus.IN_PROGRESS;

    /**
     * Overall timeout, initial delay before the first status poll and interval
     * between polls, in milliseconds
     */
    protected long timeoutForReadinessJob = 200000l;
    /**
     * With the defaults, the first status read happens about 23000 ms after polling starts (18000
     * delay plus one 5000 interval), and later reads come every 5000 ms. The timeout timer starts
     * before the initial delay, so about 36 reads fit before 200000 ms, fewer if the script itself
     * is slow.
     */
    protected long delayForReadinessJob = 18000l;
    protected long pollTimeForReadinessJob = 5000l;

    /**
     * Method to run upgrade Readiness Check Job
     */
    @Override
    public boolean run(final UpgradeReadinessCheck jobExecution, final JobHistoryUpgradeReadiness jobHistory,
            final JobExecutionContext context) throws JobExecutionException {
        // The bean is a Spring singleton, so a previous run may have left SUCCESS or FAILED here.
        // Without this reset, the IN_PROGRESS branch of getReadinessCheckStatus would see a
        // non-IN_PROGRESS value and end polling at once.
        processStatus = JobHistoryEntity.JobHistoryStatus.IN_PROGRESS;
        LOGGER.info("UpgradeReadinessCheck - Job Started");

        UpgradeFile upgradeFile = upgradeReadinessUtils.getUpgradeFile();

        LOGGER.info("UpgradeReadinessCheck - Going to execute the readiness check");

        // Returns without touching the job history, so its status stays as the caller left it.
        if (upgradeFile == null) {
            LOGGER.error("Was unable to find an upgrade file on the system to run the readiness check");
            return false;
        }

        // executeReadinessCheck waits only for this command to exit; the check's actual progress
        // is then read from the status script.
        upgradeReadinessCmd = new String[] { "sudo", Utils.relocateFile("/ngfw/usr/local/sf/bin/install_update.pl"), "--detach",
                "--readiness-check", upgradeFile.getPath() };

        // On a non-zero exit or a launch error this marks the history FAILED and throws, so
        // polling never starts and run ends with the exception.
        executeReadinessCheck(jobHistory);

        pollReadinessJobStatus(jobHistory);

        return processStatus == JobHistoryEntity.JobHistoryStatus.SUCCESS;
    }

    /**
     * Poll for run to be done
     */
    public void pollReadinessJobStatus(JobHistoryUpgradeReadiness jobHistory) {
        LOGGER.info("BEGIN - Getting the job status");

        boolean isReadinessCheckComplete = false;
        // A one-element array lets the anonymous TimerTask set a flag that the polling loop reads,
        // since a local variable captured by the task must be effectively final.
        final boolean[] isTimeoutDone = { false };

        // A daemon timer does not keep the JVM alive. Its single task fires timeoutForReadinessJob
        // ms after scheduling, and getReadinessCheckStatus cancels it whenever it records a final
        // outcome.
        Timer timeoutTimer = new Timer(true);
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                LOGGER.error("Timeout exceeded for getting the readiness check status, marking the job as failed.");
                // Locks the same object as the IN_PROGRESS branch of getReadinessCheckStatus, so a
                // timeout cannot interleave with an in-progress update. It fails the job only if
                // the history is still IN_PROGRESS, which leaves any final status already written
                // by a poll untouched.
                synchronized (jobHistory) {
                    if (jobHistory.getStatus().equals(JobHistoryEntity.JobHistoryStatus.IN_PROGRESS)) {
                        updateReadinessJob(jobHistory, JobHistoryEntity.JobHistoryStatus.FAILED,
                                ("Error executing Upgrade Readiness Check"), true);
                        processStatus = JobHistoryEntity.JobHistoryStatus.FAILED;
                        isTimeoutDone[0] = true;
                    }
                }
            }
        }, timeoutForReadinessJob);

        LOGGER.info("Checking the status of the readiness check");

        try {
            // An interrupt is logged and ignored; polling proceeds as if the full delay had
            // passed.
            Thread.sleep(delayForReadinessJob);
        } catch (InterruptedException e) {
            LOGGER.error("Error calling Upgrade Readiness Check for the first poll: " + e);
        }

        // The timeout flag is checked only between reads, so after the timer fires the loop may
        // still finish one more sleep and read. That read returns true from the IN_PROGRESS branch
        // because processStatus is no longer IN_PROGRESS.
        while (!isReadinessCheckComplete && !isTimeoutDone[0]) {
            try {
                Thread.sleep(pollTimeForReadinessJob);
            } catch (InterruptedException e) {
                LOGGER.error("Error waiting between calling Upgrade Readiness Check: " + e);
            }
            isReadinessCheckComplete = getReadinessCheckStatus(timeoutTimer, jobHistory);
        }
    }

    /**
     * Gets the Status of the readiness Check
     * 
     * @return true once the check has finished or failed, false while it is still running
     */
    public boolean getReadinessCheckStatus(Timer timeout, JobHistoryUpgradeReadiness jobHistory) {
        String jsonFromFile = null;

        try {
            // A failure to run the script or to obtain its package-name argument counts as a final
            // failure: the history is marked FAILED, the timer is cancelled and true ends the
            // polling loop.
            jsonFromFile = upgradeReadinessUtils.readJsonFromScript(getScriptFile(), getReadinessStatusProcess());
        } catch (IOException | NGFWApplicationException e) {
            LOGGER.error("Failed to run upgrade status script.");
            updateReadinessJob(jobHistory, JobHistoryEntity.JobHistoryStatus.FAILED,
                    ("Error executing Upgrade Readiness Check"), true);
            processStatus = JobHistoryEntity.JobHistoryStatus.FAILED;
            timeout.cancel();
            return true;
        }

        ArrayList<UpgradeReadinessCheckStatus> upgradeReadinessCheckStatuses = upgradeReadinessUtils
                .getReadinessCheckStatusFromJSONString(jsonFromFile);

        // Null or empty parsed output is treated as a failure; otherwise only the first entry's
        // state is consulted.
        if ((upgradeReadinessCheckStatuses != null && !upgradeReadinessCheckStatuses.isEmpty()
                && upgradeReadinessCheckStatuses.size() > 0)) {

            UpgradeReadinessCheckStatus.ReadinessStates readinessState = upgradeReadinessCheckStatuses.get(0)
                    .getState();
            LOGGER.info("Received the readiness check status from the device and checking its state: {}",
                    upgradeReadinessCheckStatuses.get(0).getState());
            if (readinessState.equals(UpgradeReadinessCheckStatus.ReadinessStates.IN_PROGRESS)) {
                synchronized (jobHistory) {
                    // A timeout that fired during this poll has already recorded the final status.
                    if (processStatus != JobHistoryEntity.JobHistoryStatus.IN_PROGRESS) {
                        return true;
                    }
                    // Each in-progress reading rewrites the status and message without setting an
                    // end time, then returns false to keep polling.
                    processStatus = JobHistoryEntity.JobHistoryStatus.IN_PROGRESS;
                    updateReadinessJob(jobHistory, JobHistoryEntity.JobHistoryStatus.IN_PROGRESS,
                            ("Running Upgrade Readiness Check"), false);
                }
                return false;
            } else if (readinessState.equals(UpgradeReadinessCheckStatus.ReadinessStates.SUCCESS)) {
                updateReadinessJob(jobHistory, JobHistoryEntity.JobHistoryStatus.SUCCESS,
                        ("Upgrade Readiness Check Completed Successfully"), true);
                processStatus = JobHistoryEntity.JobHistoryStatus.SUCCESS;
                timeout.cancel();
                return true;
            } else {
                // Any state other than IN_PROGRESS or SUCCESS is still recorded as SUCCESS, with a
                // message pointing to the report, so run returns true in this case as well.
                updateReadinessJob(jobHistory, JobHistoryEntity.JobHistoryStatus.SUCCESS,
                        ("Upgrade Readiness Check completed with errors. Please check the Upgrade Readiness Check Report for more details which "
                                + "can be found at Device --> Updates --> System Upgrade"),
                        true);
                processStatus = JobHistoryEntity.JobHistoryStatus.SUCCESS;
                timeout.cancel();
                return true;
            }
        } else {
            LOGGER.error("Unable to get the readiness check status from the device");
            updateReadinessJob(jobHistory, JobHistoryEntity.JobHistoryStatus.FAILED,
                    ("Error executing Upgrade Readiness Check"), true);
            processStatus = JobHistoryEntity.JobHistoryStatus.FAILED;
            timeout.cancel();
            return true;
        }
    }

    /**
     * Updates the readiness job history with the given status and message,
     * setting the end time when the job is completed
     */
    protected void updateReadinessJob(JobHistoryUpgradeReadiness jobHistory,
            JobHistoryEntity.JobHistoryStatus statusToUpdate, String message, boolean markCompleted) {
        // Every call persists the history through the repository, including the repeated
        // IN_PROGRESS updates made while polling.
        jobHistory.setStatusMessage(message);
        jobHistory.setStatus(statusToUpdate);

        if (markCompleted) {
            jobHistory.setEndDateTime(DateUtils.getCurrentDateTimeString());
        }

        managementEntityRepository.update(JobHistoryUpgradeReadiness.class, jobHistory, new ServiceParam());
    }

    /**
     * Executes the Readiness Check
     */
    protected void executeReadinessCheck(JobHistoryUpgradeReadiness upgradeReadinessJob) {
        LOGGER.debug("BEGIN - Executing the readiness check");
        try {
            Process proc = getReadinessCheckProcess();
            // Blocks until the launched command exits; only its exit code is used to decide
            // success.
            int exitCode = proc.waitFor();
            BufferedReader settingsReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            // The ApplicationException thrown here is not one of the caught types, so it
            // propagates to run after the history has already been marked FAILED.
            if (exitCode != 0) {
                LOGGER.error("Failure running the upgrade readiness script ");
                updateReadinessJob(upgradeReadinessJob, JobHistoryEntity.JobHistoryStatus.FAILED,
                        ("Error executing Upgrade Readiness Check"), true);
                throw new ApplicationException("VAL.failureRunningScript");

            }
            LOGGER.info("UpgradeReadinessCheckServiceDelegate: script launched successfully.");
        } catch (IOException | InterruptedException e) {
            // Reached when the process cannot be started (IOException) or the wait is interrupted;
            // the history is marked FAILED and a different error key is thrown.
            LOGGER.error("Failed to initiate UpgradeReadinessCheck due to the following error " + e.getMessage());
            updateReadinessJob(upgradeReadinessJob, JobHistoryEntity.JobHistoryStatus.FAILED,
                    ("Error executing Upgrade Readiness Check"), true);
            throw new ApplicationException("VAL.unexpectedErrorRunningScript");
        }
        LOGGER.debug("END - Executed readiness Check");
    }

    /**
     * Without a preset process, each call starts a new process from upgradeReadinessCmd.
     */
    protected Process getReadinessCheckProcess() throws IOException {
        if (process != null) {
            return process;
        }

        ProcessBuilder pb = new ProcessBuilder(upgradeReadinessCmd);
        return pb.start();
    }

    /**
     * Without a preset process, every poll starts a new status-script process built from getCli.
     */
    private Process getReadinessStatusProcess() throws IOException, NGFWApplicationException {
        if (readinessStatusProcess != null) {
            return readinessStatusProcess;
        }

        final String[] cli = getCli();
        ProcessBuilder pb = new ProcessBuilder(cli);
        return pb.start();
    }

    private String getScriptFile() {
        return scriptFile;
    }

    public void setScriptFile(String scriptFile) {
        this.scriptFile = scriptFile;
    }

    public void setProcess(Process process) {
        this.process = process;
    }

    public void setReadinessStatusProcess(Process process) {
        this.readinessStatusProcess = process;
    }

    /**
     * The status command runs the configured Python interpreter under sudo on the status script,
     * passing the upgrade package name after "-u"; obtaining that name may throw
     * NGFWApplicationException.
     */
    private String[] getCli() throws NGFWApplicationException {
        return new String[] { "sudo", upgradeReadinessUtils.getPythonPath(),
                getScriptFile(), "-u",
                upgradeReadinessUtils.getPackageNameFromUpgradeFile() };
    }
}
