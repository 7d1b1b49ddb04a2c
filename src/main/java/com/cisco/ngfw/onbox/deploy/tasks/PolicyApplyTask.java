/*
 * Runs the policy_apply Perl script through sudo in three phases, PREPARE, SIGNAL and FINALIZE,
 * against the current deployment database. execute accepts only deployment framework 2.0 and tries
 * the whole three-phase sequence up to three times, each attempt starting again from PREPARE. A
 * phase fails when the script exits non-zero, which throws a DeploymentException carrying the
 * script output.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class PolicyApplyTask extends FTDDeploymentTask
{
    private static Logger logger = LoggerFactory.getLogger(PolicyApplyTask.class);
    public static final String POLICY_APPLY_PERL_SCRIPT_PATH = "/ngfw/usr/local/sf/bin/policy_apply.pl";
    private static String SUDO = "/usr/bin/sudo";
    @Autowired
    ProcessTaskHelper processTaskHelper;
    private static final String PREPARE = "PREPARE";
    private static final String FINALIZE = "FINALIZE";
    private static final String SIGNAL = "SIGNAL";
    private static final int MAX_RETRY = 3;
    // TIMEOUT value in milliseconds
    private static final int TIMEOUT = 900000;

    @Override
    protected void execute()
    {
        if (!(context.getDeployFrameworkVersion().equals("2.0")))
        {
            logger.error("Only deployment framework 2.0 is supported");
            throw new DeploymentException("Only Deployment Framework 2.0 is supported");
        }
        int retry = 1;
        logger.info("PolicyApplyTask will be tried a maximum of " + MAX_RETRY + " times");
        // Only a DeploymentException leads to another trial, and after the third failure the last
        // exception is rethrown. For example, a failure on trial 1 followed by success on trial 2
        // runs PREPARE twice.
        while (retry <= MAX_RETRY)
        {
            logger.info("PolicyApplyTask trial " + retry);
            try
            {
                policyApply();
                break;
            }
            catch (DeploymentException e)
            {
                logger.error("Exception occured in PolicyApplyTask trial " + retry, e);
                retry++;
                if (retry > MAX_RETRY)
                {
                    logger.warn(
                        "Even after multiple retries, PolicyApplyTask is still failing, please check logs above for detailed error messages.");
                    throw e;
                }
            }
        }
    }

    private void policyApply()
    {
        executePolictApplyPhase(PREPARE);
        executePolictApplyPhase(SIGNAL);
        executePolictApplyPhase(FINALIZE);
    }

    private void executePolictApplyPhase(String phase) throws DeploymentException
    {
        // The database path is passed relative to /ngfw: everything up to and including the first
        // /ngfw is cut off, so /ngfw/var/cisco/deploy/db/42/policy_deployment.db becomes
        // /var/cisco/deploy/db/42/policy_deployment.db. The script path goes through
        // Utils.relocateFile first.
        String finalPerlCmd[] = new String[]{SUDO, Utils.relocateFile(POLICY_APPLY_PERL_SCRIPT_PATH),
                                             context.getDeployDbLocation().substring(
                                                 context.getDeployDbLocation().indexOf("/ngfw") + "/ngfw".length()), phase};
        logger.info("Executing command:" + String.join(" ", finalPerlCmd));
        // Each phase run is limited by TIMEOUT, 900000 ms, which is 15 minutes.
        ProcessResponse response = processTaskHelper.executeWithTimeout(finalPerlCmd, TIMEOUT, true);
        // An exit code of zero means success. Any other code logs the result lines and throws with
        // them joined by newlines as the detail.
        if (response.getExitCode() == 0)
        {
            logger.info("Successfully ran policy_apply " + phase + " phase");
        }
        else
        {
            logger.error("Error in policy_apply " + phase + " phase. Error is: " + response.getResult());
            throw new DeploymentException("Error in policy_apply " + phase + " phase", String.join("\n", response.getResult()));
        }
    }

}
