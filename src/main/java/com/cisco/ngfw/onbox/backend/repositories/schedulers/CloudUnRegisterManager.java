/*
 * A Quartz-run job that unregisters Cloud Services first and Smart Licensing second, writing each
 * stage to the job history message. Licensing cleanup depends on the cloud step succeeding, and
 * the boolean result tells the job framework whether the whole run worked.
 */
package com.cisco.ngfw.onbox.backend.repositories.schedulers;

import com.cisco.ngfw.onbox.backend.jobs.NgfwJob;
import com.cisco.ngfw.onbox.backend.licensing.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudmanagement.CloudManagementManagerUtils;
import com.cisco.ngfw.onbox.models.CloudUnregisterImmediate;
import com.cisco.ngfw.onbox.models.smartlicensing.CloudUnregisterJobHistory;

import org.joda.time.DateTime;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CloudUnRegisterManager extends NgfwJob<CloudUnregisterImmediate, CloudUnregisterJobHistory> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloudUnRegisterManager.class);

    @Autowired
    private CloudManagementManagerUtils cloudManagementManagerUtils;

    @Autowired
    private SmartAgentManager smartAgentManager;

    @Override
    public boolean run(CloudUnregisterImmediate cloudUnRegister, CloudUnregisterJobHistory history,
                       JobExecutionContext context) {
        LOGGER.info("Smart License and Cloud Services unregister task started at " + DateTime.now().toString());
        updateJobHistoryMessage("Cloud Services un-registration is in progress");
        // When unregisterSSE returns false, the smart agent connection is left untouched and the
        // method falls through to the failure path.
        if (cloudManagementManagerUtils.unregisterSSE()) {
            updateJobHistoryMessage("Smart License un-registration is in progress");
            // A default RepositoryParam is built here because run receives no caller context.
            smartAgentManager.cleanSmartAgentConnection(new RepositoryParam<>());
            updateJobHistoryMessage("Successfully unregistered");
            return true;
        }
        LOGGER.error("Cloud Services un-registration failed.");
        updateJobHistoryMessage("Cloud Services un-registration failed");
        return false;
    }
}
