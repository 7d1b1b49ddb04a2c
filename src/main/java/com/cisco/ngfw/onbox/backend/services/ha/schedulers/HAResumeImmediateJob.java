/*
 * A scheduled Quartz job that resumes high availability at once by calling
 * HAActionService.resumeHA, and reports the outcome to NgfwJob as a boolean instead of throwing.
 */
package com.cisco.ngfw.onbox.backend.services.ha.schedulers;

import com.cisco.ngfw.onbox.backend.jobs.NgfwJob;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.ha.HAActionService;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.HaResumeImmediate;
import com.cisco.ngfw.onbox.models.JobHistoryHaResume;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HAResumeImmediateJob extends NgfwJob<HaResumeImmediate, JobHistoryHaResume> {

    private static Logger logger = LoggerFactory.getLogger(HAResumeImmediateJob.class);

    @Autowired
    HAActionService haActionService;

    @Override
    public boolean run(HaResumeImmediate jobExecution, JobHistoryHaResume jobHistory, JobExecutionContext context) throws JobExecutionException {
        logger.debug("Executing HA Resume task");
        // The service call is built with a fixed user name and the INTERNAL request source, not
        // with the identity of any caller.
        ServiceParam param = new ServiceParam()
                .userName("system-user")
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

        try {
            haActionService.resumeHA(param);
            return true;
        }catch(NGFWApplicationException nae){
            logger.info("Exception occurred while executing HA Resume Task - "+nae.getMessage());
            return false;
        }
    }
}
